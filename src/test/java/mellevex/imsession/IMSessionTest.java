/*
 * Tests IMSession's sign-on decision against the real session and access tables. Each IMSession is
 * built on dynamic-proxy servlet objects: the request answers from this test's parameter, header
 * and cookie fields and a given remote address. The response records each header and cookie set
 * into sent. The sign-on page is written through a PageWriter into a StringWriter so tests can
 * search its HTML. One test also runs an HTTP server as parent device and loads IMSession afresh
 * in its own class loader, so a changed self.rec takes effect.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import com.sun.net.httpserver.HttpServer;

import mellevex.jsputil.PageWriter;
import mellevex.util.Helper;

import org.junit.Before;
import org.junit.Test;

public class IMSessionTest {

    private static final String USER = "imsessiontest";
    private static final String IP = "127.0.7.20";

    private Map<String, String> params = new HashMap<>();
    /**
     * Headers are stored under their own names and cookies under "cookie " plus the cookie name,
     * so both fit in one map.
     */
    private Map<String, String> sent = new HashMap<>(); // response headers and cookies
    private Map<String, String> headers = new HashMap<>();
    /**
     * When set, this cookie is sent instead of the sessionid cookie.
     */
    private String viewerClient; // the viewerclient cookie
    private StringWriter page;

    @Before
    public void clean() throws Exception {
        // AND binds tighter than OR, so this deletes every session of the test user plus sessions
        // with an empty user from the test address.
        sql("DELETE FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE USERID=? OR USERID='' AND IPADDR=?", USER, IP);
        sql("REPLACE INTO " + IMEnv.getEnv("ACCESSTBL") + " SET ID=?, RIGHTS='A', AGROUP='admin'", USER);
    }

    @Test
    public void regOKShowsTheSignOnFormOrGoesOnWithTheUser() throws Exception {
        // Without a session cookie, regOK returns false, writes the sign-on form and sets
        // IMAuthentication to "nosession".
        assertFalse(session(IP, null).regOK());
        assertTrue(page.toString().indexOf("Please sign on") != -1);
        assertEquals("nosession", sent.get("IMAuthentication"));

        IMSession session = session(IP, IMSession.singleSignon(USER, IP));
        assertTrue(session.regOK());
        assertEquals(USER, session.regID);
        assertEquals("A", session.regRights);
        // A valid session fills in user and rights and writes nothing to the page.
        assertEquals(0, page.getBuffer().length());
    }

    @Test
    public void idleSessionTimesOut() throws Exception {
        // optTimeout is in minutes and defaults to "60". It is converted to milliseconds, so a 60
        // minute timeout gives 3600000 ms.
        long timeout = Long.parseLong(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60")) * 60000;
        String sid = IMSession.singleSignon(USER, IP);
        // One minute inside the timeout the session is still valid. One minute past it, regOK
        // fails, marks the row "T" and reports the timeout in whole minutes.
        lastSeen(sid, System.currentTimeMillis() - timeout + 60000);
        assertTrue(session(IP, sid).regOK());

        lastSeen(sid, System.currentTimeMillis() - timeout - 60000);
        assertFalse(session(IP, sid).regOK());
        assertEquals("T", signStat(sid));
        assertEquals("timeout", sent.get("IMAuthentication"));
        assertTrue(page.toString().indexOf("Password expired after " + timeout / 60000 + " min") != -1);
        // and stays timed out
        assertFalse(session(IP, sid).regOK());
    }

    @Test
    public void parentSignOnMakesALocalSessionAndEndsTheUsersOthersUnlessMultipleUsersAreAllowed() throws Exception {
        HttpServer parent = HttpServer.create(new InetSocketAddress("127.0.11.2", 80), 0);
        parent.createContext("/dotcom/getuserid.jsp", exchange -> {
            // The parent answers an empty USERID for parent session X2 and the test user for every
            // other query.
            byte[] answer = ("USERID=" + ("cSessionid=X2".equals(exchange.getRequestURI().getQuery()) ? "" : USER)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        parent.start();
        sql("REPLACE INTO " + IMEnv.getEnv("TARGETTBL") + " SET ID='IMSESSIONTEST', HOST='127.0.11.2', PROTOCOL='H', TYPE='P', AE=''");
        String selfRec = IMEnv.getEnv("CONF") + "/self.rec", saved = Helper.readTextFile(selfRec);
        try {
            String first = IMSession.singleSignon(USER, "127.0.7.21");
            params.put("ParentSession", "X2");
            assertFalse(session(IP, null).regOK());
            // An empty user from the parent refuses the sign-on and creates no local row for X2.
            assertNull(signStat("PX2"));

            params.put("ParentSession", "X1");
            IMSession session = session(IP, null);
            assertTrue(session.regOK());
            assertEquals(USER, session.regID);
            assertTrue(session.isParentSession);
            // The local session ID is "P" followed by the parent's session ID. The user's earlier
            // session from another address is set to "N".
            assertEquals("PX1", sent.get("cookie sessionid"));
            assertEquals("Y", signStat("PX1"));
            assertEquals("N", signStat(first));

            // AllowMultipleUser is read from $CONF/self.rec when IMSession is loaded: load it afresh
            Helper.writeTextFile(selfRec, "AllowMultipleUser=\"true\"\n");
            // mellevex classes not yet loaded by this loader are defined afresh from
            // target/classes, so IMSession's static setup reads the new self.rec. findLoadedClass
            // stops a class from being defined twice. Other names, such as the servlet interfaces,
            // go to the parent, so the proxies still fit this class's constructor.
            Class<?> type = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null || !name.startsWith("mellevex.") ? super.loadClass(name, resolve) : findClass(name);
                }
            }.loadClass(IMSession.class.getName());
            params.put("ParentSession", "X3");
            // The fresh class is a different type from IMSession.class, so regOK is called through
            // reflection.
            type.getMethod("regOK").invoke(session(type, "127.0.7.21", null));
            assertEquals("Y", signStat("PX1"));
            assertEquals("Y", signStat("PX3"));
            // the user's earlier session from the same address is dropped
            assertNull(signStat(first));
        } finally {
            Helper.writeTextFile(selfRec, saved);
            sql("DELETE FROM " + IMEnv.getEnv("TARGETTBL") + " WHERE ID='IMSESSIONTEST'");
            parent.stop(0);
        }
    }

    @Test
    public void signOnFormEscapesTheRequestInItsComment() throws Exception {
        params.put("cQueue", "a<b>c");
        assertFalse(session(IP, null).regOK());
        // The request appears in the form's comment with its angle brackets written as entities,
        // and the raw text does not appear anywhere.
        assertTrue(page.toString().indexOf("cQueue=a&lt;b&gt;c") != -1);
        assertEquals(-1, page.toString().indexOf("a<b"));
    }

    @Test
    public void imageServerSessionOnlyFromTheServerItselfNotByForwardedFor() throws Exception {
        sql("REPLACE INTO " + IMEnv.getEnv("SESSIONTBL") + " SET SID='IMSESSIONTEST-S', USERID=?, SIGNSTAT='S'", USER);
        // A session of this kind is accepted from the local address 127.0.0.1. The same session
        // from another address is refused with "hacking", even when x-forwarded-for claims
        // 127.0.0.1.
        assertTrue(session("127.0.0.1", "IMSESSIONTEST-S").regOK());
        headers.put("x-forwarded-for", "127.0.0.1");
        assertFalse(session(IP, "IMSESSIONTEST-S").regOK());
        assertEquals("hacking", sent.get("IMAuthentication"));
    }

    @Test
    public void preFetchReactivatesOnlyTheCallersOwnSession() throws Exception {
        IMSession.singleSignon(USER, "127.0.7.22"); // the last user of another station
        params.put("cPreFetch", "true");
        viewerClient = "127.0.7.22";
        // A prefetch naming another station in the viewerclient cookie succeeds and issues a new
        // session. That session carries no user, so the other station's user is not taken over.
        assertTrue(session(IP, null).regOK());
        String prefetched = sent.get("cookie sessionid");
        viewerClient = null;
        params.clear();
        IMSession session = session(IP, prefetched);
        assertTrue(session.regOK());
        assertNull(session.regID);

        // the caller's own session, timed out: its user goes on prefetching
        String sid = IMSession.singleSignon(USER, IP);
        // Setting LASTSEEN to time 0 puts the caller's own session far past any timeout. A
        // prefetch with it still yields a new session for the same user.
        lastSeen(sid, 0);
        params.put("cPreFetch", "true");
        assertTrue(session(IP, sid).regOK());
        prefetched = sent.get("cookie sessionid");
        params.clear();
        session = session(IP, prefetched);
        assertTrue(session.regOK());
        assertEquals(USER, session.regID);
    }

    private IMSession session(String remoteAddr, String sid) throws Exception {
        return (IMSession) session(IMSession.class, remoteAddr, sid);
    }

    private Object session(Class<?> type, String remoteAddr, String sid) throws Exception {
        sent.clear();
        page = new StringWriter();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // Methods not listed return null. getParameterValues wraps the single value.
                    // getCookies gives the viewerclient cookie first, and returns null when there
                    // is neither it nor a session ID.
                    switch (method.getName()) {
                        case "getParameter": return params.get(args[0]);
                        case "getParameterValues": return new String[] {params.get(args[0])};
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getCookies": return viewerClient != null ? new Cookie[] {new Cookie("viewerclient", viewerClient)}
                                : sid == null ? null : new Cookie[] {new Cookie("sessionid", sid)};
                        case "getHeader": return headers.get(args[0]);
                        case "getRemoteAddr": return remoteAddr;
                        case "getServerPort": return 80;
                        case "getServerName": return "127.0.7.1";
                        case "getRequestURI": return "/imadmin/taskd.jsp";
                        default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    // Only setHeader and addCookie are recorded. Every other response method does
                    // nothing and returns null.
                    if (method.getName().equals("setHeader"))
                        sent.put((String) args[0], (String) args[1]);
                    else if (method.getName().equals("addCookie"))
                        sent.put("cookie " + ((Cookie) args[0]).getName(), ((Cookie) args[0]).getValue());
                    return null;
                });
        // The constructor is looked up on the given class, so this works for IMSession and for its
        // reloaded copy alike.
        return type.getConstructor(HttpServletRequest.class, HttpServletResponse.class, JspWriter.class).newInstance(request, response, new PageWriter(page));
    }

    private static void sql(String statement, String... values) throws Exception {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(statement);
        // Values are bound in order to the placeholders, starting at index 1.
        for (int i = 0; i < values.length; i++)
            stmt.setString(i + 1, values[i]);
        stmt.executeUpdate();
    }

    private static void lastSeen(String sid, long time) throws Exception {
        // LASTSEEN is written in the date-time text produced by Helper.longToDateTimeSeparated.
        sql("UPDATE " + IMEnv.getEnv("SESSIONTBL") + " SET LASTSEEN=? WHERE SID=?", Helper.longToDateTimeSeparated(time), sid);
    }

    private static String signStat(String sid) throws Exception {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT SIGNSTAT FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE SID=?");
        stmt.setString(1, sid);
        ResultSet rs = stmt.executeQuery();
        // Returns null when no session row has this ID, which the tests use to check that a row
        // was deleted or never created.
        return rs.next() ? rs.getString(1) : null;
    }
}
