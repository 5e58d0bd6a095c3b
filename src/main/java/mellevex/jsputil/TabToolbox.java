package mellevex.jsputil;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;

import java.io.IOException;

public class TabToolbox {

    /** The tab bar of the page: the given page as the current tab, in the given colour. */
    public static void makeTabs(IMSession session, TabBean tabs, String page, String color) throws IOException {
        session.out.println("<TABLE><TR><TD BGCOLOR=\"" + color + "\"><A HREF=\"/" + page + "\">" + page
                            + "</A></TD></TR></TABLE>");
    }
}
