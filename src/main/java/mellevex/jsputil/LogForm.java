/*
 * Prints a whole HTML sign-on page: a status line in red, a user field prefilled with the
 * session's previous user id, and a password field, posted as reg_user and reg_password to the
 * destination.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class LogForm {

    /** Writes the sign-on form with the status text; it posts back to the destination. */
    public static void writeLogForm(IMSession session, String status, String destination) throws IOException {
        JspWriter out = session.out;
        out.println("<HTML><HEAD><TITLE>" + IMEnv.getEnv("PRODUCT_NAME") + " sign on</TITLE></HEAD>");
        out.println("<BODY BGCOLOR=\"#ffffff\"><BR><BR><CENTER>");
        // Double quotes in the destination become &quot; so that it stays inside the quoted action
        // attribute.
        out.println("<FORM method=\"POST\" action=\"" + Helper.replace(destination, "\"", "&quot;") + "\">");
        out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"60%\">");
        out.println("<TR><TD bgcolor=#cccccc nowrap height=18 valign=middle><FONT size=2 color=black> Sign on</TD></TR>");
        out.println("<TR><TD bgcolor=white align=center><BR><FONT COLOR=#FF0000>" + status + "</FONT><BR><BR>");
        // Without a previous user id the field starts empty rather than showing the text null.
        out.println("User: <INPUT TYPE=TEXT NAME=\"reg_user\" value=\"" + (session.prevUserID == null ? "" : session.prevUserID) + "\">");
        out.println("Password: <INPUT TYPE=PASSWORD NAME=\"reg_password\"><BR><BR></TD></TR>");
        out.println("<TR><TD align=right bgcolor=#cccccc><INPUT TYPE=SUBMIT VALUE=\"Sign on\"></TD></TR>");
        out.println("</TABLE></FORM></CENTER></BODY></HTML>");
    }
}
