package main.theseus_5110;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: a metadata database of the shipped schema on the MariaDB of stubs/services.sh, and the program
 * started as a user starts it, a java process of its own per run. */
class Platform {

	/**
	 * allowMultiQueries lets exec() run several ';'-separated statements in one call, which
	 * reset(), the schema file and the tests need.
	 */
	static final String SERVER = "jdbc:mysql://localhost:3306/%s?user=theseus&password=theseus&allowMultiQueries=true";
	static final String JANUS = String.format(SERVER, "theseus_it");
	static final String SOURCE = String.format(SERVER, "theseus_src");
	/**
	 * The path is absolute because each run starts in the working folder.
	 */
	static final String JAR = Path.of("target/theseus-5110.jar").toAbsolutePath().toString();
	static Path work;

	/** A new metadata database and source database, and a new working folder. */
	static void reset() throws Exception {
		// An empty name connects with no default database, so both databases can be dropped.
		exec(String.format(SERVER, ""), "DROP DATABASE IF EXISTS theseus_it; CREATE DATABASE theseus_it;"
				+ "DROP DATABASE IF EXISTS theseus_src; CREATE DATABASE theseus_src");
		exec(JANUS, Files.readString(Path.of("src/main/resources/schema.sql")));
		// Each call makes a new temporary folder, and earlier ones are left in place.
		work = Files.createTempDirectory("theseus-it");
	}

	static void exec(String url, String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	static Object value(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(JANUS); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			// This gives null both for no row and for a NULL value.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** A bdi_tbl_1020 row: the database's connection JSON in the stand-in cipher. */
	static void database(long id, String dbType, String host, int port, String dbname, String login, String pwd)
			throws Exception {
		// Values go into the JSON unescaped, so none may hold a quote or a backslash.
		String json = String.format("{\"db_type\":\"%s\",\"host\":\"%s\",\"port\":%d,\"dbname\":\"%s\",\"login\":\"%s\",\"pwd\":\"%s\"}",
				dbType, host, port, dbname, login, pwd);
		// REPLACE lets a test call this again for id 2 to change the destination type.
		exec(JANUS, "REPLACE INTO bdi_tbl_1020 (bdi_attrib_223, bdi_attrib_224) VALUES (" + id + ", '"
				+ Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "')");
	}

	/** A bdi_tbl_1071 row reading from source database 1 into destination database 2. */
	static void table(int id, String select, String filter, String timestampColumn, String keyColumn) throws Exception {
		// bdi_attrib_1724 starts at 0 and bdi_attrib_1767 at '2'.
		exec(JANUS, "INSERT INTO bdi_tbl_1071 (bdi_attrib_1100, bdi_attrib_1728, bdi_attrib_1732, bdi_attrib_1724,"
				+ " bdi_attrib_1725, bdi_attrib_1723, bdi_attrib_1767) VALUES (" + id + ", " + quote(select) + ", "
				+ quote(filter) + ", 0, " + quote(timestampColumn) + ", " + quote(keyColumn) + ", '2')");
	}

	static void task(int taskId, String inputs) throws Exception {
		exec(JANUS, "INSERT INTO bdi_tbl_34 (bdi_attrib_560, bdi_attrib_562) VALUES (" + taskId + ", " + quote(inputs) + ")");
	}

	/** A task loading the table from database 1 into the destination folder. */
	static void task(int taskId, int tableId, String destination) throws Exception {
		// The destination also goes in unescaped, so it may hold no quote or backslash.
		task(taskId, "{\"bdi_attrib_1100\":" + tableId + ",\"bdi_attrib_800\":1,\"bdi_attrib_223\":1,\"dst_folder_path\":\""
				+ destination + "\"}");
	}

	static String quote(String text) {
		// Single quotes are doubled, so `day` <= 'BD1+SRDT3' becomes '`day` <= ''BD1+SRDT3'''. A
		// null gives an unquoted NULL.
		return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
	}

	/** Runs the program's task, as the README starts it. */
	static String run(String... args) throws Exception {
		// The H2 folder and S3 settings match what SqlServerOracleIT and S3IT set in the test JVM,
		// so both processes see the same data.
		List<String> command = new ArrayList<>(List.of("java", "-Djanus.db.url=" + JANUS,
				"-Dstubs.h2.dir=" + work.resolve("h2"),
				"-Dcom.amazonaws.regions.RegionUtils.fileOverride=" + Path.of("stubs/s3-regions.xml").toAbsolutePath(),
				"-Dcom.amazonaws.sdk.disableCertChecking=true", "-jar", JAR));
		command.addAll(List.of(args));
		return java(command);
	}

	/** Starts a java process in the working folder; it must end by itself within two minutes. */
	static String java(List<String> command) throws Exception {
		// Every run overwrites run.log.
		Path log = work.resolve("run.log");
		Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		// This kills the process only if it is still running. The log is read before the check so
		// that a timeout shows the output.
		process.destroyForcibly();
		String output = Files.readString(log);
		assertTrue(ended, "the program did not end by itself:\n" + output);
		// exitValue() is reached only after the check that the process ended.
		return output + "\nexit " + process.exitValue();
	}

	static List<String> staged(int tableId, int taskId) throws Exception {
		// For example, table 10 and task 1 give out/10/DI_10_1.
		return Files.readAllLines(work.resolve("out/" + tableId + "/DI_" + tableId + "_" + taskId));
	}
}
