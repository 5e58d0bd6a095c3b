<%@ page import="mellevex.imsession.IMSession" %><%
    IMSession imSession = new IMSession(request, response, out);
    if (!imSession.regOK())
        return;
%>
