package mellevex.jsputil;

import mellevex.imsession.IMSession;

public class LogForm {

    public static void writeLogForm(IMSession session, String status, String destination) {
    }
}
