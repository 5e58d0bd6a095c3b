package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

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
     * the body, null on failure. The last parameter is not used (callers pass null).
     */
    public static String getURL(String protocol, String host, int port, String file, String query, Properties header, Object unused) {
        if (query != null && header.getProperty("Content-Type") == null) {
            header.setProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        try {
            return call(protocol, host, port, file, query == null ? null : query.getBytes("UTF-8"), header);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As getURL, but POSTs body (a multipart body; header holds its Content-Type). */
    public static String getMultipartURL(String protocol, String host, int port, String file, byte[] body, Properties header, Object unused) {
        return call(protocol, host, port, file, body, header);
    }

    /**
     * The connection leaves from this device's own address (SERVERIP), by which the called device
     * finds the caller in its target table. A status other than 2xx is a failure.
     */
    private static String call(String protocol, String host, int port, String file, byte[] body, Properties header) {
        try {
            InetAddress local = IMEnv.getEnv("SERVERIP") == null ? null : InetAddress.getByName(IMEnv.getEnv("SERVERIP"));
            Socket socket = "https".equals(protocol)
                ? SSLSocketFactory.getDefault().createSocket(host, port, local, 0)
                : new Socket(host, port, local, 0);
            StringBuilder request = new StringBuilder((body == null ? "GET " : "POST ") + file + " HTTP/1.0\r\n");
            request.append("Host: ").append(host).append(":").append(port).append("\r\n");
            for (Iterator it = header.stringPropertyNames().iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                request.append(name).append(": ").append(header.getProperty(name)).append("\r\n");
            }
            if (body != null) {
                request.append("Content-Length: ").append(body.length).append("\r\n");
            }
            OutputStream os = socket.getOutputStream();
            os.write(request.append("\r\n").toString().getBytes("UTF-8"));
            if (body != null) {
                os.write(body);
            }
            os.flush();
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            socket.close();
            String response = new String(result.toByteArray(), "UTF-8");
            int headerEnd = response.indexOf("\r\n\r\n");
            String[] lines = response.substring(0, headerEnd).split("\r\n");
            if (!lines[0].split(" ")[1].startsWith("2")) {
                IMEnv.debugLog("Dotcom: " + protocol + "://" + host + ":" + port + file + " answered " + lines[0]);
                return null;
            }
            header.clear();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                header.setProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            return response.substring(headerEnd + 4);
        } catch (Exception e) {
            IMEnv.debugLog("Dotcom: " + protocol + "://" + host + ":" + port + file + " failed: " + e);
            return null;
        }
    }
}
