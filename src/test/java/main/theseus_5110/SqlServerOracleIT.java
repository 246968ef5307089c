/*
 * Runs one task against a SQL Server source and one against an Oracle source, both served by the
 * drivers under stubs/, which open H2 files in the matching compatibility mode. Each test writes
 * its source rows through exec, registers the source, and then runAndCheck expects the same two
 * staged rows, status 100 and the latest ts.
 */
package main.theseus_5110;

import static main.theseus_5110.Platform.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs J7 and J8 on the H2-backed stand-in drivers of stubs/. */
class SqlServerOracleIT {

	@BeforeEach
	void setUp() throws Exception {
		reset();
		// exec in this JVM must open the same H2 files that run() points the program at through
		// -Dstubs.h2.dir.
		System.setProperty("stubs.h2.dir", work.resolve("h2").toString());
		database(2, "MySQL", "localhost", 3306, "dw", "theseus", "theseus");
	}

	/**
	 * Shared by both tests; the table id also sets the staged file's path, out/<id>/DI_<id>_1.
	 */
	void runAndCheck(int tableId) throws Exception {
		task(1, tableId, work.resolve("out").toString());
		run("1", "1", "INFO");
		assertEquals(List.of("1|Ada|2026-01-01 10:00:00.0", "2|Bob|2026-01-02 10:00:00.0"), staged(tableId, 1));
		assertEquals(100, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 1"));
		assertEquals(LocalDateTime.parse("2026-01-02T10:00"), value("select bdi_attrib_1726 from bdi_tbl_1071"));
	}

	@Test
	void sqlServerTask() throws Exception {
		// The URL form that SQLServerDriver reads: the database name follows DatabaseName=.
		exec("jdbc:sqlserver://localhost:1433;DatabaseName=sales", "CREATE TABLE orders (id INT, name VARCHAR(20), ts DATETIME);"
				+ "INSERT INTO orders VALUES (1, 'Ada', '2026-01-01 10:00:00'), (2, 'Bob', '2026-01-02 10:00:00')");
		database(1, "SQL Server", "localhost", 1433, "sales", "", "");
		table(60, "select * FROM orders", null, "ts", null);
		runAndCheck(60);
	}

	@Test
	void oracleTask() throws Exception {
		// The table and column names are quoted in lower case, as the select of table 70 names
		// them.
		exec("jdbc:oracle:thin:@//localhost:1521/hr", "CREATE SCHEMA hr; CREATE TABLE hr.\"people\" (\"id\" INT,"
				+ " \"name\" VARCHAR(20), \"ts\" TIMESTAMP); INSERT INTO hr.\"people\" VALUES"
				+ " (1, 'Ada', TIMESTAMP '2026-01-01 10:00:00'), (2, 'Bob', TIMESTAMP '2026-01-02 10:00:00')");
		database(1, "ORACLE", "localhost", 1521, "hr", "", "");
		table(70, "select `id`, `name`, `ts` FROM people", null, "ts", null);
		runAndCheck(70);
	}
}
