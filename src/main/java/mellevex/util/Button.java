package mellevex.util;

import mellevex.imsession.IMSession;

public class Button {

    public static String getJsButton(IMSession session, String label, String script) {
        return "";
    }
}
