// Stand-in for the platform library's source-database connector (com.edm.internal, not served): opens a JDBC
// connection from the database id's enciphered connection JSON in bdi_tbl_1020.
package com.edm.internal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import main.theseus_5110.ConstantParams;

import org.json.JSONObject;

public class PlatformDBUtil {

	public static Connection dbConnection(int taskId, int attemptNo, int step, int dbId, int serviceId) throws Exception {
		String data = new OdppJanus().getMasterClientApiResponse(serviceId, ConstantParams.getSrcDBConn + dbId).getData();
		List<Map<String, Object>> rows = JsonToMapConveter.getObject(data);
		JSONObject db = new JSONObject(Decrypt.getDeciphered(rows.get(0).get("bdi_attrib_224").toString()));
		String address = db.get("host") + ":" + db.get("port") + "/" + db.getString("dbname");
		String url = db.getString("db_type").equalsIgnoreCase("ORACLE") ? "jdbc:oracle:thin:@//" + address
				: "jdbc:mysql://" + address;
		return DriverManager.getConnection(url, db.getString("login"), db.getString("pwd"));
	}
}
