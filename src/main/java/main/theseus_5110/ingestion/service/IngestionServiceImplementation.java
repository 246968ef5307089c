/*
 * Extracts the rows of one source table into a pipe-delimited staging file, optionally moves that
 * file to S3, and then records the task as succeeded or failed. dbIngest drives the flow.
 * getDataQueryInfo fetches the select and filter texts from the master client API, and
 * getSrcDbConn opens the source connection and sets platform_type and dbName. getQuery fills the
 * filter placeholders, and loadData builds the final SQL, writes the file and checks its line
 * count. The static fields filename, timeStamp, pk, platform_type and dbName carry state between
 * these calls, so getSrcDbConn must run before getQuery and loadData, and loadData must run before
 * dbIngest checks the file. Because these fields are static, every instance shares them.
 */
package main.theseus_5110.ingestion.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.edm.internal.OdppJanus;
import com.edm.internal.PlatformDBUtil;
import com.edm.internal.exception.NullValueFound;
import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.theseus_5110.ConstantParams;
import main.theseus_5110.DbDataIngestion;
import main.theseus_5110.thrift.connection.ConnectThrift;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

public class IngestionServiceImplementation {

	static NullValueFound nve = new NullValueFound();

	/** The delimiter. */
	private final static String DELIMITER = "|";

	/** The filename. */
	private static String filename = null;

	/** The db ingestion service instance. */
	private static DbDataIngestion dbIngestor = new DbDataIngestion();

	/** The stack trace. */
	private static StringWriter stackTrace;

	/**
	 * Passed as the connection argument to getDataQueryInfo and getSrcDbConn, which read their
	 * data through the master client API instead.
	 */
	private static Connection connUMDH = null;

	/**
	 * rowCount counts the rows loadData writes and is reset at the start of each loadData call;
	 * finalRowCount is the newline count of the finished file, and the two must match.
	 */
	private static Long rowCount = 0L;
	private static Long finalRowCount = 0L;

