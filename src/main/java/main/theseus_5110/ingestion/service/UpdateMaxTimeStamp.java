/*
 * Computes and stores incremental-load watermarks for a source table. getMaxTimeStamp and getMaxPK
 * build a MAX query from a select statement and an open connection, and keep the result in the
 * static maxTimeStamp or pk. updateMaxTimeStamp and updateMaxPK then write that value to the
 * table's bdi_tbl_1071 row, so each get must run before its update in the same process.
 * getTimestampColumn and getpk look up which column to use. getDbName decrypts the connection
 * settings of the table's databases to learn their type, and getTime reformats a date string.
 */
package main.theseus_5110.ingestion.service;

import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.OdppJanus;
import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.theseus_5110.ConstantParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMaxTimeStamp {

	protected static Logger fileLogger = LoggerFactory.getLogger("UpdateMaxTimeStamp");

	protected static Logger jdbcLogger = LoggerFactory.getLogger("UpdateMaxTimeStamp");

	/**
	 * Passed from getMaxTimeStamp to updateMaxTimeStamp. A failed or empty lookup leaves it null,
	 * and the null is written as is.
	 */
	static String maxTimeStamp = null;
	/**
	 * Passed the same way from getMaxPK to updateMaxPK.
	 */
	static String pk = null;
	private static StringWriter stackTrace;

	/**
	 * Takes the text after the first uppercase FROM as the table part. The split is
	 * case-sensitive, so a query with lowercase from, or with none, fails at queryParts[1] and
	 * leaves maxTimeStamp null. Example: "SELECT a FROM orders" with key ts and database db gives
	 * select Max(`ts`)as time_stamp_result from `db`. orders.
	 */
	public static void getMaxTimeStamp(String timeStampKey, String selectQuery, Connection connection, boolean sqlserver) {

		try {

			String[] queryParts = selectQuery.split("FROM");
			String quotedTimeStampKey = "";

			// SQL Server gets the key unquoted in its own branch. A null key leaves Max() empty
			// here.
			if (null != timeStampKey && !sqlserver) {
				quotedTimeStampKey = "`" + timeStampKey + "`";
			}
			// does not work for sql server so we have created
			// the query for sql server in else
			String maxTimeStampQuery = "select Max(" + quotedTimeStampKey + ")as time_stamp_result from `"
					+ IngestionServiceImplementation.dbName + "`." + queryParts[1];

			// Oracle is detected from the connection's toString text. Leading spaces are stripped
			// from the table part, which is then double-quoted, and backticks become double
			// quotes. So " orders" yields Max("ts") from db."orders".
			if (connection.toString().contains("oracle")) {
				StringBuilder s = new StringBuilder(queryParts[1].replaceAll("^\\s+", ""));

				maxTimeStampQuery = "select Max(" + quotedTimeStampKey + ")as time_stamp_result from "
						+ IngestionServiceImplementation.dbName + "." + "\"" + s.toString() + "\"";

				maxTimeStampQuery = maxTimeStampQuery.replace("`", "\"");
			} else if (sqlserver) {
				
				// Fetches the current schema first so the table can be named db.schema.table; if
				// several rows come back, the last one wins.
				String getSchema="SELECT SCHEMA_NAME()";
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(getSchema);
				String schemaName=null;
				System.out.println(schemaName);
				while (rs.next()) {
					schemaName = rs.getString(1);
				}

				maxTimeStampQuery = "select Max(" + timeStampKey + ")as time_stamp_result from "
						+ IngestionServiceImplementation.dbName + "."+schemaName+"."+queryParts[1];

			}

			System.out.println("####Query For MAx timesamp \t" + maxTimeStampQuery);

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(maxTimeStampQuery);
			maxTimeStamp = null;
			while (rs.next()) {
				maxTimeStamp = rs.getString(1);
			}
			System.out.println("##########Max Time Stamp Data \t" + maxTimeStamp);
		} catch (Exception e) {
			System.out.println("Exception Occured While Updating Time Stamp \t" + e.getMessage());
			maxTimeStamp = null;

		}

	}

	/**
	 * Puts the table id in place of the first ? of CHECKTYPE as text. If several rows come back,
	 * the last one wins. A null column gives an empty string, and no rows give null.
	 */
	public static String getTimestampColumn(int bdidbTableId) throws JsonProcessingException {

		OdppJanus odppJanus = new OdppJanus();
		String query2 = ConstantParams.CHECKTYPE.replaceFirst("\\?", bdidbTableId + "");

		OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
		System.out.println(resp2.getData());

		List<Map<String, Object>> tabletype = JsonToMapConveter.getObject(resp2.getData());

		String timeStampKey = null;
		for (Map<String, Object> res1 : tabletype) {
			timeStampKey = res1.get("bdi_attrib_1725") != null ? res1.get("bdi_attrib_1725").toString() : "";
		}

		return timeStampKey;

	}

	/**
	 * Parameters are keyed by position to match UPDATETIME: 1 is the stored maxTimeStamp and 2 the
	 * table id. Errors are printed and ignored.
	 */
	public static void updateMaxTimeStamp(int bdidbTableId) {
		try {
			LinkedHashMap<Integer, Object> timestampParams = new LinkedHashMap<Integer, Object>();
			timestampParams.put(1, maxTimeStamp);
			timestampParams.put(2, bdidbTableId);
			int rowImpacted = JsonToMapConveter.execUpdateSQL(jdbcLogger, fileLogger, 5110, 5110, 5110,
					"", ConstantParams.UPDATETIME, timestampParams, 5110);
			System.out.println("Row Impacted for 1071 ####\t" + rowImpacted);
		} catch (Exception e) {
			System.out.println("Exception Occured While Updating Time Stamp \t" + e.getMessage());

		}

	}

	/**
	 * Builds the query the same way as getMaxTimeStamp, but has no SQL Server branch. A null key
	 * is concatenated as the text null, giving Max(null).
	 */
	public static void getMaxPK(String pkey, String selectQuery, Connection connection) {

		try {

			String[] queryParts = selectQuery.split("FROM");

			if (null != pkey) {
				pkey = "`" + pkey + "`";
			}

			String maxpkQuery = "select Max(" + pkey + ")as pk_result from `"
					+ IngestionServiceImplementation.dbName + "`." + queryParts[1];

			if (connection.toString().contains("oracle")) {
				StringBuilder s = new StringBuilder(queryParts[1].replaceAll("^\\s+", ""));

				maxpkQuery = "select Max(" + pkey + ")as pk_result from "
						+ IngestionServiceImplementation.dbName + "." + "\"" + s.toString() + "\"";

				maxpkQuery = maxpkQuery.replace("`", "\"");
			}

			System.out.println("####Query For MAx pk \t" + maxpkQuery);

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(maxpkQuery);
			pk = null;
			while (rs.next()) {
				pk = rs.getString(1);
			}
			System.out.println("##########Max pk Data \t" + pk);
		} catch (Exception e) {
			System.out.println("Exception Occured While Updating Time Stamp \t" + e.getMessage());
			pk = null;

		}

	}

	/**
	 * Same lookup as getTimestampColumn, but reads bdi_attrib_1723.
	 */
	public static String getpk(int bdidbTableId) throws JsonProcessingException {

		OdppJanus odppJanus = new OdppJanus();
		String query2 = ConstantParams.CHECKTYPE.replaceFirst("\\?", bdidbTableId + "");
		OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
		System.out.println(resp2.getData());

		List<Map<String, Object>> tabletype = JsonToMapConveter.getObject(resp2.getData());

		String primaryKey = null;
		for (Map<String, Object> res1 : tabletype) {
			primaryKey = res1.get("bdi_attrib_1723") != null ? res1.get("bdi_attrib_1723").toString() : "";
		}
		return primaryKey;

	}

	/**
	 * Writes pk as parameter 1 and the table id as parameter 2 through UPDATEPK; failures are only
	 * printed.
	 */
	public static void updateMaxPK(int bdidbTableId) {
		try {
			LinkedHashMap<Integer, Object> pkParams = new LinkedHashMap<Integer, Object>();
			pkParams.put(1, pk);
			pkParams.put(2, bdidbTableId);
			int rowImpacted = JsonToMapConveter.execUpdateSQL(jdbcLogger, fileLogger, 5110, 5110, 5110,
					"", ConstantParams.UPDATEPK, pkParams, 5110);
			System.out.println("Row Impacted for 1071 ####\t" + rowImpacted);
		} catch (Exception e) {
			System.out.println("Exception Occured While Updating pk \t" + e.getMessage());

		}

	}

	/**
	 * For each database id from finddatabases, fetches that database's connection row, decrypts
	 * bdi_attrib_224 into JSON and reads db_type. The type of the last id is returned, so with ids
	 * 12,15 the type of database 15 wins.
	 */
	public static String getDbName(int taskId, int bdidbTableId) throws JSONException, SQLException, JsonProcessingException {

		String params1 = null;
		String dbType = null;

		String[] databases = finddatabases(taskId, 0, 0, bdidbTableId);
		System.out.println(databases);
		for (String database : databases) {

			OdppJanus odppJanus = new OdppJanus();
			String query2 = "SELECT bdi_attrib_224, bdi_attrib_295, bdi_attrib_296 from bdi_tbl_1020 where bdi_attrib_223=" + database;
			OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
			System.out.println(resp2.getData());

			List<Map<String, Object>> getResult = JsonToMapConveter.getObject(resp2.getData());


			// If an id has no row, params1 keeps the value left by the previous id.
			for (Map<String, Object> res1 : getResult) {
				params1 = (String) res1.get("bdi_attrib_224");
			}

			JSONObject obj = new JSONObject(Decrypt.getDeciphered(params1));
			dbType = obj.getString("db_type");
		}
		return dbType;

	}



	/**
	 * Reads the comma-separated id list in bdi_attrib_1767 for the table, keeping the last row, so
	 * "12,15" becomes ["12", "15"]. A null column becomes the single element null. With no rows
	 * the split throws. That error, like any other here, is rethrown as a SQLException with a
	 * fixed message, and its stack trace is kept only in the static stackTrace.
	 */
	public static String[] finddatabases(int task_id, int attemptNo, int step, int tblId) throws SQLException {

		try {
			OdppJanus odppJanus = new OdppJanus();
			String query2 = "SELECT bdi_attrib_1767 from bdi_tbl_1071 where bdi_attrib_1100=" + tblId;
			OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5100, query2);
			System.out.println(resp2.getData());

			List<Map<String, Object>> getResult = JsonToMapConveter.getObject(resp2.getData());
			
			String params1= null;

			for (Map<String, Object> res1 : getResult) {
				params1 = String.valueOf(res1.get("bdi_attrib_1767"));
			}
			 String[] databases = params1.split(",");
			 
			 return databases;
		} catch (Exception e) {
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			throw new SQLException("Unable to connect to destination db.");
		}
	}

	/**
	 * Turns text shaped like "Day, DD Mon YYYY HH:MM:SS GMT" into "YYYY-MM-DD HH:MM:SS". Null or
	 * empty input returns null, and input without a comma throws.
	 */
	public static String getTime(String s) {
		if(s == null || s.isEmpty())
			return null;
		String[] res = s.split(",");
		String res1 = res[1];
		// Strips the zone suffix, including its cut-off GM form.
		res1 = res1.replace(" GMT", "");
		res1 = res1.replace(" GM", "");
		String month = "";

		// Matches month names by substring in calendar order; if none matches, month stays empty.
		if(res1.contains("Jan"))
			month = "01";
		else if(res1.contains("Feb"))
			month = "02";
		else if(res1.contains("Mar"))
			month = "03";
		else if(res1.contains("Apr"))
			month = "04";
		else if(res1.contains("May"))
			month = "05";
		else if(res1.contains("Jun"))
			month = "06";
		else if(res1.contains("Jul"))
			month = "07";
		else if(res1.contains("Aug"))
			month = "08";
		else if(res1.contains("Sep"))
			month = "09";
		else if(res1.contains("Oct"))
			month = "10";
		else if(res1.contains("Nov"))
			month = "11";
		else if(res1.contains("Dec"))
			month = "12";

		// The part after the comma starts with a space, so the split yields an empty first
		// element. That makes ans[1] the day, ans[3] the year and ans[4] the time.
		String[] ans = res1.split(" ");

		StringBuilder sb = new StringBuilder();
		sb.append(ans[3]);
		sb.append("-");
		sb.append(month);
		sb.append("-");
		sb.append(ans[1]);
		sb.append(" ");
		sb.append(ans[4]);
		return sb.toString();

	}

}
