<%@ page contentType="text/plain" import="java.sql.*,mellevex.imsession.IMEnv,mellevex.checkintegrity.*"%><%
// Answers a neighbour's ownership query for a study, as seen from the calling device (the peer).
PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID from " + IMEnv.getEnv("TARGETTBL") + " where HOST=?");
stmt.setString(1, request.getRemoteAddr());
ResultSet rs = stmt.executeQuery();
String peer = rs.next() ? rs.getString("ID") : null;
stmt.close();
int status = new StudyIntegrity(request.getParameter("cStudy"), new ErrorList(), peer).getOwnershipStatus();
%>#STUDY_OWNER: <%= StudyIntegrity.ownerStatus2String(status) %>
