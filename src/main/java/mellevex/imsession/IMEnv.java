package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** The installation's environment: settings from the process environment, .rec files, the database. */
public class IMEnv {

    public static final String ARCHIVE_CONF = getEnv("CONF") + "/archive.rec";
    public static final String SECURITY_REC = getEnv("CONF") + "/security.rec";

    private static Connection db = null;

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /** One shared connection, opened on first use and reopened when closed. */
    public static synchronized Connection getDB() throws SQLException {
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        }
        return db;
    }

    public static Properties getConfigProperties(String file) {
        IMProperties props = new IMProperties();
        props.recRead(file);
        return props;
    }

    public static String getConfigProperty(String file, String key) {
        return getConfigProperties(file).getProperty(key);
    }

    public static String getConfigProperty(String file, String key, String defaultValue) {
        return getConfigProperties(file).getProperty(key, defaultValue);
    }

    /** The device tree of this installation (CONF/dotcom.rec); null when the file is missing. */
    public static DotcomConfig getDotcomConfig() {
        return DotcomConfig.load(getEnv("CONF") + "/dotcom.rec");
    }

    public static void debugLog(String message) {
        System.err.println(message);
    }
}
