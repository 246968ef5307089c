// Stand-in for the platform's Janus API client (com.edm.internal, not served): runs the query on the metadata
// database that the system property janus.db.url names (a JDBC URL with user and password) and answers the rows
// as a JSON array of objects, column label to value, date-times as "EEE, dd MMM yyyy HH:mm:ss 'GMT'".
package com.edm.internal;

import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OdppJanus {

	private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	public OdppJanusResponse getMasterClientApiResponse(int serviceId, String query) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.put(rsmd.getColumnLabel(i), value instanceof LocalDateTime ? GMT.format((LocalDateTime) value) : value);
				}
				rows.add(row);
			}
			return new OdppJanusResponse(new ObjectMapper().writeValueAsString(rows));
		} catch (Exception e) {
			throw new IllegalStateException("Janus query failed: " + e.getMessage(), e);
		}
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("janus.db.url"));
	}
}
