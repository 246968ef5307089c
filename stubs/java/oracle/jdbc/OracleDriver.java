// Stand-in for Oracle's JDBC driver (no Oracle server can run here): jdbc:oracle:thin:@//host:port/dbname opens the
// H2 file <stubs.h2.dir>/oracle/dbname in H2's Oracle mode; the connection's text keeps "oracle" through that path.
package oracle.jdbc;

import stubs.H2StandInDriver;

public class OracleDriver extends H2StandInDriver {

	static {
		register(new OracleDriver());
	}

	public OracleDriver() {
		super("jdbc:oracle:", "oracle", "Oracle");
	}

	@Override
	protected String database(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
