package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** HTTP calls from this device to the other devices of the installation. */
public class Dotcom {

    /** The HOST of the parent device's row (TYPE 'P') in the given target table, null without one. */
    public static String getParentHost(String targetTable) throws SQLException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from " + targetTable + " where TYPE=?");
        stmt.setString(1, "P");
        ResultSet rs = stmt.executeQuery();
        String host = rs.next() ? rs.getString("HOST") : null;
        rs.close();
        stmt.close();
        return host;
    }

    /**
     * Fetches the page at path on host for the session: https on HTTPS_PORT when bSecure, else
     * http on HTTP_PORT, passing the cookies of the session's request along when bPassCookies.
     * Returns the body, "" on failure.
     */
    public static String proxyURL(IMSession session, String host, String path, boolean bSecure, boolean bPassCookies) {
        Properties header = new Properties();
        if (bPassCookies && session.request.getHeader("Cookie") != null) {
            header.setProperty("Cookie", session.request.getHeader("Cookie"));
        }
        String port = IMEnv.getEnv(bSecure ? "HTTPS_PORT" : "HTTP_PORT");
        String body = getURL(bSecure ? "https" : "http", host, Integer.parseInt(port), path, null, header, null);
        return body == null ? "" : body;
    }

    /**
     * Requests protocol://host:port/file: a GET when query is null, else a form POST of query. The
     * entries of header go out as request headers and are replaced by the response headers. Returns
     * the body, null on failure. A null proxy means a direct connection.
     */
    public static String getURL(String protocol, String host, int port, String file, String query, Properties header, Proxy proxy) {
        if (query != null && header.getProperty("Content-Type") == null) {
            header.setProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        return call(protocol, host, port, file, query == null ? null : query.getBytes(StandardCharsets.UTF_8), header, proxy);
    }

    /** As getURL, but POSTs body (a multipart body; header holds its Content-Type). */
    public static String getMultipartURL(String protocol, String host, int port, String file, byte[] body, Properties header, Proxy proxy) {
        return call(protocol, host, port, file, body, header, proxy);
    }

    private static String call(String protocol, String host, int port, String file, byte[] body, Properties header, Proxy proxy) {
        try {
            URL url = new URL(protocol, host, port, file);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
            for (Iterator it = header.stringPropertyNames().iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                conn.setRequestProperty(name, header.getProperty(name));
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            is.close();
            header.clear();
            for (Iterator it = conn.getHeaderFields().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry field = (Map.Entry) it.next();
                if (field.getKey() != null) {
                    header.setProperty((String) field.getKey(), (String) ((List) field.getValue()).get(0));
                }
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            IMEnv.debugLog("Dotcom: " + protocol + "://" + host + ":" + port + file + " failed: " + e);
            return null;
        }
    }
}
