/*
 * Opens JDBC connections to a Hive-protocol server or to SQL Server from a platform descriptor
 * array. It logs a comma-separated progress record before each attempt and another after success
 * or failure. Both connection methods read host, port, database, user and password from indices 1
 * to 5 of the array. They turn any connect or driver-load failure into one SQLException after
 * writing the stack trace to the file log. The main method is a manual check that connects through
 * the Hive path and logs the table list and one table's columns.
 */
package main.theseus_5110.thrift.connection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import main.theseus_5110.DbDataIngestion;

public class ConnectThrift {


    private static String DRIVER_NAME = "org.apache.hive.jdbc.HiveDriver";
    private static String SPARK_THRIFT_SERVER_URL = "jdbc:hive2://localhost:10001/db_name";
    private static String DB_USER = "hive";
    private static String DB_PASSWORD="";

    /**
     * Shared by both connection methods; each failure replaces it with a fresh writer holding that
     * failure's stack trace.
     */
    private static StringWriter stackTrace;


    public static Connection getThriftConnection(int task_id, int attemptNo, int step, int p_id, String[] platform) throws SQLException {




	// Record fields are task id, attempt, step, message, platform id, error text and three
	// trailing numbers; the start record ends in 0,0,0, success in 1,0,0 and failure carries
	// 53005.
	DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " + 
	Integer.toString(p_id) + "," + "" + ",0,0,0");

	String SOURCE_DB_URL = "jdbc:hive2://" + platform[1] + ":" + platform[2] + "/" + platform[3];

	//1.creating the connection object for SOURCE_DB_URL
	try {
	    Connection con = DriverManager.getConnection(SOURCE_DB_URL, platform[4], platform[5]);
	    Class.forName(DRIVER_NAME);

	    DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " + Integer.toString(p_id) + "," + "" + ",1,0,0");

	    return con;
	}catch (ClassNotFoundException | SQLException e) {
	    DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " + Integer.toString(p_id) + "," + "Source DB Connection Error" + ",0,53005,0");

	    stackTrace = new StringWriter();
	    e.printStackTrace(new PrintWriter(stackTrace));

	    DbDataIngestion.fileLogger.error(e.getMessage()+"\n"+stackTrace.toString()+"\n");
	    // Callers see only this generic message, so the cause can be found only in the file log.
	    throw new SQLException("Unable to connect to Source DB.");
	}
    }

    public static Connection getmssqlConnection(int task_id, int attemptNo, int step, int p_id, String[] platform) throws SQLException {




	DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " +
		Integer.toString(p_id) + "," + "" + ",0,0,0");

	String SOURCE_DB_URL = "jdbc:sqlserver://" + platform[1] + ":" + platform[2] + ";DatabaseName=" + platform[3];

	//1.creating the connection object for SOURCE_DB_URL
	try {
	    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
	    Connection con = DriverManager.getConnection(SOURCE_DB_URL, platform[4], platform[5]);

	    DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " + Integer.toString(p_id) + "," + "" + ",1,0,0");

	    return con;
	}catch (Exception e) {
	    DbDataIngestion.jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(step) + "," + "creating the Connection object for platform id : " + Integer.toString(p_id) + "," + "Source DB Connection Error" + ",0,53005,0");

	    stackTrace = new StringWriter();
	    e.printStackTrace(new PrintWriter(stackTrace));

	    DbDataIngestion.fileLogger.error(e.getMessage()+"\n"+stackTrace.toString()+"\n");
	    throw new SQLException("Unable to connect to Source DB.");
	}
    }



    public static void main(String[] args) throws SQLException {
	// Command-line arguments serve as the platform array, so at least six are needed for user and
	// password at indices 4 and 5.
	Connection con = getThriftConnection(0, 0, 0, 0, args);
	String tableName = "table_name";
	String dbsql = "use db_name";
	String sql = "show tables ";
	String sqld = "describe " + tableName;
	// Resources open in the listed order, so the use statement runs before show tables and
	// describe; a failure in any of them reaches the catch below, and those already opened close
	// in reverse order.
	try (Statement stmt = con.createStatement();
		ResultSet resdb = stmt.executeQuery(dbsql);
		Statement stmt2 = con.createStatement();
		ResultSet res = stmt2.executeQuery(sql);
		Statement stmt3 = con.createStatement();
		ResultSet resd = stmt3.executeQuery(sqld)) {

	    DbDataIngestion.fileLogger.info("Running: "+dbsql);
	    DbDataIngestion.fileLogger.info("Running: "+sql);

	    while (res.next()) {
		// Reads the column labelled tableName from the show tables result.
		DbDataIngestion.fileLogger.info(res.getString("tableName"));
	    }

	    DbDataIngestion.fileLogger.info("Running: "+sqld);

	    // describe table
	    while (resd.next()) {
		DbDataIngestion.fileLogger.info(resd.getString(1)+"\t" + resd.getString(2) );
	    }

	}catch (SQLException e) {
	    DbDataIngestion.fileLogger.error(e.getLocalizedMessage());
	}
    }
}
