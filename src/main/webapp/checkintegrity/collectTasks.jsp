<%@ page contentType="text/plain" import="java.sql.*,java.util.*,mellevex.imsession.IMEnv,mellevex.checkintegrity.*"%><%
// Lists this device's tasks (and those further toward cTargetDevice) for a reference, for the
// calling device (the peer); the search log comes first, then "#RESULT: OK" and the task blocks.
PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID from " + IMEnv.getEnv("TARGETTBL") + " where HOST=?");
stmt.setString(1, request.getRemoteAddr());
ResultSet rs = stmt.executeQuery();
String peer = rs.next() ? rs.getString("ID") : null;
stmt.close();
Properties macros = new Properties();
for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
    String name = (String) names.nextElement();
    if (name.startsWith("cMacro_")) {
        macros.setProperty(name.substring(7), request.getParameter(name));
    }
}
TaskFinder finder = new TaskFinder(out, request.getParameter("cTargetDevice"), peer);
finder.findTaskForReference(request.getParameter("cReferenceType"), request.getParameter("cReference"), macros);
out.write("#RESULT: OK\n");
finder.writeTaskList(null, out);
%>