	/**
	 * Set by getSrcDbConn from the decrypted db_type and read by getQuery and loadData to choose
	 * quoting rules; it stays empty until a connection lookup has run.
	 */
	static String platform_type = "";
	/**
	 * timeStamp and pk are set by loadData from UpdateMaxTimeStamp; a non-null value makes
	 * dbIngest store the new maximum after a successful load.
	 */
	static String timeStamp = null;
	static String pk = null;
	/**
	 * Set by getSrcDbConn and used by loadData as the schema prefix for Oracle selects.
	 */
	static String dbName = null;

	
	/**
	 * Set to true by loadData for SQL Server sources and passed to getMaxTimeStamp; nothing shown
	 * resets it, so it stays true for this instance.
	 */
	boolean isSqlserver=false;
	/**
	 * Data ingestion.
	 *
	 * @param jdbcLogger          the jdbc logger
	 * @param filelogger          the filelogger
	 * @param service_id          the service id
	 * @param task_id             the task id
	 * @param attemptNo           the attempt no
	 * @param bdidbTableId        the bdidb table id
	 * @param srcPlatformId       the src platform id
	 * @param destinationFolderPath the destination folder path
	 * @param isS3Bucket          the is s 3 bucket
	 * @param srcDbId            the src db id
	 * @throws Exception if the operation fails.
	 */
	public void dbIngest(Logger jdbcLogger, Logger filelogger, String service_id, int task_id, int attemptNo,
			int bdidbTableId, int srcPlatformId, String destinationFolderPath, boolean isS3Bucket, long srcDbId)
			throws Exception {
			
		
		// Must run before getQuery, because getQuery reads its select and filter texts from this
		// map.
		Map<String, Object> dataPrep = getDataQueryInfo(jdbcLogger, filelogger, connUMDH, service_id, task_id, attemptNo,
				bdidbTableId);

		// Opens the source connection and sets platform_type and dbName as a side effect, which
		// getQuery relies on in the next call.
		Connection conndb = getSrcDbConn(jdbcLogger, filelogger, connUMDH, srcDbId, 6, task_id, attemptNo);

		String[] query = getQuery(dataPrep);
		// getSrcDbConn throws when lookup or connection fails, but the platform helper can still
		// hand back null, so loadData is never reached without a connection.
		if (conndb == null) {
			throw new Exception("Unable to connect source platform: null.");
		}
		// loadData closes conndb in its finally block, so the connection must not be used after
		// this call.
		int recordsNumber= loadData(jdbcLogger, filelogger, conndb, task_id, attemptNo, bdidbTableId, query,
				destinationFolderPath, isS3Bucket, srcPlatformId);
		System.out.println(recordsNumber+" recordsNumber");
		System.out.println(destinationFolderPath+"/"+bdidbTableId+"/"+filename);
		// Rebuilds the path from the static filename that loadData set; with folder /data, table
		// 42 and task 7 this gives /data/42/DI_42_7.
		File file = new File(destinationFolderPath+"/"+bdidbTableId+"/"+filename);
		filelogger.info("file name"+file);
		jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(8)
				+ ",Checking file exists,,0,0,0");
		boolean fileExists=file.exists();
		System.out.println(file.exists());
		filelogger.info("file exist "+fileExists);
		// For S3 targets loadData has already deleted the local file after uploading it, so only
		// local targets are checked for existence. This branch marks the task failed without
		// throwing.
		if ((!isS3Bucket) && (!file.exists())) {
			jdbcLogger.info(
					Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(8) + "," 
							+ "Checking file exists,Data file transfer error,0,53520,1");
			filelogger.error("File does not exist.");

			JsonToMapConveter.updateTaskDetails(filelogger, "fail", task_id, DbDataIngestion.serviceType,
					"File does not exist.", 5110);
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(1)
					+ ",5110-Thesues,Execution failed,0,53530,1");

		} else {
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(8) + "," 
					+ "Checking file exists-success,,1,0,0");
			filelogger.info("Updating task");
			System.out.println("Updating task");
				System.out.println("Updating task");
			// Stores the maximum timestamp and key values only after the file is confirmed, so a
			// failed run does not move them forward.
			if(timeStamp!=null) {
				UpdateMaxTimeStamp.updateMaxTimeStamp(bdidbTableId);
			}
			if(pk!=null) {
				UpdateMaxTimeStamp.updateMaxPK(bdidbTableId);
			}
			
			JsonToMapConveter.updateTaskDetails(filelogger, "Success", task_id, DbDataIngestion.serviceType, null,
					5110);
			System.out.println("Updating task");
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(1)
					+ ",5110-Thesues,,1,0,0");
		}

	}

/**
 * Gets the src db conn.
 *
 * @param jdbcLogger the jdbc logger
 * @param fileLogger the file logger
 * @param connUMDH the conn UMDH
 * @param srcDbId the src db id
 * @param step the step
 * @param task_id the task id
 * @param attemptNo the attempt no
 * @return the src db conn
 * @throws SQLException if the operation fails.
 * @throws JsonProcessingException if the operation fails.
 */
