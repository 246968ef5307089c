/*
 * Integration tests that run the ingestion program against a MySQL source and check what it stages
 * and what it records. Each test creates source rows through exec, registers a table row and a
 * task with Platform's helpers, and starts the program in a java process of its own through run.
 * It then reads the staged file in the working folder and the task and table rows of the metadata
 * database. setUp resets both databases and the working folder before every test, so ids can be
 * reused freely.
 */
package main.theseus_5110;

import static main.theseus_5110.Platform.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs J1 to J4 on a MariaDB source. */
class DbDataIngestionIT {

	@BeforeEach
	void setUp() throws Exception {
		reset();
		// Database 1 is the source that every task made by task(id, table, folder) reads, and
		// database 2 is the destination, whose type fileFormatFollowsTheDestinationType swaps.
		database(1, "MySQL", "localhost", 3306, "theseus_src", "theseus", "theseus");
		database(2, "MySQL", "localhost", 3306, "dw", "theseus", "theseus");
	}

	/**
	 * staged() reads out/<table>/DI_<table>_<task> under the same working folder, so tasks must
	 * write here for it to find their files.
	 */
	static String out() {
		return work.resolve("out").toString();
	}

	/**
	 * split takes a regex, hence the escaped pipe; a staged line "3|2026-01-03 10:00:00" yields
	 * "3".
	 */
	static List<String> keys(int tableId, int taskId) throws Exception {
		return staged(tableId, taskId).stream().map(line -> line.split("\\|")[0]).collect(Collectors.toList());
	}

