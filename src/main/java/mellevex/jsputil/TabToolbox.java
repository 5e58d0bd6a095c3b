package mellevex.jsputil;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;

public class TabToolbox {

    public static void makeTabs(IMSession session, TabBean tabs, String a, String b) {
    }
}
