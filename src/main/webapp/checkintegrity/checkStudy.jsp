<%@ page contentType="text/plain" import="java.sql.*,mellevex.imsession.IMEnv,mellevex.checkintegrity.*"%><%
// Checks a study for a neighbour (the peer), which expects the owner status cOwner here; the check
// output and the errors found are the answer.
PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID from " + IMEnv.getEnv("TARGETTBL") + " where HOST=?");
stmt.setString(1, request.getRemoteAddr());
ResultSet rs = stmt.executeQuery();
String peer = rs.next() ? rs.getString("ID") : null;
stmt.close();
ErrorList errors = new ErrorList();
new StudyIntegrity(request.getParameter("cStudy"), errors, out, peer,
    StudyIntegrity.string2OwnerStatus(request.getParameter("cOwner")), request.getParameter("cMode")).check();
errors.print(out);
%>