	@Test
	void fullLoadWritesEachRowAndMarksTheTaskSucceeded() throws Exception {
		exec(SOURCE, "CREATE TABLE people (id INT, name VARCHAR(20), note VARCHAR(40));"
				+ "INSERT INTO people VALUES (1, 'Ada', NULL), (2, NULL, 'two\nlines')");
		table(10, "select * FROM people", null, null, null);
		task(1, 10, out());
		run("1", "1", "INFO");
		// NULL is written as \N and the newline inside row 2's note as backslash and n, so each
		// row stays on one line.
		assertEquals(List.of("1|Ada|\\N", "2|\\N|two\\nlines"), staged(10, 1));
		assertEquals(100, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 1"));
	}

	@Test
	void incrementalRunTakesOnlyNewerRows() throws Exception {
		exec(SOURCE, "CREATE TABLE orders (id INT, updated_at DATETIME);"
				+ "INSERT INTO orders VALUES (1, '2026-01-01 10:00:00'), (2, '2026-01-02 10:00:00')");
		// The filter's two tokens stand in the places of the timestamp and key values; the first
		// run still reads both rows.
		table(20, "select * FROM orders", "`updated_at` > 'BD1+TSPKIDE' and `id` > BD1+KEYFIDE", "updated_at", "id");
		task(1, 20, out());
		run("1", "1", "INFO");
		assertEquals(List.of("1", "2"), keys(20, 1));
		assertEquals(LocalDateTime.parse("2026-01-02T10:00"), value("select bdi_attrib_1726 from bdi_tbl_1071"));
		assertEquals(2L, value("select bdi_attrib_1724 from bdi_tbl_1071"));

		// Only row 3 lies past the stored updated_at and 1724 values, so task 2's file holds just
		// it.
		exec(SOURCE, "INSERT INTO orders VALUES (3, '2026-01-03 10:00:00')");
		task(2, 20, out());
		run("2", "1", "INFO");
		assertEquals(List.of("3"), keys(20, 2));
		assertEquals(3L, value("select bdi_attrib_1724 from bdi_tbl_1071"));
	}

	@Test
	void tasksRunInOneProcessKeepTheirOwnCountsAndMaxima() throws Exception {
		exec(SOURCE, "CREATE TABLE orders (id INT, updated_at DATETIME);"
				+ "INSERT INTO orders VALUES (1, '2026-01-01 10:00:00'), (2, '2026-01-02 10:00:00')");
		table(20, "select * FROM orders", null, "updated_at", "id");
		table(21, "select * from orders", null, "updated_at", "id"); // no upper-case FROM: its max queries fail
		task(1, 20, out());
		task(2, 21, out());
		// main runs inside this JVM rather than through run, so the Janus client needs the
		// property here, and whatever static state the program keeps lives on from task 1 into
		// task 2.
		System.setProperty("janus.db.url", JANUS);
		DbDataIngestion.main(new String[] { "1", "1", "INFO" });
		DbDataIngestion.main(new String[] { "2", "1", "INFO" });
		assertEquals(100, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 2"));
		assertEquals(null, value("select bdi_attrib_1726 from bdi_tbl_1071 where bdi_attrib_1100 = 21"));
		assertEquals(0L, value("select bdi_attrib_1724 from bdi_tbl_1071 where bdi_attrib_1100 = 21"));
	}

	@Test
	void scheduledDateFillsTheFilter() throws Exception {
		exec(SOURCE, "CREATE TABLE visits (id INT, day DATETIME);"
				+ "INSERT INTO visits VALUES (1, '2026-03-01 00:00:00'), (2, '2026-03-05 00:00:00')");
		table(30, "select * FROM visits", "`day` <= 'BD1+SRDT3'", null, null);
		// Sets the scheduled date that the 'BD1+SRDT3' token takes; 2026-03-01 is on or before it,
		// 2026-03-05 is not.
		exec(JANUS, "UPDATE bdi_tbl_1071 SET bdi_attrib_1719 = '2026-03-02 00:00:00'");
		task(1, 30, out());
		run("1", "1", "INFO");
		assertEquals(List.of("1"), keys(30, 1));
	}

	@Test
	void fileFormatFollowsTheDestinationType() throws Exception {
		exec(SOURCE, "CREATE TABLE people (id INT, name VARCHAR(20), note VARCHAR(40));"
				+ "INSERT INTO people VALUES (1, 'Ada', NULL), (2, NULL, 'x')");
		table(10, "select * FROM people", null, null, null);
		// With an Oracle destination, a NULL becomes an empty field rather than \N.
		database(2, "ORACLE", "localhost", 1521, "dw", "dw", "dw");
		task(1, 10, out());
		run("1", "1", "INFO");
		assertEquals(List.of("1|Ada||", "2||x"), staged(10, 1));

		database(2, "SQL Server", "localhost", 1433, "dw", "dw", "dw");
		task(2, 10, out());
		run("2", "1", "INFO");
		// A SQL Server destination adds three fields after each row's own three, the last a single
		// space.
		assertEquals(List.of("1|Ada|||| ", "2||x||| "), staged(10, 2));
	}

	@Test
	void failuresMarkTheTaskFailedWithTheirMessage() throws Exception {
		// The inputs lack dst_folder_path, so the task fails with the JSON library's message and
		// status 25.
		task(1, "{\"bdi_attrib_1100\":10,\"bdi_attrib_800\":1,\"bdi_attrib_223\":1}");
		run("1", "1", "INFO");
		assertEquals(25, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 1"));
		assertEquals("JSONObject[\"dst_folder_path\"] not found.",
				value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 1"));

		// Port 1 makes the source connection fail.
		database(1, "MySQL", "localhost", 1, "theseus_src", "theseus", "theseus");
		table(10, "select * FROM people", null, null, null);
		task(2, 10, out());
		run("2", "1", "INFO");
		assertEquals(25, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 2"));
		assertEquals("Failed to connect source database.",
				value("select bdi_attrib_572 from bdi_tbl_34 where bdi_attrib_560 = 2"));

		// With two arguments the program prints its usage line and ends with code 1, which java()
		// appends as "exit 1".
		String output = run("1", "1");
		assertTrue(output.contains("5110 Check arguments for this ingestion program.") && output.endsWith("exit 1"), output);
	}
}
