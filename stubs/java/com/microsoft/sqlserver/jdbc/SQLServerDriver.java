// Stand-in for Microsoft's SQL Server JDBC driver (no SQL Server can run here): jdbc:sqlserver://host:port;DatabaseName=db
// opens the H2 file <stubs.h2.dir>/sqlserver/db in H2's MSSQLServer mode, with SCHEMA_NAME() added.
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import stubs.H2StandInDriver;

public class SQLServerDriver extends H2StandInDriver {

	static {
		register(new SQLServerDriver());
	}

	public SQLServerDriver() {
		super("jdbc:sqlserver:", "sqlserver", "MSSQLServer");
	}

	@Override
	protected String database(String url) {
		return url.replaceFirst("(?i).*;DatabaseName=([^;]*).*", "$1");
	}

	@Override
	protected void prepare(Connection conn) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE ALIAS IF NOT EXISTS SCHEMA_NAME FOR '" + SQLServerDriver.class.getName() + ".schemaName'");
		}
	}

	/** SQL Server's SCHEMA_NAME(): the connection's current schema. */
	public static String schemaName(Connection conn) throws SQLException {
		return conn.getSchema();
	}
}
