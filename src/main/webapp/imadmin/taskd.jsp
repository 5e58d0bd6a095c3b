<%@ page import="mellevex.imsession.IMSession" %><%
    IMSession imSession = new IMSession(request, response, out);
    if (!imSession.regOK())
        return;
%><%@ page import="mellevex.exception.IMGeneralException, mellevex.jsputil.TabToolbox, mellevex.jsputil.TaskOperToolbox" %><%
    // the tasks of queue cQueue (TASKD_RC) in its sub-folder cDir (none: the queue itself); cOper on the
    // ticked tasks cGr (Delete, Reschedule, Suspend, Edit: confirmed first, done with cForce=true),
    // or Stop / Start of the task daemon
    String cQueue = imSession.imRequest.getVal("cQueue");
    String cDir = imSession.imRequest.getVal("cDir");
    String cOper = imSession.imRequest.getVal("cOper");
    boolean cForce = "true".equals(imSession.imRequest.getVal("cForce"));
    String[] cGr = request.getParameterValues("cGr");
    if (cGr == null)
        cGr = new String[0];
    String dir = (cDir == null) ? "" : cDir;
    out.println("<HTML><HEAD><TITLE>Tasks</TITLE>");
    try {
        boolean done = false;
        if ("Delete".equals(cOper))
            done = TaskOperToolbox.handleDeleteRequest(imSession, cForce, cQueue, dir, cGr);
        else if ("Reschedule".equals(cOper))
            done = TaskOperToolbox.handleRescheduleRequest(imSession, cForce, cQueue, dir, cGr);
        else if ("Suspend".equals(cOper))
            done = TaskOperToolbox.handleSuspendRequest(imSession, cForce, cQueue, dir, cGr);
        else if ("Edit".equals(cOper))
            done = TaskOperToolbox.handleEditRequest(imSession, cForce, cQueue, dir, cGr);
        else if ("Stop".equals(cOper) && !TaskOperToolbox.stopTaskd())
            throw new IMGeneralException("Taskd could not be stopped, try again in a few minutes.",
                                         "imadmin/srvinfo.jsp", "Stop error", null);
        else if ("Start".equals(cOper))
            TaskOperToolbox.startTaskd();
        if (!done) {
            // the table's form and links pass the queue and folder on in the context
            imSession.imRequest.delProperty("cOper");
            TaskOperToolbox.updateContext(imSession);
            TaskOperToolbox.printTable(imSession, cQueue, dir);
            out.println("</BODY></HTML>");
        }
    } catch (IMGeneralException e) {
        out.println("</HEAD><BODY>");
        TabToolbox.makeTabs(imSession, imSession.tabbean, e.page, "White");
        out.println("<H3>" + e.title + "</H3><P>" + e.getMessage() + "</P><A HREF=\""
                    + (e.backURL == null ? "javascript:history.back()" : e.backURL) + "\">Back</A></BODY></HTML>");
    }
%>
