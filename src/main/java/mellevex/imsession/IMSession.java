/*
 * Tracks one web request's sign-on session against a database session table and decides whether
 * the page may be served. The constructor reads cookies, the client address, the configured ports
 * and host URLs, and works out whether the caller is a dedicated workstation or a registered
 * viewer. A page then calls regOK, which may redirect to the configured https port, looks up the
 * session row by its SID and sets regID and regRights from it, or answers with the sign-on form.
 * The static loginUser and passiveSession write the session rows, moving a session between the
 * SIGNSTAT values 'Y' (active), 'T' (timed out), 'N' (signed off) and 'P'.
 */
package mellevex.imsession;

import mellevex.dotcom.Dotcom;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.jsputil.LocalIp;
import mellevex.jsputil.LogForm;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class IMSession {

  /**
   * Button parameters whose value is the literal text "null" count as absent in getButtonParam.
   */
  private static final String DISABLED = "null";
  /**
   * Read once per class load from self.rec; only the exact value "true" lets one user keep several
   * active sessions.
   */
  private static boolean bAllowMultipleUser = false;

  // random part of the generated session IDs
  private static final SecureRandom SID_RANDOM = new SecureRandom();

  static {
    IMProperties secProp = new IMProperties();
    secProp.recRead(IMEnv.getEnv("CONF") + "/self.rec");
    // Any other value, or a missing key, leaves multiple sessions per user disallowed.
    bAllowMultipleUser = "true".equals(secProp.getProperty("AllowMultipleUser"));
  }

  public static final String EMERGENCYUSER = "@support";

  public IMRequest imRequest = null;
  private MultipartRequest mpRequest = null;

  public void setMpRequest(MultipartRequest p_mp) {
    mpRequest = p_mp;
  }

  /**
   * Created lazily on first use and then reused, so every caller in one request shares the same
   * parsed multipart body.
   */
  public MultipartRequest getMpRequest() throws java.io.IOException {
    if (mpRequest == null)
      mpRequest = new MultipartRequest(this, IMEnv.getEnv("TMP"));
    return mpRequest;
  }

  /**
   * Builds a one-line description of the request: the URL with its query and, when the request has
   * a context, that context's properties after " => ". Newlines are turned into " | " so the
   * result fits on a single log line; this needs imRequest to exist, so call it after
   * createIMRequest.
   */
  public String getDescribingURLString() {
    String r = request.getRequestURL() + "?" + request.getQueryString();
    if (imRequest.context != null) {
      IMProperties imProp = new IMProperties();
      imProp.recRead(imRequest.getContextFileName(imRequest.context));
      r += " => " + Helper.props2String(imProp);
    }
    return Helper.replace(r, "\n", " | ");
  }

  public void setNonCacheable() {
    response.setHeader("pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache, must-revalidate");
    response.setHeader("Expires", "Friday, 31-Dec-70 23:59:59 GMT");
  }

  public HttpServletRequest request = null;
  public HttpServletResponse response = null;
  public JspWriter out = null;
  public Properties ldapResult = null;

  public Properties COOKIE = null;
  public Properties secProp = null;
  /**
   * Signed-on user ID, set by regOK from the session row, from the reg_user emergency check, or by
   * the test-station path.
   */
  public String regID = null;
  private String profID = null;
  /**
   * timeoutID and prevUserID get the session's user when that session is found timed out or signed
   * off.
   */
  public String timeoutID = null;
  public String prevUserID = null;
  public String regGroup = null;
  public String regRights = null;
  public String regIP = null;

  public String regDest = null;
  public String http_server = null;
  public String http_host = null;
  public String https_host = null;
  public String httpx_host = null;
  public String httpn_host = null;
  public String userAgent = null;
  public boolean bSecure = false;
  public Hashtable sessionStuff;
  public Properties sessionVariables;

  /**
   * Pages that set this before regOK are served without a sign-on even when no session is found.
   */
  public boolean bRegNotNeeded = false; // usually false -> must have regID
  public boolean bCheckHttpsAndRedirect;
  public String httpPort, httpsPort;
  public TabBean tabbean; /** used for page tabs **/
  public boolean bIsMSIE;
  public String ua;

  /**
   * regCookie is the sessionid as the browser sent it, or the "P"-prefixed parent session; _sid is
   * the SID actually used for lookups.
   */
  public String regCookie;
  public String _sid;
  public boolean isStyleWritten = false;

  /**
   * True only when the client sent a viewer marker and its address is a TYPE 'W' host in the
   * target table.
   */
  boolean isDedWs;
  boolean isViewer = false;
  String viewerID = null;
  String viewerAE = null;

  public boolean isParentSession = false;

    /**
     * Must run after request is set, because it reads the peer address. With optSecure "Auto", a
     * client counts as secure when it is not local, judged by secureIPs.cfg if that file exists
     * and by LocalIp's default rule otherwise; "On" forces secure, and any other value, "Off" by
     * default, disables it.
     */
    private void setIpAndSecure() {
    regIP = getPeerIP();

    secProp = IMEnv.getConfigProperties(IMEnv.SECURITY_REC);
    if (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off")
        .equals("Auto")) {
      String special = IMEnv.getEnv("CONF") + "/secureIPs.cfg";
      if ((new File(special)).exists()) {
        bSecure = !LocalIp.isLocal(regIP, special);
      } else {
        bSecure = !LocalIp.isLocal(regIP);
      }
    } else {
      bSecure = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("On");
    }
  }

    public String getProfileUser() {
        if (null != profID)
            return profID;

        // return the user name only if it is not the system
        if (!regID.startsWith("@"))
            profID = regID;
        else
            profID = "@system";
        return profID;
    }


  /**
   * Asks the parent host's getuserid.jsp which user owns the given session. The reply must start
   * with "USERID="; substring(7) removes that seven-character prefix, so "USERID=anna" gives
   * "anna". A missing parent, another reply, an empty user or any exception all give null.
   */
  String getUserIDFromParent(String p_sid) {
    try {
      String parent = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
      if (parent == null)
        return null; // no parent host
      String userID = Dotcom.proxyURL(this, parent, "/dotcom/getuserid.jsp?cSessionid=" + p_sid, false, false).trim();
      if (!userID.startsWith("USERID=")) {
        return null; // parent host has no session for this user
      }
      userID = userID.substring(7);
      return "".equals(userID) ? null : userID; // parent host has no session for this user
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * A given SID is adopted as is; a "P" parent SID is also written into COOKIE and the browser
   * only when no sessionid cookie exists yet. Without a given SID, a fresh one is generated only
   * when this session has none. The extra IMSet-Cookie header is sent only to user agents
   * containing "PracticeBuilder". The database row is then written by the static overload, using
   * the viewerclient cookie as workstation ID.
   */
  public void loginUser(String p_userID, String p_sid) throws SQLException {
    boolean bSetSessionCookie = false;

    if (p_sid != null) {
      _sid = p_sid;
      if (p_sid.startsWith("P") && null == COOKIE.getProperty("sessionid")) {
        bSetSessionCookie = true;
        COOKIE.setProperty("sessionid", p_sid);
      }
    } else if (_sid == null) {
      _sid = genSID();
      bSetSessionCookie = true;
    }

    if (bSetSessionCookie) {
      boolean bSetIMSetCookie = null != userAgent && -1 != userAgent.indexOf("PracticeBuilder");
      setSessionCookie(_sid, bSetIMSetCookie);
    }


    String wsid = COOKIE.getProperty("viewerclient");
    loginUser(p_userID, _sid, regIP, wsid, allowMultipleUser());
  }

  /**
   * Inserts a new SID into DB. The SID is returned. Used with
   * single signon.
   */
  public static String singleSignon(String p_userID, String p_ip) throws java.sql.SQLException {
    // Multiple sessions are never allowed here, so an active session of the same user is
    // passivated with "Relogin" unless the user is the emergency user.
    String sid = genSID();
    IMSession.loginUser(p_userID, sid, p_ip, null, false);
    return sid;
  }

  /** Inserts a new SID into DB */
  public static void loginUser(String p_userID, String p_sid, String p_ip, String p_wsid, boolean bAllowMultipleUser) throws java.sql.SQLException {
    // Without a workstation ID the IP address is stored in WSID instead.
    String sessionTable = IMEnv.getEnv("SESSIONTBL");
    String wsid = (p_wsid == null) ? p_ip : p_wsid;
    Syslog syslog = new Syslog("IMSession", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));

    String now = Helper.getTimeDate();
    Statement stmt = IMEnv.getDB().createStatement();
    Statement userStmt = null;
    try {
      // terminate the old session inside the same browser window
      ResultSet rs = stmt.executeQuery("SELECT USERID,SIGNSTAT from " + sessionTable + " WHERE SID='" + Helper.sqlEncode(p_sid) + "'");
      // Done first because the REPLACE at the end overwrites this SID's row; an active row is
      // closed as "Relogin" for the same user and "UserChanging" for a different one, which
      // passiveSession stores as SIGNSTAT 'N'.
      if (rs.next() && rs.getString("SIGNSTAT").charAt(0) == 'Y')
        IMSession.passiveSession(p_sid, rs.getString("USERID").equals(p_userID) ? "Relogin" : "UserChanging", now, stmt, syslog);

      // get all sessions for this user
      userStmt = IMEnv.getDB().createStatement();
      rs = userStmt.executeQuery("SELECT SIGNSTAT,IPADDR,SID from " + sessionTable + " WHERE USERID='" + Helper.sqlEncode(p_userID) + "'" + " AND SIGNSTAT in ('T','Y','N')"
      );
      // Rows with the new SID itself are skipped, since the REPLACE below rewrites them.
      while (rs.next()) {
        String sess = rs.getString("SID");
        if (!sess.equals(p_sid)) {
          // old unpassivated session for this user

          // only (one) already existing valid session can be automatically
          // passivated - never for EMERGENCYUSER
          if (rs.getString("SIGNSTAT").charAt(0) == 'Y') {
            // passiveSession gets null here, so it opens its own statement instead of using stmt
            // while the userStmt result set is still being read.
            if (!bAllowMultipleUser && !EMERGENCYUSER.equals(p_userID))
              IMSession.passiveSession(sess, "Relogin", now, null, syslog);
          }
          // mutually exclusive signalisations will be deleted
          if (p_ip.equals(rs.getString("IPADDR")))
            stmt.executeUpdate("DELETE FROM " + sessionTable + " WHERE SID='" + Helper.sqlEncode(sess) + "'");

        }
      }

      // REPLACE creates the row or overwrites an existing row with the same key, marking it active
      // with identical SIGNON and LASTSEEN times.
      stmt.executeUpdate("REPLACE INTO " + sessionTable + " SET USERID='" + Helper.sqlEncode(p_userID) + "', SIGNSTAT='Y', " + "IPADDR='" + Helper.sqlEncode(p_ip) + "', WSID='" + Helper.sqlEncode(wsid) + "', " + "SID='" + Helper.sqlEncode(p_sid) + "', " + "LASTSEEN='" + now + "', SIGNON='" + now + "'");
    } finally {
      stmt.close();
      if (userStmt != null)
        userStmt.close();
    }
    // Logged only after the statements are closed; an SQLException above skips this line and
    // propagates to the caller.
    syslog.syslog(6, "INFO OTHER signon " + p_userID + " - - - - - - - - - - - -");
  }

  /**
   * Builds the per-request state. The order matters: COOKIE must be filled before setIpAndSecure
   * and before the viewer checks, and bSecure must be known before httpx_host is chosen.
   */
  public IMSession(HttpServletRequest req, HttpServletResponse res, JspWriter writer) {

    String ae;
    String viewer;

    request = req;
    response = res;
    out = writer;
    COOKIE = new Properties();
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        COOKIE.put(cookies[i].getName(), cookies[i].getValue());
      }
    }
    setIpAndSecure();

    httpPort = IMEnv.getEnv("HTTP_PORT");
    httpsPort = IMEnv.getEnv("HTTPS_PORT");
    // Missing environment settings fall back to the standard ports 80 and 443.
    if (null == httpPort)
      httpPort = "80";
    if (null == httpsPort)
      httpsPort = "443";
    String reqPort = String.valueOf(req.getServerPort());
    boolean serverIsSecure = httpsPort.equals(reqPort);

    // server & port
    http_server = req.getHeader("host");
    // The Host header may carry a port, as in "example:8443"; only the part before the colon is
    // kept, and getServerName is used when there is no Host header.
    if (http_server != null) {
      int indexOfColon = http_server.indexOf(':');
      if (indexOfColon != -1)
        http_server = http_server.substring(0, indexOfColon);
    } else {
      http_server = req.getServerName();
    }

    // redirection urls
    String httpPortStr = httpPort.equals("80") ? "" : ":" + httpPort;
    String httpsPortStr = httpsPort.equals("443") ? "" : ":" + httpsPort;

    http_host = "http://" + http_server + httpPortStr;
    https_host = "https://" + http_server + httpsPortStr;
    // https is used as soon as either the client is rated secure or the request already arrived on
    // the https port.
    httpx_host = (!bSecure && !serverIsSecure) ? http_host : https_host;

    // MS IE http redirects do not work with https
    userAgent = req.getHeader("user-agent");
    ua = userAgent; // shortcut
    bIsMSIE = ua != null && ua.indexOf("MSIE") != -1;
    // Browsers whose agent contains "MSIE" always get the plain http URL.
    httpn_host = bIsMSIE ? http_host : httpx_host;

    // create the Tab Bean
    bCheckHttpsAndRedirect = true;
    // Always true in a new object, so every session starts with its own TabBean stored under
    // "tabbean".
    if (sessionStuff == null)
      sessionStuff = new Hashtable();
    tabbean = new TabBean();
    sessionStuff.put("tabbean", tabbean);

    if (sessionVariables == null) 
      sessionVariables = new Properties();


    // The cookie data is set through the http request
    // only if the viewer is "static" i.e. really registered in target.tbl!

    // check Dedicated WS (host in target.tbl)
    isDedWs = COOKIE.containsKey("viewerclient")
        || COOKIE.containsKey("vieweragent")
        || this.request.getHeader("ViewerClient") != null
        || this.request.getHeader("ViewerAgent") != null
        || this.request.getParameter("ViewerAgent") != null;
    // A cookie, header or parameter only marks a candidate; the remote address must also be a TYPE
    // 'W' host in the target table, and any SQL error clears the flag.
    if (isDedWs) {
      try {
        Statement st = IMEnv.getDB().createStatement();
        try {
          isDedWs = st.executeQuery("select HOST from " + IMEnv.getEnv("TARGETTBL") + " where TYPE='W' AND HOST='" + req.getRemoteAddr() + "'").first();
        } finally {
          st.close();
        }
      } catch (SQLException ee) {
        isDedWs = false;
        Helper.DEBUG("IMSession", Helper.throwable2String(ee));
      }
    }

    // set viewerClient cookie - only for Dedicated WS (host in target.tbl)
    if (isDedWs) {
      // Each viewer cookie is set from its request parameter only once, when the browser has not
      // sent it yet.
      if (!COOKIE.containsKey("viewerclient") && this.request.getParameter("ViewerClient") != null) {
        String wsid = this.request.getParameter("ViewerClient");
        COOKIE.setProperty("viewerclient", wsid);
        Cookie cookie = new Cookie("viewerclient", wsid);
        cookie.setPath("/");
        this.response.addCookie(cookie);
      }
      if (!COOKIE.containsKey("vieweragent") && this.request.getParameter("ViewerAgent") != null) {
        String agent = this.request.getParameter("ViewerAgent");
        COOKIE.setProperty("vieweragent", agent);
        Cookie cookie = new Cookie("vieweragent", agent);
        cookie.setPath("/");
        this.response.addCookie(cookie);
      }
    } else {
      // For other clients the workstation ID comes from the viewerClient parameter, spelled with a
      // lower-case v, or else from the WSID stored with the cookie's session.
      String wsid = req.getParameter("viewerClient");
      if (wsid == null || wsid.length() == 0) {
        String sessionID = COOKIE.getProperty("sessionid");
        try {
          ResultSet rss;
          Statement st = IMEnv.getDB().createStatement();
          try {
            rss = st.executeQuery("select WSID from " + IMEnv.getEnv("SESSIONTBL") + " where SID='" + (sessionID == null ? null : Helper.sqlEncode(sessionID)) + "'");
            if (rss.first())
              wsid = rss.getString("WSID");
          } finally {
            st.close();
          }
        } catch (SQLException ee) {
          Helper.DEBUG("IMSession", Helper.throwable2String(ee));
        }
      }
      // A workstation ID like "name@AE1[2]" is cut at its last "[" to "name@AE1", and the text
      // after the first "@" gives the AE "AE1". A "[" at position 0 or a missing "@" skips the
      // viewer lookup.
      if (wsid != null && wsid.length() > 0) {
        int indexOfBracket = wsid.lastIndexOf("[");
        if (indexOfBracket > 0) {
          viewer = wsid.substring(0, indexOfBracket);
          int indexOfAt = viewer.indexOf("@");
          if (indexOfAt > -1) {
            ae = viewer.substring(indexOfAt + 1);
            try {
              ResultSet rss;
              Statement st = IMEnv.getDB().createStatement();
              try {
                rss = st.executeQuery("select ID from " + IMEnv.getEnv("TARGETTBL") + " where type='V' AND AE='" + Helper.sqlEncode(ae) + "'");
                // Only an AE registered as a TYPE 'V' target makes this client a registered
                // viewer; otherwise isViewer stays false and viewerID stays null.
                if (rss.first()) {
                  // registered viewer
                  viewerID = rss.getString("ID");
                  viewerAE = ae;
                  isViewer = true;
                }
              } finally {
                st.close();
              }
            } catch (SQLException ee) {
              Helper.DEBUG("IMSession", Helper.throwable2String(ee));
            }
          }
        }
      }
    }

    // a sessionid parameter overrides the session cookie
    String sessionID = req.getParameter("sessionid");
    // Also written back as a cookie so later requests keep using the session named in the
    // parameter.
    if (sessionID != null) {
      COOKIE.setProperty("sessionid", sessionID);
      Cookie cookie = new Cookie("sessionid", sessionID);
      cookie.setPath("/");
      this.response.addCookie(cookie);
    }
  }

  /**
   * Used without a servlet request; request, response and COOKIE stay null. The defaults keep
   * their quotes, as in the .rec files, and a readable security.rec overrides them while read
   * errors are ignored.
   */
  public IMSession() {
    secProp = new Properties();
    secProp.put("optSecure", "\"On\"");
    secProp.put("optTimeout", "\"15\"");
    try {
      File secFile = new File(IMEnv.getEnv("CONF") + "/security.rec");
      if (secFile.exists()) {
        FileInputStream secTextFile = new FileInputStream(secFile);
        secProp.load(secTextFile);
        secTextFile.close();
      }
    } catch (IOException e) {
    }

    bSecure = false;
  }

    private String getPeerIP() {
        String ip = request.getHeader("x-forwarded-for");
        if (null == ip)
            return request.getRemoteAddr();

        if (Helper.containsOnly(ip, "0..9."))
            return ip;

        // request.getHeader("x-forwarded-for") can be a comma separated IP be
        // list - return the first public IP
        StringTokenizer st = new StringTokenizer(ip, ",");
        while (st.hasMoreTokens()) {
            ip = st.nextToken().trim();
            if (!ip.startsWith("10.") && !ip.startsWith("192.168."))
                return ip;
        }

        return request.getRemoteAddr();
    }

  public String getButtonParam(String p_str) {
    String param = request.getParameter(p_str);
    return DISABLED.equals(param) ? null : param;
  }

  public boolean isButtonParam(String p_str) {
    String res = getButtonParam(p_str);

    return res != null;
  }

  /**
   * Concatenates current milliseconds, a counter and a random long; masking with Long.MAX_VALUE
   * clears the sign bit so the random part never adds a minus sign.
   */
  static private String genSID() {
    return String.valueOf(System.currentTimeMillis()) + String.valueOf(Helper.getCounter()) + String.valueOf(SID_RANDOM.nextLong() & Long.MAX_VALUE);
  }

  public boolean isStatic() {
    return EMERGENCYUSER.equals(regID);
  }

  /**
   * The request object is always replaced; checkContext runs only when asked for and may throw
   * IMContextException.
   */
  public void createIMRequest(boolean p_bCheckContext) throws mellevex.exception.IMContextException {
    imRequest = new IMRequest(this, p_bCheckContext);
    if (p_bCheckContext)
      imRequest.checkContext();
  }

  public boolean regOK() throws IOException, mellevex.exception.IMException, java.sql.SQLException {
    return regOK(true);
  }


  /**
   * This function mut be called on every page which needs authentication.
   * (Typically every visible page.)
   */
  public boolean regOK(boolean p_bCheckContext) throws IOException, mellevex.exception.IMException, java.sql.SQLException {

    // When the client is rated secure but the request did not use the configured https port, the
    // page is redirected there with its query string and regOK returns false; URIs containing
    // "getpbs" are exempt.
    if (bCheckHttpsAndRedirect) {
      String redirect = null;

      String reqPort = String.valueOf(request.getServerPort());

      if (bSecure && !httpsPort.equals(reqPort)) {
        // reqPort for https differs from the server's configured
        // https port: redirect to the correct port
        redirect = https_host + request.getRequestURI();
      }

      if (redirect != null && -1 == request.getRequestURI().indexOf("getpbs")) {
        String queryString = request.getQueryString();
        if (queryString != null)
          redirect += "?" + queryString;
        try {
          response.sendRedirect(redirect);
        } catch (IOException e) {
        }
        return false;
      }
    }

    // Both start from the cookie; regCookie may later be replaced by the parent session.
    regCookie = COOKIE.getProperty("sessionid");
    _sid = COOKIE.getProperty("sessionid");

    // r_setc=true means the previous page should have set the cookie, so a still-missing sessionid
    // leads to an error page about disabled cookies instead of the sign-on form.
    if ((_sid == null) && "true".equals(request.getParameter("r_setc"))) {
      // if someone navigates here without valid cookies,
      // because this jsp is the target and the expected behaviour is
      // that the cookie is set in the previous page.
      out.println("<HTML><HEAD><TITLE>Cookies are disabled</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"#ffffff\"><BR><BR><CENTER>");
      out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"60%\">");
      out.print("<TR><TD background=\"../cases/art/fieldblock.gif\" bgcolor=#cccccc ");
      out.println("nowrap height=18 valign=middle> <FONT size=2 color=black> Error");
      out.println("</TD></TR><TR>");
      out.println("<TD bgcolor=white align=center><TABLE width=\"95%\" border=0><TR><TD><BR><FONT COLOR=#FF0000>");
      out.println("For authenticating user sessions " + IMEnv.getEnv("PRODUCT_NAME") + " requires support for \"cookies\". Cookies are probably disabled in your browser.");
      out.println("Check your settings or contact your IS support.");

      out.println("</FONT><BR><BR></TD></TR></TABLE></TD></TR><TR>");
      out.println("<TD align=right bgcolor=#cccccc> <BR>");
      out.println("<A href=\"javascript:self.history.back();\"><IMG SRC=\"../cases/art/back.gif\" BORDER=no></A>");
      out.println("<BR></TD></TR><TR>");
      out.print("<TD background=\"../cases/art/fieldblock.gif\" bgcolor=\"#cccccc\" height=18>");
      out.print("<IMG src=\"../cases/art/spacer.gif\">");
      out.println("</TD></TR></TABLE></CENTER></BODY></HTML>");
      return false;
    }
    regIP = getPeerIP();

    // A ParentSession parameter naming a session the parent host knows signs that user in locally
    // under the same ID prefixed with "P".
    String parentSession = request.getParameter("ParentSession");
    if (parentSession != null) {
      String parentUser = getUserIDFromParent(parentSession);
      if (parentUser != null) {
        loginUser(parentUser, "P" + parentSession);
        // set the parent session instead of the local PBS (portal based) session!
        regCookie = "P" + parentSession;
      }
    }
    isParentSession = _sid != null && _sid.startsWith("P");

    String errCode = null;
    String statusText = null;
    Statement stmt = IMEnv.getDB().createStatement();
    String user = request.getParameter("reg_user");
    // Setting regID here means a failed session lookup below does not lead to the sign-on form for
    // this user.
    if (EMERGENCYUSER.equals(user)) {
      regID = user;
    }

    // test for registration
    ResultSet rs;
    try {
      // A missing SID and an unknown SID are both reported as IMException and handled in the catch
      // block below.
      if (null == _sid)
        throw new mellevex.exception.IMException("nosession");
      rs = stmt.executeQuery("SELECT * FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE SID='" + Helper.sqlEncode(_sid) + "'");
      if (!rs.next())
        throw new mellevex.exception.IMException("nosession (missing from table)");

      // others cases are also possible - see db.rec
      char sStatus = rs.getString("SIGNSTAT").charAt(0);
      String lastSeen = rs.getString("LASTSEEN");
      String userID = rs.getString("USERID");

      // Other SIGNSTAT letters match no case and leave regID unset.
      switch (sStatus) {
        case 'P':
          regID = userID;
          if ("".equals(regID))
            regID = null;
          stmt.executeUpdate("UPDATE " + IMEnv.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDate() + "' WHERE SID='" + Helper.sqlEncode(_sid) + "'");
          // Prefetch sessions ('P') get rights "O", and their last-seen time is refreshed on each
          // check.
          regRights = "O";
          break;
        case 'S':
        // ImageServer (only 127.0.0.1), by the request's own address (not the forwarded-for header)
          if ("127.0.0.1".equals(request.getRemoteAddr()) || request.getRemoteAddr().equals(IMEnv.getEnv("SERVERIP"))) {
            regID = userID;
            regRights = mellevex.types.flag.IMTypeur.fullRight();
          } else {
            throw new mellevex.exception.IMException("hacking");
          }
          break;
        case 'Y':
          long now = System.currentTimeMillis();
          // optTimeout is in minutes; 15 gives 900000 ms, so idle is the time 15 minutes ago. A
          // timeout of 0 sets idle to 0, so any recorded last-seen time counts as recent.
          long timeout = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60")) * 60000, idle = (0 == timeout) ? 0 : now - timeout;
          String idleTime = Helper.longToDateTimeSeparated(idle);

          // Compared as strings, which only orders correctly while both values use the same
          // fixed-width date layout; a session last seen 10 minutes ago with a 15-minute timeout
          // is still active.
          if (idleTime.compareTo(lastSeen) < 0) {
            regID = userID;
            rs.close();
            rs = stmt.executeQuery("SELECT RIGHTS,AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID='" + Helper.sqlEncode(userID) + "'");
            // Rights and group come from the access table; a user missing there gets no rights,
            // except the emergency user who gets "X".
            if (rs.next()) {
              regRights = rs.getString("RIGHTS");
              regGroup = rs.getString("AGROUP");
            } else if (isStatic()) {
              // static session !
              regRights = "X";
            }
            // The r_no_refresh parameter keeps a page from counting as activity; otherwise
            // LASTSEEN is updated and the viewerclient cookie, when present, is stored as WSID
            // too.
            if (request.getParameter("r_no_refresh") == null) {
              String wsid = COOKIE.getProperty("viewerclient");
              String wsid2db = (wsid == null) ? "" : "', WSID='" + Helper.sqlEncode(wsid);
              stmt.executeUpdate("UPDATE " + IMEnv.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDate() + wsid2db + "' WHERE SID='" + Helper.sqlEncode(_sid) + "'");
            }
            break;
          } else {
            // After marking the row 'T', control falls into the 'T' case below to report the
            // timeout.
            IMSession.passiveSession(_sid, "Timeout", null, stmt, null);
          }
        case 'T': // timeout
          statusText = "Password expired after " + IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60") + " min idle time.<BR>Please relogin!";
          errCode = "timeout";
        // passthrough
        case 'N':
          // Both the timeout and signed-off paths keep the user ID and throw, ending with
          // "timeout" or "signedoff" as message.
          prevUserID = userID;
          timeoutID = userID;
          throw new mellevex.exception.IMException(null == errCode ? "signedoff" : errCode);
        default:
          break;
      } // switch

    } catch (mellevex.exception.IMException e) {

      // A prefetch request never fails: it gets a new SID and cookie, takes over the user of the
      // caller's own previous session, found by workstation ID first and then by IP, and stores a
      // new 'P' row. With no such session the user stays empty.
      if ("true".equals(request.getParameter("cPreFetch"))) {
        // allow every WS generate a new SID
        // if there are too many WS with the same IP here what to do?
        _sid = genSID();
        setSessionCookie(_sid, true);
        String sessionTable = IMEnv.getEnv("SESSIONTBL");
        String wsid = COOKIE.getProperty("viewerclient");
        if (wsid == null) {
          wsid = regIP;
        }
        // reactivate the last session for
        // this wsid or regIP - only the caller's own (named by its session cookie)
        String userID = "";
        String ownSid = Helper.sqlEncode(String.valueOf(regCookie));
        ResultSet rsp = stmt.executeQuery("SELECT USERID FROM " + sessionTable + " WHERE WSID='" + Helper.sqlEncode(wsid) + "'" + " AND SID='" + ownSid + "' AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");
        if (rsp.next())
          userID = rsp.getString("USERID");
        else {
          rsp.close();
          rsp = stmt.executeQuery("SELECT USERID FROM " + sessionTable + " WHERE IPADDR='" + Helper.sqlEncode(regIP) + "'" + " AND SID='" + ownSid + "' AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");
          if (rsp.next())
            userID = rsp.getString("USERID");
        }
        rsp.close();

        // Older 'P' rows of the same user and IP are removed first, so each address keeps at most
        // one prefetch row per user.
        stmt.executeUpdate("DELETE FROM " + sessionTable + " WHERE SIGNSTAT='P' AND USERID='" + Helper.sqlEncode(userID) + "' AND IPADDR='" + Helper.sqlEncode(regIP) + "'");
        String now = Helper.getTimeDate();
        stmt.executeUpdate("REPLACE INTO " + sessionTable + " SET USERID='" + Helper.sqlEncode(userID) + "', SIGNSTAT='P', " + "IPADDR='" + Helper.sqlEncode(regIP) + "', WSID='" + Helper.sqlEncode(wsid) + "', " + "SID='" + Helper.sqlEncode(_sid) + "', " + "SIGNON='" + now + "', SIGNOFF='', " + "LASTSEEN='" + now + "'");
        createIMRequest(p_bCheckContext);
        return true;
      }
      //
      // TEST STATION: new session is invoked through http with
      // cTestFriendly parameter. Must go to testStation.cfg!
      //
      else if (null != request.getParameter("cTestFriendly")) {
        String testStationIP = Helper.readTextFile(IMEnv.getEnv("CONF") + "/testStation.cfg");
        if (testStationIP == null)
          return false; // no cfg, no getpb

        // Surrounding the file text with newlines makes the match line-exact: for a file "a\nb"
        // the text becomes "\na\nb\n", which contains "\nb\n" but not an entry that is only part
        // of a line.
        testStationIP = "\n" + testStationIP + "\n";

        if (-1 == testStationIP.indexOf("\n" + request.getRemoteAddr() + "\n"))
          return false;

        // get user name from last session from the test station
        String theUser = null;
        ResultSet rsp = stmt.executeQuery("SELECT USERID FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE IPADDR='" + Helper.sqlEncode(regIP) + "' AND SIGNSTAT<>'P' order by LASTSEEN desc");
        if (rsp.next()) {
          theUser = rsp.getString("USERID");
        }
        rsp.close();
        // Without any earlier session from this address the test station runs as "Mr._Admin";
        // either way it gets full rights.
        if (null == theUser)
          theUser = "Mr._Admin";

        regID = theUser;
        regRights = mellevex.types.flag.IMTypeur.fullRight();
        createIMRequest(p_bCheckContext);
        return true;
      }

      // Only a still-unknown user with bRegNotNeeded false gets the sign-on form; the failure
      // reason goes out in the IMAuthentication header.
      if (regID == null) {
        // not yet logged in !

        if (!bRegNotNeeded) {
          // regID is necessary!
          response.setHeader("IMAuthentication", e.getMessage());

          // regDest is needed for restoring the target context
          if (null == regDest) {
            String qstr = request.getQueryString();
            // The full requested URL, on the https host when secure, so the sign-on form can send
            // the user back to the same page.
            regDest = httpx_host + request.getRequestURI() + ((null == qstr) ? "" : ("?" + qstr));
          }
          if (null == statusText)
            statusText = "Please sign on";

          // redirect to the sign on form
          LogForm.writeLogForm(this, statusText, regDest);

          // The error, request and cookies are echoed only inside an HTML comment, encoded, for
          // diagnosis in the page source.
          out.println("<!--" + Helper.htmlEncode(e.getMessage() + " " + Helper.request2String2(request) + " " + Helper.props2String(COOKIE)) + "-->");

          return false;
        }

        // regID is NOT necessary!
        response.setHeader("IMAuthenticationInfo", e.getMessage());
      } // if
    } finally {
      // The statement is closed on every path, including the returns inside the catch block.
      stmt.close();
    }
    createIMRequest(p_bCheckContext);
    return true;
  }

  /**
   * The IMSet-Cookie header repeats the cookie for clients that read it instead of Set-Cookie; the
   * real cookie always has path "/" so every page sees it.
   */
  public void setSessionCookie(String p_sid, boolean bSetIMSetCookie) {

    if (bSetIMSetCookie)
      response.setHeader("IMSet-Cookie", "sessionid =" + p_sid + "; path=/");

    Cookie cookie = new Cookie("sessionid", p_sid);
    cookie.setPath("/");
    response.addCookie(cookie);

  }

  /**
   * Make an active session PASSIVE - with some reason. A missing signoff time,
   * statement or syslog is replaced by a default. Returns false if session is
   * not found or in case of system error.
   */
  public static boolean passiveSession(String p_sid, String p_reason, String p_signoff, Statement p_stmt, Syslog p_syslog) {
    // Both the SID and the reason are required, and a missing signoff time becomes the current
    // time.
    if (p_sid == null)
      return false;
    if (p_reason == null)
      return false;
    if (p_signoff == null)
      p_signoff = Helper.getTimeDate();

    // Only a statement opened here is closed in the finally block; a caller's statement stays open
    // for its further use.
    Statement ownStmt = null; // opened here, closed at the end
    if (p_stmt == null) {
      try {
        p_stmt = ownStmt = IMEnv.getDB().createStatement();
      } catch (Throwable e) {
        return false;
      }
    }

    try {
      ResultSet rs = p_stmt.executeQuery("SELECT USERID FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE SID='" + Helper.sqlEncode(p_sid) + "'");
      if (!rs.next()) // no session
        return false;

      String userID = rs.getString("USERID");
      // Only reasons starting with 'T', like "Timeout", give SIGNSTAT 'T'; "Relogin" and
      // "UserChanging" give 'N'. The full reason is kept in OTHERS.
      String signStat = p_reason.charAt(0) == 'T' ? "T" : "N";
      p_stmt.executeUpdate("UPDATE " + IMEnv.getEnv("SESSIONTBL") + " SET SIGNSTAT='" + signStat + "', SIGNOFF=" + "'" + p_signoff + "', OTHERS='" + p_reason + "' WHERE SID='" + Helper.sqlEncode(p_sid) + "'");
      if (p_syslog == null) {
        p_syslog = new Syslog("IMSession", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
      }
      p_syslog.syslog(6, "INFO OTHER signoff " + userID + " - - - - - - - - - - - " + p_reason);
    } catch (Throwable e) {
      return false;
    } finally {
      try {
        if (ownStmt != null)
          ownStmt.close();
      } catch (SQLException e) {
      }
    }
    return true;
  }

  private boolean allowMultipleUser() {
    return bAllowMultipleUser;
  }

  public boolean isDedicatedWs() {
    return isDedWs;
  }

  public boolean isRegisteredViewer() {
    return isViewer;
  }

  public String getViewerID() {
    return viewerID;
  }

  public String getViewerAE() {
    return viewerAE;
  }

  /**
   * Dedicated workstations are named by their remote address and registered viewers by their
   * upper-cased target ID; every other client gets null.
   */
  public String getClientID() {
    String clientID = null;
    if (isDedicatedWs()) {
      clientID = request.getRemoteAddr();
    } else if (isRegisteredViewer()) {
      clientID = getViewerID().toUpperCase();
    }
    return clientID;
  }

  public boolean isAgent(String p_agent) {
    return (userAgent != null) && (userAgent.indexOf(p_agent) != -1);
  }

  public boolean isMozillaType() {
    return isAgent("Mozilla");
  }

  /**
   * Only agents that contain "Mozilla" at least twice, with first and last occurrence differing,
   * count as real Mozilla.
   */
  public boolean isMozilla() {
    if (!isMozillaType())
      return false;

    // if Mozilla ( in general ) is not in header twice
    // it is not Real Mozilla
    return userAgent.indexOf("Mozilla") != userAgent.lastIndexOf("Mozilla");
  }

  public boolean isOpera() {
    return isAgent("Opera");
  }

  public boolean isFirebird() {
    return isAgent("Firebird");
  }

  public boolean isLynx() {
    return isAgent("Lynx");
  }

  /**
   * Reads the version after "Mozilla/" up to the next space. "Mozilla/4.7 [en]" gives 4.7 and
   * counts as Netscape, while "Mozilla/4.0 (compatible; MSIE 6.0)" is rejected by the MSIE check;
   * an unparsable version gives false.
   */
  public boolean isNetscape() {
    if (userAgent == null)
      return false;

    // Internet Explorer is so smart to pretend old Netscape
    int j = userAgent.indexOf("Mozilla/");
    if (j >= 0) {
      j += 8;
      int k = userAgent.indexOf(' ', j);
      if (k == -1)
        k = userAgent.length();
      if (j > 0) {
        try {
          return (Float.parseFloat(userAgent.substring(j, k).trim()) < 5) && !isMSIE() && !isOpera();
        } catch (java.lang.NumberFormatException e) {
        }
      }
    }
    return false;
  }

  /**
   * Excludes Opera, which can also carry "MSIE"; the bIsMSIE field set in the constructor checks
   * only for "MSIE".
   */
  public boolean isMSIE() {
    return isAgent("MSIE") && !isOpera();
  }
};
