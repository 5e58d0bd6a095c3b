package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class MultipartRequest {

    public MultipartRequest() {
    }

    public MultipartRequest(IMSession session, String tmpDir) throws IOException {
    }

    public String getContentType() {
        return null;
    }

    public void addParam(String name, String value, int type) {
    }

    public byte[] getMultipartBody() {
        return null;
    }
}
