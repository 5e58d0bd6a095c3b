package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMSession;

public class IMRequest {

    public String context = null;

    public IMRequest(IMSession session, boolean checkContext) {
    }

    public void checkContext() throws IMContextException {
    }

    public String getContextFileName(String context) {
        return null;
    }

    public String getVal(String name) {
        return null;
    }

    public void delProperty(String name) {
    }

    public String backupContext() {
        return null;
    }

    public void passAsFile(String name) {
    }
}
