/*
 * Entry point of the ingestion job. It reads the task id, attempt number and log level from the
 * arguments and fetches the task's JSON input through OdppJanus. It parses the table, source and
 * destination settings from that input, resolves the destination database type, and hands
 * everything to IngestionServiceImplementation.dbIngest. Progress goes to jdbcLogger as
 * comma-separated rows of task, attempt, step, message, error text and three numbers. Errors
 * inside the try mark the task failed through updateTaskDetails and are logged, not rethrown.
 * Errors before the try propagate out of main.
 */
package main.theseus_5110;

import com.edm.internal.JsonToMapConveter;
import com.edm.internal.OdppJanus;
import com.edm.internal.model.OdppJanusResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.theseus_5110.ingestion.service.IngestionServiceImplementation;
import main.theseus_5110.ingestion.service.UpdateMaxTimeStamp;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDataIngestion {

	public static final Logger fileLogger = LoggerFactory.getLogger("timeBased");
	public static final Logger jdbcLogger = LoggerFactory.getLogger("DbDataIngestion");
	static String service_id = "5110";
	/**
	 * Set from the arguments, then read by every log row and by both failure handlers.
	 */
	static int task_id = 0;
	static int attemptNo = 0;
	static StringWriter stackTrace = null;
	static int bdidbTableId = -1;
	/**
	 * Set by getDbName before dbIngest runs.
	 */
	public static String destdbType = null;
	/**
	 * Becomes Transformation when the input JSON has a process_id key with any value, and is
	 * passed to updateTaskDetails on failure.
	 */
	public static String serviceType = "Ingestion";

	public static void main(String[] args) throws Exception {
		fileLogger.info(System.getProperty("user.dir"));

		/* Check that there are exactly 3 arguments */
		if (args.length != 3) {
			throw new Exception(service_id + " Check arguments for this ingestion program.");
		}

		task_id = Integer.parseInt(args[0]);
		attemptNo = Integer.parseInt(args[1]);
		String logLevel = args[2];

		IngestionServiceImplementation ingestionServiceImplementation = new IngestionServiceImplementation();

		String inputs = null;
		System.out.println(task_id);

		OdppJanus odppJanus = new OdppJanus();

		// get inputs for odpp janus
		String query1 = "select bdi_attrib_562,bdi_attrib_574,bdi_attrib_56 from bdi_tbl_34 where bdi_attrib_560 = "
				+ task_id;

		OdppJanusResponse resp = odppJanus.getMasterClientApiResponse(Integer.parseInt(service_id), query1);
		System.out.println(resp.getData());

		// Only bdi_attrib_562 is read from this result and parsed as the task's JSON input.
		List<Map<String, Object>> result = JsonToMapConveter.getObject(resp.getData());

		// Takes the first row. If the task has no row, this throws outside the try, so no failure
		// status is recorded.
		inputs = result.get(0).get("bdi_attrib_562").toString();
		fileLogger.info(inputs);
		JSONObject obj = new JSONObject(inputs);
		int srcPlatformId=-1;
		long srcDbId=-1;
		String destinationFolderPath=null;
		try {
			// The step 1 row opens the run. The step 2 row is logged again with its first trailing
			// number set to 1 once parsing succeeds. Failure rows put 53530 and 1 in the last two
			// positions.
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(1)
					+ "," + service_id + "-Thesues," + "" + "," + 0 + "," + 0 + "," + 0);
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(2)
					+ "," + "Parsing input parameters." + "," + "" + "," + 0 + "," + 0 + "," + 0);
			Set<String> keySet = obj.keySet();
			if (keySet.contains("process_id")) {
				serviceType = "Transformation";
			}

			// A missing key or a value of the wrong type throws JSONException, which the first
			// catch treats as an input error.
			bdidbTableId = obj.getInt("bdi_attrib_1100");
			srcPlatformId = obj.getInt("bdi_attrib_800");
			srcDbId = obj.getLong("bdi_attrib_223");
			destinationFolderPath = obj.getString("dst_folder_path");
			System.out.println(bdidbTableId + " " + srcPlatformId + " " + srcDbId + " " + destinationFolderPath);
			boolean isS3Bucket = destinationFolderPath.toLowerCase().contains("s3://");
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(2)
					+ "," + "Parsing input parameters." + "," + "" + "," + 1 + "," + 0 + "," + 0);

			// Must run before dbIngest so that destdbType is already set when ingestion starts.
			destdbType = UpdateMaxTimeStamp.getDbName(task_id,bdidbTableId);
			ingestionServiceImplementation.dbIngest(jdbcLogger, fileLogger, service_id, task_id, attemptNo, bdidbTableId,
					srcPlatformId, destinationFolderPath,isS3Bucket,srcDbId);
		} catch (JSONException je) {
			System.out.println(je.getMessage());

			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(2)
					+ "," + "Parsing input parameters." + "," + "Input error" + "," + 0 + "," + 0 + "," + 1);

			JsonToMapConveter.updateTaskDetails(fileLogger, "fail", task_id, serviceType, je.getMessage(),
					Integer.parseInt(service_id));

			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(1)
					+ "," + service_id + "-Thesues," + je.getMessage() + "," + 0 + "," + 53530 + "," + 1);

			stackTrace = new StringWriter();
			je.printStackTrace(new PrintWriter(stackTrace));
			fileLogger.error(je.getMessage() + "\n" + stackTrace.toString() + "\n");
		} catch (Exception e) {
			System.out.println(e.getMessage());

			JsonToMapConveter.updateTaskDetails(fileLogger, "fail", task_id, serviceType, e.getMessage(),
					Integer.parseInt(service_id));

			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attemptNo) + "," + Integer.toString(1)
					+ "," + service_id + "-Thesues," + e.getMessage() + "," + 0 + "," + 53530 + "," + 1);

			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileLogger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		}

	}

}
