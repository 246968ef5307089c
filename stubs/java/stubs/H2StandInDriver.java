// Base of the stand-in JDBC drivers for the servers that cannot run here (SQL Server, Oracle): each hands its URL
// on to an H2 database file, <stubs.h2.dir>/<folder>/<database>, opened in H2's matching compatibility mode.
package stubs;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public abstract class H2StandInDriver extends org.h2.Driver {

	private final String prefix;
	private final String folder;
	private final String mode;

	protected H2StandInDriver(String prefix, String folder, String mode) {
		this.prefix = prefix;
		this.folder = folder;
		this.mode = mode;
	}

	protected static void register(H2StandInDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The database's name in a URL of this driver. */
	protected abstract String database(String url);

	/** Readies a new connection; nothing by default. */
	protected void prepare(Connection conn) throws SQLException {
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		File file = new File(new File(System.getProperty("stubs.h2.dir", "h2"), folder), database(url));
		Connection conn = super.connect("jdbc:h2:" + file.getAbsolutePath() + ";MODE=" + mode, info);
		prepare(conn);
		return conn;
	}
}
