package mellevex.http;

import java.util.Properties;

public class IMRemoteHttpCommand {

    public IMRemoteHttpCommand(String protocol, String host, int port, String file) {
    }

    public void setTimeout(long timeout) {
    }

    public void call(byte[] body, String contentType, Properties headers) {
    }
}
