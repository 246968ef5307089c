/*
 * Runs one ingestion task against the Spark Thrift Server's HiveServer2 endpoint, and the
 * ConnectThrift tool against the same server. setUp runs once for the class: it resets the
 * metadata database and recreates db_name.table_name with two rows that both tests read.
 */
package main.theseus_5110;

import static main.theseus_5110.Platform.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job J5 on the Spark Thrift Server of stubs/services.sh. */
class HiveIT {

	static final String HIVE = "jdbc:hive2://127.0.0.1:10001/default;user=hive";

	@BeforeAll
	static void setUp() throws Exception {
		reset();
		exec(HIVE, "CREATE DATABASE IF NOT EXISTS db_name");
		exec(HIVE, "DROP TABLE IF EXISTS db_name.table_name");
		exec(HIVE, "CREATE TABLE db_name.table_name (id INT, name STRING, ts TIMESTAMP)");
		exec(HIVE, "INSERT INTO db_name.table_name VALUES (1, 'Ada', TIMESTAMP '2026-01-01 10:00:00'),"
				+ " (2, 'Bob', TIMESTAMP '2026-01-02 10:00:00')");
	}

	@Test
	void hiveTaskWritesTheRowsAndTheMaxTimestamp() throws Exception {
		// The Hive login has an empty password, matching the user=hive URL that exec uses.
		database(1, "HIVE", "127.0.0.1", 10001, "db_name", "hive", "");
		database(2, "MySQL", "localhost", 3306, "dw", "theseus", "theseus");
		table(40, "select * FROM table_name", null, "ts", null);
		task(1, 40, work.resolve("out").toString());
		run("1", "1", "INFO");
		// Compared as sets, so the order in which Hive returns the rows does not matter;
		// timestamps come out with a trailing ".0".
		assertEquals(Set.of("1|Ada|2026-01-01 10:00:00.0", "2|Bob|2026-01-02 10:00:00.0"), Set.copyOf(staged(40, 1)));
		assertEquals(100, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 1"));
		assertEquals(LocalDateTime.parse("2026-01-02T10:00"), value("select bdi_attrib_1726 from bdi_tbl_1071"));
	}

	@Test
	void connectThriftListsTheTablesAndDescribesTableName() throws Exception {
		// ConnectThrift runs from the built jar in a process of its own; its output must name
		// table_name and describe id and ts with their Hive types.
		String output = java(List.of("java", "-cp", JAR,
				"main.theseus_5110.thrift.connection.ConnectThrift", "-", "127.0.0.1", "10001", "db_name", "hive", ""));
		assertTrue(output.contains("timeBased - table_name\n") && output.contains("timeBased - id\tint")
				&& output.contains("timeBased - ts\ttimestamp"), output);
	}
}
