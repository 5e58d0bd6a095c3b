<%@ page import="mellevex.archive.ArchiveRetrieve, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, java.sql.*, java.util.Properties" %><%
// Called by a user's request or by a neighbouring device, with the user as cUser.
IMSession is = new IMSession(request, response, out);
is.regID = request.getParameter("cUser");
// cDevStudy="<device> <study>": study -> device
Properties studies = new Properties();
String[] devStudies = request.getParameterValues("cDevStudy");
for (int i = 0; devStudies != null && i < devStudies.length; i++) {
    int blank = devStudies[i].indexOf(' ');
    studies.setProperty(devStudies[i].substring(blank + 1), devStudies[i].substring(0, blank));
}
// the calling device's row; null when a user calls
Properties peer = null;
PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID, HOST, PROTOCOL, TYPE, AE from "+IMEnv.getEnv("TARGETTBL")+" where HOST=?");
ps.setString(1, request.getRemoteAddr());
ResultSet rs = ps.executeQuery();
if (rs.next()) {
    peer = new Properties();
    for (int i = 1; i <= 5; i++) {
        if (rs.getString(i) != null) {
            peer.setProperty(rs.getMetaData().getColumnName(i), rs.getString(i));
        }
    }
}
ps.close();
String error = new ArchiveRetrieve(is, peer, "true".equals(request.getParameter("cForced"))).getStudies(studies);
if (error == null) {
    out.print("OK");
} else {
    response.setStatus(500, error);
    out.print(error);
}
%>