private Connection getSrcDbConn(Logger jdbcLogger, Logger fileLogger, Connection connUMDH, long srcDbId, int step,
			int task_id, int attemptNo) throws SQLException, JsonProcessingException {
		Connection conndb = null;
		
		try {
			OdppJanus odppJanus = new OdppJanus();
			// The source database id is appended directly to the query text.
			String query2 = ConstantParams.getSrcDBConn + srcDbId;
	        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5110,query2);
	        System.out.println(resp2.getData());
	        List<Map<String, Object>> dataPrepResult = JsonToMapConveter.getObject(resp2.getData());
			// Only the first row is used; an empty result throws, which the catch below turns into
			// a failed task. The decrypted value is a JSON object holding db_type and the
			// connection fields.
			String param = Decrypt.getDeciphered(dataPrepResult.get(0).get("bdi_attrib_224").toString());
			JSONParser jparser=new JSONParser();

			Object obj = jparser.parse(param);
	    	
            JSONObject jsonObj = (JSONObject) obj;
			// If db_type is missing, the equalsIgnoreCase call below throws, and the catch reports
			// it as a connection failure.
			platform_type = (String) jsonObj.get("db_type");
			System.out.println(platform_type);
			if (platform_type.equalsIgnoreCase("HIVE")) {
							// Slot 0 stays unset; slots 1 to 5 hold host, port, dbname, login and
							// pwd in the order the ConnectThrift helpers read them.
							String[] platform = new String[6];
				platform[1] = (String) jsonObj.get("host");
				// toString accepts the port whether the JSON holds it as a number or as a string.
				platform[2] = (jsonObj.get("port")).toString();
				platform[3] = (String) jsonObj.get("dbname");
				dbName= (String) jsonObj.get("dbname");
				platform[4] = (String) jsonObj.get("login");
				platform[5] = (String) jsonObj.get("pwd");

				conndb = ConnectThrift.getThriftConnection(task_id, attemptNo, step, (int) srcDbId, platform);
				System.out.println("conndb" + conndb);
				// Calling createStatement probes the new connection, so a dead connection fails
				// here and is caught below.
				System.out.println("conndb" + conndb.createStatement());
			}else if(platform_type.equalsIgnoreCase("SQL Server")) {
				String[] platform = new String[6];
				platform[1] = (String) jsonObj.get("host");
				platform[2] = (jsonObj.get("port")).toString();
				platform[3] = (String) jsonObj.get("dbname");
				dbName= (String) jsonObj.get("dbname");
				platform[4] = (String) jsonObj.get("login");
				platform[5] = (String) jsonObj.get("pwd");
				conndb = ConnectThrift.getmssqlConnection(task_id, attemptNo, step, (int) srcDbId, platform);
				System.out.println("conndb" + conndb);
				System.out.println("conndb" + conndb.createStatement());
			}else {
				// Other database types connect by id through PlatformDBUtil, but dbName is still
				// read from the JSON because loadData uses it as the Oracle schema prefix.
				conndb = PlatformDBUtil.dbConnection(task_id, attemptNo, step, (int) srcDbId, 5110);
				System.out.println("conndb" + conndb);
				dbName= (String) jsonObj.get("dbname");
				System.out.println("##dbname" + dbName);
			}
			

			return conndb;

		} catch (Exception e) {
			fileLogger.error(e.getLocalizedMessage());
			jdbcLogger.error(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(2)
					+ ",Cannot connect to the database with error code - " + e + ",,1,0,0");
			JsonToMapConveter.updateTaskDetails(fileLogger, "fail", task_id, DbDataIngestion.serviceType,
					e.getMessage(), 5110);

			System.out.println("error code" + e);
			throw new SQLException("Failed to connect source database.");
		}
	}

	/**
	 * Function to Retrieve select SQl and filter query from data prep.
	 *
	 * @param dataPrep the data prep
	 * @return String array of SQL & Filter query text
	 * @throws Exception if the operation fails.
	 */
	private String[] getQuery(Map<String, Object> dataPrep) throws Exception {

		// Slot 0 holds the select text, and slot 1 holds the filter text or null when no filter is
		// set, in which case loadData adds no where clause.
		String[] query = new String[2];
		
		String filterQueryText = dataPrep.get("bdi_attrib_1732")!=null?dataPrep.get("bdi_attrib_1732").toString():"";

		if (filterQueryText == null || filterQueryText.length() == 0) {
			query[1] = null;
		} else {
			// Replaces the literal token with the bdi_attrib_1724 value, or with an empty string
			// when that value is absent.
			filterQueryText = filterQueryText.replace("BD1+KEYFIDE",
					dataPrep.get("bdi_attrib_1724")!=null?dataPrep.get("bdi_attrib_1724").toString():"");
			// For Hive with no bdi_attrib_1726 value, the quoted token becomes 0, so "ts >
			// 'BD1+TSPKIDE'" becomes "ts > 0". Hive with a value falls through to the last branch.
			if (platform_type.equalsIgnoreCase("HIVE") && dataPrep.get("bdi_attrib_1726") == null) {
				filterQueryText = filterQueryText.replace("'BD1+TSPKIDE'", "0");
			}else if (platform_type.equalsIgnoreCase("ORACLE")){
				// For Oracle, the quoted token becomes a to_timestamp call, or the string '0' when
				// there is no value; the T separator in the stored value is replaced with a space
				// before wrapping.
				filterQueryText = filterQueryText.replace("'BD1+TSPKIDE'", 
						dataPrep.get("bdi_attrib_1726")!=null? "to_timestamp('"+ dataPrep.get("bdi_attrib_1726").toString().replace("T", " ")+ "','YYYY-mm-DD hh24:mi:ss.ff')" : "'0'");
			}else {
				// Other platforms replace only the unquoted token, so any quotes around it in the
				// filter text remain and surround the value; a missing value leaves an empty
				// string.
				filterQueryText = filterQueryText.replace("BD1+TSPKIDE",
				dataPrep.get("bdi_attrib_1726")!=null?dataPrep.get("bdi_attrib_1726").toString().replace("T", " "):"");
			}
			// The BD1+SRDT3 token is filled the same way from bdi_attrib_1719, with the T replaced
			// by a space and an empty string when absent.
			filterQueryText = filterQueryText.replace("BD1+SRDT3",
					dataPrep.get("bdi_attrib_1719")!=null?dataPrep.get("bdi_attrib_1719").toString().replace("T", " "):"");
			query[1] = filterQueryText;
			
		}

		// The select text is required and is checked only after the filter has been built; a
		// missing select aborts the ingest.
		if (dataPrep.get("bdi_attrib_1728") == null) {
			throw new Exception("Select query is null.");
		}
		query[0] = dataPrep.get("bdi_attrib_1728").toString();

		return query;
	}

	/**
	 * Retrieve data prep info from DB;select sql, filter query text.
	 *
	 * @param jdbcLogger the jdbc logger
	 * @param fileLogger the file logger
	 * @param conn the conn
	 * @param service_id the service id
	 * @param task_id the task id
	 * @param attemptNo the attempt no
	 * @param bdidbTableId the bdidb table id
	 * @return Map object of data prep info
	 * @throws JsonProcessingException if the operation fails.
	 */
	private Map<String, Object> getDataQueryInfo(Logger jdbcLogger, Logger fileLogger, Connection conn, String service_id, int task_id, int attemptNo, int bdidbTableId)
			throws JsonProcessingException {

		jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(5)
				+ ",Retrieving query info,,0,0,0");
		
	    OdppJanus odppJanus = new OdppJanus();
	    // replaceFirst takes a regex, so "\\?" matches a literal question mark; only the first one
	    // is replaced with the table id.
	    String query2 = ConstantParams.getQueryForGetSelectAndFilterText.replaceFirst("\\?", bdidbTableId + "");
        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5110,query2);
        System.out.println(resp2.getData());
        List<Map<String, Object>> dataPrepResult = JsonToMapConveter.getObject(resp2.getData());
        System.out.println(dataPrepResult.get(0));
        // Only the first result row is used; an empty result throws instead of returning an empty
        // map.
        Set<String> set = dataPrepResult.get(0).keySet();
		// Both timestamp keys are normalised through UpdateMaxTimeStamp.getTime before getQuery
		// substitutes them, and only when the key is present; a null value is passed on to getTime
		// as null.
		if(set.contains("bdi_attrib_1726")) {
			dataPrepResult.get(0).put("bdi_attrib_1726", UpdateMaxTimeStamp.getTime(dataPrepResult.get(0).get("bdi_attrib_1726")==null?null:dataPrepResult.get(0).get("bdi_attrib_1726").toString()));
		}
		if(set.contains("bdi_attrib_1719")) {
			dataPrepResult.get(0).put("bdi_attrib_1719", UpdateMaxTimeStamp.getTime(dataPrepResult.get(0).get("bdi_attrib_1719")==null?null:dataPrepResult.get(0).get("bdi_attrib_1719").toString()));
		}
        return dataPrepResult.get(0);
	}


	   
    /**
     * Counts '\n' bytes in 8 KB chunks, so a last line without a newline is not counted. A missing
     * or unreadable file is logged, and the count reached so far is returned, which is 0 for a
     * missing file.
     */
    public static long getRowCount(String file) {

        long count = 0;

        try (FileInputStream f = new FileInputStream(file)) {
            byte[] bytes = new byte[8192];
            int n;
            while ((n = f.read(bytes)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (bytes[i] == '\n') {
                        count++;
                    }
                }
                
            }
        } catch (FileNotFoundException e) {
        	DbDataIngestion.fileLogger.error(e.getLocalizedMessage());
        } catch (IOException e) {
        	DbDataIngestion.fileLogger.error(e.getLocalizedMessage());
        }
        return count;
    }

	/**
	 * Load data from source db into a staging file, optionally uploading it to S3.
	 *
	 * @param jdbcLogger          the jdbc logger
	 * @param fileLogger          the file logger
	 * @param conn                the conn
	 * @param taskId              the task id
	 * @param attemptNo           the attempt no
	 * @param bdidbTableId        the bdidb table id
	 * @param query               the query
	 * @param destinationFolderPath the destination folder path
	 * @param isS3Bucket          the is s 3 bucket
	 * @param srcPlatformId       the src platform id
	 * @return the number of records
	 * @throws Exception if the operation fails.
	 */
	public int loadData(Logger jdbcLogger, Logger fileLogger, Connection conn, int taskId, int attemptNo,
			int bdidbTableId, String[] query, String destinationFolderPath, boolean isS3Bucket, int srcPlatformId)
			throws Exception {

		jdbcLogger.info(Integer.toString(taskId) + "," + Integer.toString(attemptNo) + "," + Integer.toString(7)
				+ ",Transferring data into file,,0,0,0");

		System.out.println("Checking the connection attributes"+conn.toString());
		StringBuilder sql = new StringBuilder();
		StringBuilder sql1 = new StringBuilder();
		// An Oracle source is recognised by the connection's toString containing "oracle".
		if(conn.toString().contains("oracle")) {
			String table_schema = dbName;
			System.out.println(table_schema);
			if (table_schema != null) {
				String schema = table_schema.toString();
				if (schema != "") {
					// The select must contain an uppercase "FROM "; otherwise splitstring has no
					// second element and this throws before the try block. For "SELECT `a` FROM
					// tbl" with dbName HR, the result is SELECT "a" FROM HR."tbl".
					String[] splitstring = query[0].split("FROM ");
					StringBuilder s = new StringBuilder(splitstring[1].replaceAll("^\\s+", ""));
					sql1.append(splitstring[0].replace("`", "\"")+ "FROM " + table_schema + ".\"" +s.toString()+ "\"");
				}
			}else {
				sql1.append(query[0]);
			}
			String s= sql1.toString();
			sql.append(s.replace("`", ""));
		}else {
		sql.append(query[0]);
		}
		
		// Both values are looked up for each table here and read later by dbIngest to decide
		// whether to store new maximum values.
		timeStamp=UpdateMaxTimeStamp.getTimestampColumn(bdidbTableId);
		pk=UpdateMaxTimeStamp.getpk(bdidbTableId);
		 if (query[1] != null && query[1].length() > 0 && conn.toString().contains("oracle")) {
			
			 sql.append(" where ");
			 // With a timestamp column, only the first '(' gets an opening quote after it and only
			 // the first ')' gets a closing quote before it, and all backticks are dropped, so
			 // to_char(`UPD_TS`) becomes to_char("UPD_TS").
			 if(timeStamp!=null ) {
				 // Quote the first parenthesised column name and drop backticks
				 StringBuilder sb = new StringBuilder();
					 int st=0;
					 int en=0;
				 for (int i=0;i< query[1].length();i++) {
					 
				        if (query[1].charAt(i) == '(' && st==0) {
				        	sb.append(query[1].charAt(i));
				        	sb.append("\"");
				        	st++;		        	
				    } 
				        else if(query[1].charAt(i) == ')' && en==0) {
				        	sb.append("\"");
				        	sb.append(query[1].charAt(i));
				        	en++;
				        }else if (query[1].charAt(i)=='`') {
				        	
							}else {
				        	sb.append(query[1].charAt(i));}
					 
				
				 }
				 sql.append(sb.toString());
			 }else {
			 // Without a timestamp column, backticks in an Oracle filter become double quotes.
			 sql.append(query[1].replace("`", "\""));
			 }
				
			}else if (query[1] != null && query[1].length() > 0) {
				sql.append(" where ");
				sql.append(query[1]);
			}
		System.out.println("This is it!");
		 // For SQL Server, backticks are removed from the whole statement.
		 if(platform_type.equalsIgnoreCase("SQL Server")) {
		String sql2=sql.toString().replace("`", "");
		 sql.setLength(0);
		 sql.append(sql2);
		 isSqlserver=true;
		 }
		System.out.println(sql);
		// The maximum value is taken from the raw select text in query[0], before the extraction
		// runs.
		if(timeStamp!=null) {
			UpdateMaxTimeStamp.getMaxTimeStamp(timeStamp,query[0],conn,isSqlserver);
		}
		if(pk!=null) {
			UpdateMaxTimeStamp.getMaxPK(pk, query[0], conn);
		}
		int recordsNumber = 0;
		rowCount = 0L;
		// Sets the static filename that dbIngest later uses to find the file.
		filename = "DI_" + bdidbTableId + "_" + taskId;
		fileLogger.info("destinationFolderPath"+destinationFolderPath);
		fileLogger.info(System.getProperty("user.dir"));

		File file = new File(destinationFolderPath+"/"+bdidbTableId+"/"+filename);
		fileLogger.info("file "+file);
		// Creates the table directory under destinationFolderPath if it is missing.
		file.getParentFile().mkdirs();
		System.out.println("conn "+conn.createStatement());

		try (PrintWriter writer = new PrintWriter(file,"UTF-8"); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql.toString())) {

			int columnsNumber;
			ResultSetMetaData rsmd = rs.getMetaData();
			columnsNumber = rsmd.getColumnCount();
			System.out.println("Inside the try catch block");
			while (rs.next()) {
				System.out.println("inside rs.next");
				// Columns 1 to n-1 are each written followed by the delimiter. A null is written
				// as an empty string for Oracle and SQL Server targets and as \N for others; a
				// non-null value is trimmed, and each run of CR/LF becomes a literal \n. For
				// example, (1, null, x) becomes 1|\N|x for other targets.
				for (int i = 1; i<columnsNumber; i++) {
					if (rs.getObject(i)==null) {
						if (DbDataIngestion.destdbType.equalsIgnoreCase("ORACLE")|| DbDataIngestion.destdbType.equalsIgnoreCase("SQL Server")) {
							writer.append("").append(DELIMITER);
						}
						else{
							writer.append("\\N").append(DELIMITER);
							}
					}	
					else {
						Object obj=rs.getObject(i);
						writer.append(obj!=null?obj.toString().trim().replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n"):"\\N").append(DELIMITER);
						}
					
				}
				// The last column is written without trimming and ends the line. For Oracle a null
				// becomes "|"; for SQL Server "||| " is appended to the value, or written alone
				// for a null.
				Object obj= rs.getObject(columnsNumber);
				if(DbDataIngestion.destdbType.equalsIgnoreCase("ORACLE")) {
				
				writer.append(obj!=null?obj.toString().replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n"):"|").println();
				
				}else if(DbDataIngestion.destdbType.equalsIgnoreCase("SQL Server")) {
					StringBuilder sb = null;
					
					if(obj!=null) {
						sb = new StringBuilder(obj.toString());
						sb.append("||| ");
					}
					writer.append(obj!=null?sb.toString().replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n"):"||| ").println();
					}
				else {
				writer.append(obj!=null?obj.toString().replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n"):"\\N").println();
				
				}
				// getRow gives the current row number, so after the loop recordsNumber is the last
				// row's number, or 0 when no rows were returned.
				recordsNumber = rs.getRow();
				rowCount++;
				
			}
			System.out.println("wrote inside the file");
			// The writer is flushed and closed before the line count so the whole file is on disk.
			writer.flush();
			writer.close();
			rs.close();
			stmt.close();
			
			
			// Each row ends with exactly one println, and newlines inside values were escaped, so
			// this count should equal rowCount.
			finalRowCount=getRowCount(destinationFolderPath+"/"+bdidbTableId+"/"+filename);
			long srFileSize =file.length();
			System.out.println(srFileSize+" finalRowCount "+finalRowCount);
			long s3FileSize=0;
			if (isS3Bucket) {
				String access_key="";
				String secret_key="";
				String region_id="";
				String platformcreds="";
				String bucket_nm="";
				String directory="";
			    OdppJanus odppJanus = new OdppJanus();
			    String query2 = ConstantParams.get_access_keys + srcPlatformId;
		        OdppJanusResponse resp2 = odppJanus.getMasterClientApiResponse(5110,query2);
		        System.out.println(resp2.getData());
		        List<Map<String, Object>> rs1 = JsonToMapConveter.getObject(resp2.getData());
			    // When the credential query returns no rows, the keys, region and bucket stay
			    // empty strings.
			    if(!rs1.isEmpty()) {
			    	platformcreds=Decrypt.getDeciphered(rs1.get(0).get("bdi_attrib_3000")!=null?rs1.get(0).get("bdi_attrib_3000").toString():null);
				
					if(platformcreds!=null) {
			        	JSONParser jparser=new JSONParser();
	
						Object credsObj = jparser.parse(platformcreds);
				    	
			            JSONObject jsonObj = (JSONObject) credsObj;
			            access_key = jsonObj.get("access_key").toString();
			            secret_key = jsonObj.get("secret_key").toString();
			            region_id = jsonObj.get("region").toString();
			            bucket_nm = jsonObj.get("bucket").toString();
			            directory = jsonObj.get("directory").toString();
		        	}
			      }
					
				  
					BasicAWSCredentials awsCreds = new BasicAWSCredentials(access_key,secret_key);
					AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region_id).build();
				    TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();
				    // The object key is dl/stage/recv/<table id>/<filename>.
				    Upload upload = tm.upload(bucket_nm,"dl/stage/recv/"+bdidbTableId+"/"+filename,file);
					try {
						// shutdownNow(false) stops the transfer manager but leaves s3Client open
						// for the metadata call below.
						upload.waitForCompletion();
					} finally {
						tm.shutdownNow(false);
					}
					
					// The local copy is removed once uploaded, which is why dbIngest skips its
					// existence check for S3.
					if(!file.delete()){
						fileLogger.error("Could not delete file");
					}
					// The uploaded object's content length is compared below with the local file
					// size.
					s3FileSize=s3Client.getObjectMetadata(bucket_nm, "dl/stage/recv/"+bdidbTableId+"/"+filename).getContentLength();
					
			}
			// Fails when the written row count differs from the file's line count, or when the S3
			// object size differs from the local size; for example, 100 rows against 100 lines and
			// 5000 bytes against 5000 bytes passes.
			if (rowCount.compareTo(finalRowCount) != 0 || (isS3Bucket && srFileSize != s3FileSize)) {
				throw new Exception("No. of records in source db ("+rowCount+", size "+file.length()+
						") does not match with staging file ("+finalRowCount+", size "+s3FileSize+")");
			}
			
			
			

		} catch (SQLException se) {
			System.out.println(se.getMessage());
			jdbcLogger.info(Integer.toString(taskId) + "," + Integer.toString(attemptNo) + "," + Integer.toString(7)
					+ ",Transferring data into file,DB Extraction Query Transfer error,0,53540,1");
			stackTrace = new StringWriter();
			se.printStackTrace();
			se.printStackTrace(new PrintWriter(stackTrace));

			fileLogger.error(
					se.getMessage() + "\nSQL query:" + sql.toString() + "\n" + stackTrace.toString() + "\n");
			throw new SQLException(
					"Transferring data into file: Source DB query issue when transferring data into file.");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			jdbcLogger.info(Integer.toString(taskId) + "," + Integer.toString(attemptNo) + "," + Integer.toString(7)
					+ ",Transferring data into file,Data File Transfer error,0,53520,1");
			stackTrace = new StringWriter();
			ioe.printStackTrace(new PrintWriter(stackTrace));
			ioe.printStackTrace();
			fileLogger.error(ioe.getMessage() + "\n" + stackTrace.toString() + "\n");

			throw new IOException("Transferring data into file: Failed to transfer data into file.");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			jdbcLogger.info(Integer.toString(taskId) + "," + Integer.toString(attemptNo) + "," + Integer.toString(7)
					+ ",Transferring data into file,Data File Transfer error,0,53520,1");
			stackTrace = new StringWriter();
			ex.printStackTrace();
			ex.printStackTrace(new PrintWriter(stackTrace));
			fileLogger.error(ex.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new Exception(ex.getMessage());
		} finally {
			// The source connection is closed whether the load succeeds or fails.
			conn.close();
		}
		// Reached only when the file was written and verified; the progress record marks this step
		// as successful.
		fileLogger.info("recordsno"+recordsNumber);
		jdbcLogger.info(Integer.toString(taskId) + "," + Integer.toString(attemptNo) + "," + Integer.toString(7)
				+ ",Transferring data into file,,1,0,0");
		return recordsNumber;
	}


	


}
