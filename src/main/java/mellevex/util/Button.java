package mellevex.util;

import mellevex.imsession.IMSession;

public class Button {

    /** The label as a button to put into a link (the link does the work). */
    public static String getJsButton(IMSession session, String label, String script) {
        return "<B>[" + label + "]</B>";
    }
}
