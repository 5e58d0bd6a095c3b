package mellevex.dotcom;

import mellevex.imsession.IMSession;

import java.util.Properties;

public class Dotcom {

    public static String getParentHost(String targetTable) {
        return null;
    }

    public static String proxyURL(IMSession session, String host, String path, boolean a, boolean b) {
        return "";
    }

    public static String getURL(String protocol, String host, int port, String file, String query, Properties header, Object x) {
        return null;
    }

    public static String getMultipartURL(String protocol, String host, int port, String file, byte[] body, Properties header, Object x) {
        return null;
    }
}
