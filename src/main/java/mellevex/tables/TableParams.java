package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;

public class TableParams {

    public TableParams(IMRequest request) {
    }

    public void setDefaults(String defaults, IMSession session) {
    }
}
