// Stand-in for the platform library's JSON and task helpers (com.edm.internal, not served): parses Janus answers
// and runs the task's status update and the incremental-state updates on the metadata database of OdppJanus.
package com.edm.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import main.theseus_5110.ConstantParams;

import org.slf4j.Logger;

public class JsonToMapConveter {

	public static List<Map<String, Object>> getObject(String json) throws JsonProcessingException {
		return new ObjectMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {
		});
	}

	public static void updateTaskDetails(Logger logger, String status, int taskId, String serviceType, String message,
			int serviceId) throws SQLException {
		executeUpdate(ConstantParams.getQueryForUpdateTask(taskId, "Success".equalsIgnoreCase(status), message));
		logger.info(serviceType + " task " + taskId + " marked " + status);
	}

	/** Fills each ? of sql, in order, with the text of its parameter (some stand inside quotes) and runs it. */
	public static int execUpdateSQL(Logger jdbcLogger, Logger fileLogger, int taskId, int attemptNo, int step,
			String stepName, String sql, LinkedHashMap<Integer, Object> params, int serviceId) throws SQLException {
		for (Object param : params.values()) {
			sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(String.valueOf(param)));
		}
		return executeUpdate(sql);
	}

	private static int executeUpdate(String sql) throws SQLException {
		try (Connection conn = OdppJanus.connect(); Statement stmt = conn.createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}
}
