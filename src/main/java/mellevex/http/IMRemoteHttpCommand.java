package mellevex.http;

import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request to another device. The connection leaves from this server's address (SERVERIP),
 * as the called page finds the calling device by the request's remote address.
 */
public class IMRemoteHttpCommand {
    private String m_protocol;
    private String m_host;
    private int m_port;
    private String m_file;
    private int m_timeout = 0;

    public IMRemoteHttpCommand(String protocol, String host, int port, String file) {
        m_protocol = protocol;
        m_host = host;
        // -1 stands for the protocol's default port
        m_port = (port != -1 ? port : ("https".equals(protocol) ? 443 : 80));
        m_file = file;
    }

    /** @param timeout milliseconds for connecting and for each read; 0 waits without limit */
    public void setTimeout(long timeout) {
        m_timeout = (int) timeout;
    }

    /**
     * Sends the request (GET without a body, POST with one) and puts the status line's code and
     * message into headers as HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE; the body is not read.
     */
    public void call(byte[] body, String contentType, Properties headers) throws IOException {
        SocketFactory factory = ("https".equals(m_protocol) ? SSLSocketFactory.getDefault()
                                 : SocketFactory.getDefault());
        Socket socket = factory.createSocket();
        try {
            String self = IMEnv.getEnv("SERVERIP");
            if (self != null) {
                socket.bind(new InetSocketAddress(self, 0));
            }
            socket.connect(new InetSocketAddress(m_host, m_port), m_timeout);
            socket.setSoTimeout(m_timeout);
            StringBuffer request = new StringBuffer();
            request.append((body == null ? "GET " : "POST ")+m_file+" HTTP/1.0\r\n");
            request.append("Host: "+m_host+"\r\n");
            if (body != null) {
                if (contentType != null) {
                    request.append("Content-Type: "+contentType+"\r\n");
                }
                request.append("Content-Length: "+body.length+"\r\n");
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes("ISO-8859-1"));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            // status line, e.g. "HTTP/1.1 500 Could not determine route toward X"
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                                                     "ISO-8859-1")).readLine();
            // no status line (connection closed at once) leaves both unset
            if (status != null) {
                String[] parts = status.split(" ", 3);
                headers.setProperty("HTTP_RESPONSE_CODE", (parts.length > 1 ? parts[1] : ""));
                headers.setProperty("HTTP_RESPONSE_MESSAGE", (parts.length > 2 ? parts[2] : ""));
            }
        } finally {
            socket.close();
        }
    }
}
