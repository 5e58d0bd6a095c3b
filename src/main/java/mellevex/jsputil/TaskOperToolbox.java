/*
 * Builds the admin pages for a task daemon's queue directories and carries out the operations
 * offered there. It lists the task files of one queue subdirectory in a sortable, filterable
 * table, and it deletes, reschedules, suspends or re-prioritizes task files by deleting or
 * renaming them on disk. Each handle method works in two passes. With force false it checks its
 * input and prints a confirmation form that posts back with cForce=true; with force true it
 * changes the files, removes cOper, cForce and cGr from the request and saves the context. Queue
 * base directories come from the properties file named by TASKD_RC, which is cached in static
 * fields and reloaded only when its modification time advances. Task file names have the form
 * <prio>.<time>_<retry>.<ext>, which printTaskRow parses and the reschedule and suspend paths
 * rewrite so the retry counter becomes 0.
 */
package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.TaskQueueFieldManager;
import mellevex.imtables.TaskQueueResult;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.BatchHeader;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Column;
import mellevex.tables.FiltersTopCell;
import mellevex.tables.PageTopCell;
import mellevex.tables.SimpleTopCell;
import mellevex.tables.SortsTopCell;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 *  This class is a toolbox that solves various problems connected with the processing of
 * completed (OK, failed and suspended) tasks for both displaying and processing parts.
 *
 */
public class TaskOperToolbox
{

    public TaskOperToolbox()
    {
    }

    /**
     * Fills a TableDescriptor for taskd.jsp with the task queue field manager, request-based
     * default parameters and a sort depth of 3, then adds an optional selection column, five top
     * cells and a TaskQueueResult for qDir and pszDir. It prints a script holding the page
     * context, the table scripts, the closing HEAD tag, BODY, the tabs, the table top and the
     * table, so the caller must already have opened the page head.
     */
    public static void printTable(IMSession session, String qDir, String pszDir) throws Exception
    {
        String selfPage = "/imadmin/taskd.jsp";
        TableDescriptor descriptor = new TableDescriptor(selfPage);
        TableProperties tabProps = new TableProperties();
        TaskQueueFieldManager fm = new TaskQueueFieldManager();
        TableParams params = new TableParams(session.imRequest);
        params.setDefaults(selfPage, session);
        descriptor.setFieldManager(fm);
        descriptor.setTableParams(params);
        descriptor.setTableProperties(tabProps);
        descriptor.setSortDepth(3);
        // The selection column is added for .failed in every case, and for other directories only
        // when regRights contains "@" or "A". The upper-case code string goes to the header's
        // batch combo (9) and the matching lower-case one to each row's combo (8). For example,
        // .failed without those rights gets "RD"/"rd" and .suspended gets "ER"/"er". Row
        // checkboxes post under cGr, the same name the confirmation forms use for task names.
        if (".failed".equals(pszDir)  || session.regRights.indexOf("@") != -1 || session.regRights.indexOf("A") != -1)
        {
        	descriptor.addExtraColumn("_FIRST",
                              new Column(new BatchHeader(
                              new Action[] {
                              	new ComboAction(descriptor, 9, 
                              	(pszDir.equals(".failed") ?
                              	((session.regRights.indexOf("@") != -1 || session.regRights.indexOf("A") != -1)?"RSD":"RD"):
                              	(pszDir.equals(".suspended") ? "ER" : "S"))) }),
                              new ActionCell("TSKF",
                              new Action[] {
                              	new CheckboxAction(tabProps, "TSKF", "cGr", null), 
                              	new ComboAction(descriptor, 8, 
                              	(pszDir.equals(".failed")  ?
                              	((session.regRights.indexOf("@") != -1 || session.regRights.indexOf("A") != -1)?"rsd":"rd"):
                              	(pszDir.equals(".suspended") ? "er" : "s"))) }),
                              "TSKF"));
        }
        TopCell topCells[] = new TopCell[5];
        // The title joins the strings directly, so qDir "main" and pszDir ".failed" give "Tasks
        // (mainQUEUE/.failed)".
        topCells[0] = new TitleTopCell(tabProps, null, "Tasks (" + qDir + "QUEUE/" + pszDir + ")");
        topCells[1] = new FiltersTopCell(descriptor, null, null);
        topCells[2] = new SortsTopCell(descriptor, null, null);
        // The Back link reloads taskd.jsp carrying only the current context as cDisposableContext.
        topCells[3] = new SimpleTopCell(tabProps, null, "<A HREF=\"taskd.jsp?cDisposableContext=" +
                      session.imRequest.context + 	 
                      "\" onMouseOver=\"window.status='Back'; return true;\">" +
                      Button.getJsButton(session, "Back", "") + "</A>");
        topCells[4] = new PageTopCell(tabProps, null, params);
        descriptor.setTopCells(topCells);
        // Appends method=post, ends the form tag and opens a hidden cOper input preset to "unset";
        // the appended text stops before that input's closing bracket.
        descriptor.formParams = descriptor.formParams + " method=post>\n<input type=hidden name=\"cOper\" value=\"unset\"";
        descriptor.setResult(new TaskQueueResult(descriptor, qDir, pszDir));
        Table table = new Table(descriptor);
        session.out.println("<SCRIPT Language=\"JavaScript\">\n");
        session.out.println(" \tvar pageContext=\"" + session.imRequest.context + "\";\n");
        session.out.println("</script>\n");
        table.printScript(params, session);
        session.out.println("</HEAD>\n");
        session.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">\n");
        TabToolbox.makeTabs(session, session.tabbean, "imadmin/srvinfo.jsp", "White");
        table.printTableTop(session);
        table.print(session);
    }

    /**
     * Prints one HTML row for a task file with these cells in order: priority, retry count, type
     * letter, file modification time, time from the name, and the raw file body. For example,
     * "7.abc_3.so" gives priority 7, retry "3" and type C. Its time "abc" is shorter than 8
     * characters, so that cell shows "-".
     */
    public static void printTaskRow(IMSession session, File f) throws IOException
    {
        String name = f.getName();
        String body = Helper.readTextFile(f.getPath());
        String prio   = "-1";
        String retry = null;
        String type  = "S";
        String time  = "";
        String mod   = Helper.longToDateTime(f.lastModified());
        String time2 = null;
        String mod2  = null;

        // task file name: <prio>.<time>_<retry>.<ext>
        try
        {
            // Each failed index lookup makes the next substring throw, and the catch keeps
            // whatever was assigned before. For example, "7.abc.so" has no '_', so p1 is -1: prio
            // becomes "7", time stays "" and retry later falls back to "0".
            int p0 = name.indexOf('.');
            int p1 = name.indexOf('_', p0 + 1);
            int p2 = name.indexOf('.', p1 + 1);
            prio   = name.substring(0, p0);
            time   = name.substring(p0 + 1, p1);
            retry = name.substring(p1 + 1, p2);
        }
        catch (Throwable t) {}
        if (retry == null)
            retry = "0";

        try
        {
            // Only the text after the last '.' is examined: "class" gives J, "so" gives C, and
            // anything else keeps S.
            String type2 = name.substring(name.lastIndexOf('.') + 1);
            if ("class".equals(type2))
                type = "J";
            else if ("so".equals(type2))
                type = "C";
        }
        catch (Throwable t) {
        }

        try
        {
            // DA_TM display is given the first 8 characters, an underscore, and the rest. Shorter
            // input throws, leaving null, which is printed as "-".
            time2 = IMType.getTypeFor("DA_TM").display(time.substring(0, 8) + "_" + time.substring(8));
        }
        catch (Throwable t) {}

        try
        {
            // The file's modification time is reformatted the same way, starting from
            // Helper.longToDateTime output.
            mod2 = IMType.getTypeFor("DA_TM").display(mod.substring(0, 8) + "_" + mod.substring(8));
        }
        catch (Throwable t) {}

        if (null == time2)
            time2 = "-";
        if (null == mod2)
            mod2  = "-";

        session.out.print("<TR>");
        // Integer.parseInt is not guarded, so a non-numeric priority throws NumberFormatException
        // out of this method after the row's opening tags were written.
        session.out.println("<TD align=right><code>"); session.out.println(Integer.parseInt(prio));
        session.out.println("</code></TD><TD align=right><code>"); session.out.println(retry);
        session.out.println("</code></TD><TD align=center>");      session.out.println(type);
        session.out.println("</TD><TD align=center>");             session.out.println(mod2);
        session.out.println("</TD><TD align=center>");             session.out.println(time2);
        session.out.println("</TD><TD><font size=-1><code>");      session.out.println(body);
        session.out.println("</code></font></TD></TR>");
    }

    /**
     * Cached TASKD_RC properties, shared by every request through these static fields.
     */
    private static IMProperties prpTaskdRC = new IMProperties();
    /**
     * Modification time of the last successful load; the starting value 0 makes the first call
     * load the file.
     */
    private static long dateTaskdRC = 0;
    /**
     * Sorted queue names, taken as the key suffixes after "QUEUE_".
     */
    private static String strQueues[] = null;

    /**
     * Synchronized so one request cannot clear the shared properties while another is loading or
     * reading the queue list. The file is reloaded only when its lastModified exceeds the stored
     * time; a missing file reports 0 and is never loaded. On IOException the properties stay
     * cleared and the stored time is unchanged, so the next call tries again.
     */
    private static synchronized void fillPrpTaskdRC()
    {
        File f = new File(IMEnv.getEnv("TASKD_RC"));
        if (f.lastModified() > dateTaskdRC)
        {
            prpTaskdRC.clear();
            FileInputStream in = null;
            try
            {
                in = new FileInputStream(f);
                prpTaskdRC.recLoad(in);
                dateTaskdRC = f.lastModified();
            }
            catch (IOException e) {
                Helper.DEBUG("TaskOperToolbox.fillPrpTaskdRC", Helper.throwable2String(e));
            }
            finally
            {
                try { if (in != null) in.close(); } catch (IOException e) {}
            }
            Vector v = new Vector();
            Enumeration e = prpTaskdRC.propertyNames();
            while (e.hasMoreElements())
            {
                String n = (String)e.nextElement();
                // A key "QUEUE_main" adds "main" to the list.
                if (n.startsWith("QUEUE_"))
                    v.add(n.substring(6));
            }
            strQueues = (String[])v.toArray(new String[0]);
            Arrays.sort(strQueues);
        }
    }

    private static boolean isTaskFileName(String name)
    {
        // Accepts only a single path component: not empty, not "." or "..", and with no slash,
        // backslash or NUL. Because names are joined to directories with "/", this keeps each file
        // inside the directory it is joined to.
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
               && name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf('\0') == -1;
    }

    /**
     * Throws on the first invalid name; a null array fails on tasks.length.
     */
    private static void checkTaskNames(String tasks[]) throws IMGeneralException
    {
        for (int i = 0; i < tasks.length; i++)
            if (!isTaskFileName(tasks[i]))
                throw new IMGeneralException("Invalid task name.",
                                             "imadmin/srvinfo.jsp", "Illegal operation", null);
    }

    /**
     * Deleting is allowed only in .failed. The queue base is the property value up to its first
     * space, so "QUEUE_main=/q/main 4" gives "/q/main/.failed". An unknown queue yields a null
     * property, and the NullPointerException from indexOf is reported as "Unknown task queue."
     * When forced, each file is deleted, ignoring the result, and the operation parameters are
     * removed before the context is saved.
     */
    public static boolean handleDeleteRequest(IMSession session, boolean force, String cQueue, String cDir, String tasks[]) throws Exception
    {
        if (!".failed".equals(cDir))
            throw new IMGeneralException("Deleting tasks is permitted only for failed tasks.",
                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
        checkTaskNames(tasks);
        fillPrpTaskdRC();
        String dir2 = null;
        try
        {
            String v = prpTaskdRC.getProperty("QUEUE_" + cQueue);
            int p = v.indexOf(" ");
            if (p != -1)
                v = v.substring(0, p);
            dir2 = v + "/" + cDir;
        }
        catch (Throwable th) {
            throw new IMGeneralException("Unknown task queue.", "imadmin/srvinfo.jsp", "Illegal operation", null);
        }
        if (force)
        {
            for (int i = 0; i < tasks.length; i++)
                new File(dir2 + "/" + tasks[i]).delete();
            session.imRequest.delProperty("cOper");
            session.imRequest.delProperty("cForce");
            session.imRequest.delProperty("cGr");
            updateContext(session);
        }
        else
            printConfirmPage(session, "Delete", tasks, dir2);
        // True means a confirmation page was printed; false means the operation was carried out.
        return !force;    
    }    
    
    /**
     * Moves tasks from .failed or .suspended back into the queue base directory, which resolves
     * the queue the same way the delete handler does. Suspended tasks keep their names; failed
     * tasks get their retry counter reset. The result of renameTo is ignored.
     */
    public static boolean handleRescheduleRequest(IMSession session, boolean force, String cQueue, String cDir, String tasks[]) throws Exception
    {
        if (!".failed".equals(cDir) && !".suspended".equals(cDir))
            throw new IMGeneralException("Rescheduling tasks is permitted only for failed or suspended tasks.",
                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
        checkTaskNames(tasks);
        fillPrpTaskdRC();
        String dir = null;
        String dir2 = null;
        try
        {
            dir = prpTaskdRC.getProperty("QUEUE_" + cQueue);
            int p = dir.indexOf(" ");
            if (p != -1)
                dir = dir.substring(0, p);
            dir2 = dir + "/" + cDir;
        }
        catch (Throwable th) {
            throw new IMGeneralException("Unknown task queue.", "imadmin/srvinfo.jsp", "Illegal operation", null);
        }
        if (force)
        {
            for (int i = 0; i < tasks.length; i++)
            {
                File f0 = new File(dir2 + "/" + tasks[i]);
                String name2 = null;
                if (".suspended".equals(cDir))
                    name2 = tasks[i];
                else
                {
                    // reset the retry counter in the file name
                    try
                    {
                        // "7.abc_3.class" gives p1 5 and p2 7, producing "7.abc_0.class". With no
                        // '_', "7.abc.class" takes the second '.' (index 5) and also becomes
                        // "7.abc_0.class". A name without a second '.' throws and keeps its
                        // original name.
                        int p1 = tasks[i].indexOf("_");
                        if (p1 == -1)
                        {
                            int p2 = tasks[i].indexOf(".", tasks[i].indexOf(".") + 1);
                            name2 = tasks[i].substring(0, p2) + "_0" + tasks[i].substring(p2);
                        }
                        else
                        {
                            int p2 = tasks[i].indexOf(".", p1 + 1);
                            name2 = tasks[i].substring(0, p1) + "_0" + tasks[i].substring(p2);
                        }
                    }
                    catch (Throwable t) {}
                    if (null == name2)
                        name2 = tasks[i];
                }
                f0.renameTo(new File(dir + "/" + name2));
            }
            session.imRequest.delProperty("cOper");
            session.imRequest.delProperty("cForce");
            session.imRequest.delProperty("cGr");
            updateContext(session);
        }
        else
            printConfirmPage(session, "Reschedule", tasks, dir2);
        return !force;    
    }

    /**
     * Moves tasks from any directory except .suspended into <base>/.suspended with the retry
     * counter reset. A non-empty cDir must be a single name component, while null or empty means
     * the queue base itself. Here a lookup failure is swallowed, leaving dir and dir2 null.
     */
    public static boolean handleSuspendRequest(IMSession session, boolean force, String cQueue, String cDir, String tasks[]) throws Exception
    {
        if (".suspended".equals(cDir))
            throw new IMGeneralException("This tasks are already suspended.",
                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
        if (cDir != null && cDir.length() > 0 && !isTaskFileName(cDir))
            throw new IMGeneralException("Invalid task directory.",
                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
        checkTaskNames(tasks);
        fillPrpTaskdRC();
        String dir = null;
        String dir2 = null;
        try
        {
            dir = prpTaskdRC.getProperty("QUEUE_" + cQueue);
            int p = dir.indexOf(" ");
            if (p != -1)
                dir = dir.substring(0, p);
            dir2 = dir + "/" + cDir;
        }
        catch (Throwable th) {}
        if (force)
        {
            List failed = new ArrayList();
            // Unless the tasks are in .failed, the daemon is first stopped with "ctrl stop soft".
            // Exit code 1 aborts with a link back to the listing, before any file is touched.
            if (!".failed".equals(cDir) && Helper.runCommandEx(
                                                               new String[] {IMEnv.getEnv("TASKD_HOME") + "/ctrl", "stop", "soft"}, null).getExitCode()
                                           == 1)
                throw new IMGeneralException("Suspend error",
                                             "imadmin/srvinfo.jsp",
                                             "Taskd could not be stopped, try again in a few minutes.",
                                             "/imadmin/taskd.jsp?cQueue=" + cQueue + "&cDir=" +
                                             TaskQueueResult.getNameForDir(cDir));
            // Declared outside the loop so the catch knows which task was being processed when
            // something threw.
            int i = 0;
            try
            {
                for (i = 0; i < tasks.length; i++)
                {
                    // Names already marked failed are skipped, and a source file that no longer
                    // exists is marked failed.
                    if (failed.contains(tasks[i]))
                        continue;
                    File f0 = new File(dir2 + "/" + tasks[i]);
                    if (!f0.exists())
                    {
                        failed.add(tasks[i]);
                        continue;
                    }
                    // reset the retry counter in the file name
                    String name2 = null;
                    try
                    {
                        int p1 = tasks[i].indexOf("_");
                        if (p1 == -1)
                        {
                            int p2 = tasks[i].indexOf(".", tasks[i].indexOf(".") + 1);
                            name2 = tasks[i].substring(0, p2) + "_0" + tasks[i].substring(p2);
                        }
                        else
                        {
                            int p2 = tasks[i].indexOf(".", p1 + 1);
                            name2 = tasks[i].substring(0, p1) + "_0" + tasks[i].substring(p2);
                        }
                    }
                    catch (Throwable t) {}
                    if (null == name2)
                        name2 = tasks[i];
                    // mkdirs creates the .suspended directory on first use; a failed rename marks
                    // the task failed.
                    File f1 = new File(dir + "/" + ".suspended" + "/" + name2);
                    f1.getParentFile().mkdirs();
                    if (!f0.renameTo(f1))
                        failed.add(tasks[i]);
                }
            }
            catch (Throwable t)
            {
                try
                {
                    // An unexpected throwable marks the current task and every later one as
                    // failed, then logs the cause.
                    for (int j = i; j < tasks.length; j++)
                    {
                        failed.add(tasks[j]);
                    }
                }
                catch (Throwable th) {
                	Helper.DEBUG("TaskOperToolbox.handleSuspendRequest", Helper.throwable2String(th));
                }
                Helper.DEBUG("TaskOperToolbox.handleSuspendRequest", Helper.throwable2String(t));
            }
            // The daemon is restarted under the same condition it was stopped, before any failure
            // is reported, so a partial failure still leaves it running.
            if (!".failed".equals(cDir))
                Helper.runCommand(new String[] {IMEnv.getEnv("TASKD_HOME") + "/ctrl", "start"});
            if (!failed.isEmpty())
                throw new IMGeneralException("Suspend error",
                                             "imadmin/srvinfo.jsp",
                                             "Suspending some task(s) failed.",
                                             "/imadmin/taskd.jsp?cQueue=" + cQueue + "&cDir=" +
                                             TaskQueueResult.getNameForDir(cDir));
            session.imRequest.delProperty("cOper");
            session.imRequest.delProperty("cForce");
            session.imRequest.delProperty("cGr");
            updateContext(session);
        }
        else
            printConfirmPage(session, "Suspend", tasks, dir2);
        return !force;    
    }

    /**
     * Changes the priority of suspended tasks only. When forced, each file in .suspended is
     * renamed in place, replacing everything before its first '.' with cPriority. For example,
     * "7.abc_3.class" with "12" becomes "12.abc_3.class". An empty cPriority renames nothing but
     * still clears the parameters. Without force, it prints its own form, with no action
     * attribute, that asks for the new priority.
     */
    public static boolean handleEditRequest(IMSession session, boolean force, String cQueue, String cDir, String tasks[]) throws Exception
    {
        if (!".suspended".equals(cDir))
            throw new IMGeneralException("Editing tasks is permitted only for suspended tasks.",
                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
        checkTaskNames(tasks);
        fillPrpTaskdRC();
        String dir = null;
        String dir2 = null;
        try
        {
            dir = prpTaskdRC.getProperty("QUEUE_" + cQueue);
            int p = dir.indexOf(" ");
            if (p != -1)
                dir = dir.substring(0, p);
            dir2 = dir + "/" + cDir;
        }
        catch (Throwable th) {
            throw new IMGeneralException("Unknown task queue.", "imadmin/srvinfo.jsp", "Illegal operation", null);
        }
        if (force)
        {
            final String cPriority = session.imRequest.getVal("cPriority");
            if (null != cPriority && cPriority.length() > 0)
            {
                for (int i = 0; i < tasks.length; i++)
                {
                    File f0 = new File(dir2, tasks[i]);
                    final String n0 = f0.getName();
                    int p = n0.indexOf(".");
                    if (p >= 0)
                    {
                        String n1 = cPriority + n0.substring(p);
                        // cPriority must contain only characters from "0..9" and produce a valid
                        // name; otherwise an exception stops the loop, and renames already done
                        // stay done. Names without a '.' are skipped.
                        if (!isTaskFileName(n1) || !Helper.containsOnly(cPriority, "0..9"))
                            throw new IMGeneralException("Invalid task priority.",
                                                         "imadmin/srvinfo.jsp", "Illegal operation", null);
                        f0.renameTo(new File(dir2, n1));
                    }
                }
            }
            session.imRequest.delProperty("cOper");
            session.imRequest.delProperty("cForce");
            session.imRequest.delProperty("cGr");
            session.imRequest.delProperty("cPriority");
            updateContext(session);
        }
        else
        {
            Table.printCommonScript(session);
            
            session.out.println("</HEAD>");
            session.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">");
            TabToolbox.makeTabs(session, session.tabbean, "imadmin/srvinfo.jsp", "White");
            session.out.println("<CENTER>");
            session.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
            session.out.println(Helper.header3D("Edit tasks"));
            session.out.println("<FORM method=\"POST\" name=\"forceForm\">");
            // cOper and cGr are removed before the context is saved so the stored context lacks
            // them, while the hidden fields below carry them again.
            session.imRequest.delProperty("cOper");
            session.imRequest.delProperty("cGr");
            session.out.println("<INPUT TYPE=HIDDEN NAME=\"cContext\" value=\"" + updateContext(session) + "\">");
            session.out.println("<INPUT TYPE=HIDDEN NAME=\"cOper\" value=\"" + "Edit" + "\">");
            for (int i = 0; i < tasks.length; i++)
                session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(tasks[i]) + "\">");
            session.out.println("<INPUT TYPE=HIDDEN NAME=\"cForce\" value=\"true\">");
            session.out.println("<TR><TD><BR><H3>Enter new priority for the tasks listed below: " +
                                "<input type=text size=4 name=\"cPriority\" value=\"\"></h3><BR><BR></TD></TR>");
            session.out.println("<TR><TD bgcolor=\"#cccccc\" align=\"right\">");
            session.out.println("<BR>");
            session.out.println("<A href=\"javascript:self.document.forceForm.submit()\">" +
                                 Button.getJsButton(session, "Apply", "") + "</A>&nbsp;&nbsp;");
            session.out.println("<A href=\"javascript:self.history.back()\">" +
                                Button.getJsButton(session, "Cancel", "") + "</A>&nbsp;&nbsp;");
            session.out.println("</TD></TR>");
            session.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" background=\"/cases/art/fieldblock.gif\">&nbsp;</TD></TR>");
            session.out.println("</TABLE>");
            session.out.println("</FORM>");
            session.out.println("<BR><BR>");
            session.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=100%>");
            for (int i = 0; i < tasks.length; i++)
                printTaskRow(session, new File(dir2 + "/" + tasks[i]));
            session.out.println("</TABLE></CENTER></BODY></HTML>");
        }
        return !force;
    }
    
    /**
     * Runs "ctrl stop" with an environment holding only HOME. It then polls checkTaskd.sh up to 20
     * times, 500 ms apart (about 10 seconds), returning true on the first exit code 1 and false if
     * none comes. Each poll result is logged.
     */
    public static boolean stopTaskd() throws IOException
    {
        final String envp[] = new String[] {"HOME=" + IMEnv.getEnv("HOME")};
        String[] cmdArray = new String[] {IMEnv.getEnv("TASKD_HOME") + "/ctrl", "stop"};
        Helper.runCommand(cmdArray, envp);
        for (int t = 0; t < 20; t++)
        {
        	RunCommandResult ret = Helper.runCommandEx(
        		new String[] {IMEnv.getEnv("IMADMIN_HOME") + "/checkTaskd.sh"}, envp);
            if (ret.getExitCode() == 1)
            { Helper.DEBUG("TaskOperToolbox.stopTaskd", "ps call returned: " + ret); return true; }
            Helper.DEBUG("TaskOperToolbox.stopTaskd", "ps call returned: " + ret);
            try { Thread.sleep(500); } catch (InterruptedException e) {}
        }
        return false;
    }
    
    /**
     * Issues "ctrl start" with the same HOME-only environment and returns without waiting for the
     * daemon.
     */
    public static void startTaskd() throws IOException
    {
        final String envp[] = new String[] {"HOME=" + IMEnv.getEnv("HOME")};
        String[] cmdArray = new String[] { IMEnv.getEnv("TASKD_HOME")+"/ctrl", "start" };
        Helper.runCommand(cmdArray, envp);
    }
        
    /**
     * Returns the context name to embed as cContext. An existing request context is passed to
     * passAsFile and returned; otherwise the name comes from backupContext.
     */
    public static String updateContext(IMSession session)
    {
        IMRequest imRequest = session.imRequest;
        String cc = imRequest.context;
        if (cc == null || cc.length() == 0)
            cc = imRequest.backupContext();
        else
            imRequest.passAsFile(cc);
        return cc;
    }

    /**
     * Checks the names again because it is public and can be called directly. It removes cOper and
     * cGr before saving the context. The hidden form posts the same cOper, one cGr per task and
     * cForce=true to taskd.jsp, so confirming reaches the handler's force branch. cOper is also
     * inserted into the question text, and each task is then listed with printTaskRow from dir.
     */
    public static void printConfirmPage(IMSession session, String cOper, String tasks[], String dir) throws Exception
    {
        checkTaskNames(tasks);
        session.imRequest.delProperty("cOper");
        session.imRequest.delProperty("cGr");
        final String context = updateContext(session);
        Table.printCommonScript(session);
        session.out.println("</HEAD>");
        session.out.println("<BODY bgcolor=\"white\" text=\"black\" link=\"#0000FF\" vlink=\"#0000FF\" alink=\"#0000FF\">");
        TabToolbox.makeTabs(session, session.tabbean, "imadmin/srvinfo.jsp", "White");
        session.out.println("<CENTER>");
        session.out.println("<FORM action=\"/imadmin/taskd.jsp\" method=\"POST\" name=\"forceForm\">");
        session.out.println("<INPUT TYPE=HIDDEN NAME=\"cContext\" value=\"" + context + "\">");
        session.out.println("<INPUT TYPE=HIDDEN NAME=\"cOper\" value=\"" + cOper + "\">");
        for (int i = 0; i < tasks.length; i++)
            session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(tasks[i]) + "\">");
        session.out.println("<INPUT TYPE=HIDDEN NAME=\"cForce\" value=\"true\">");
        session.out.println("</FORM>");
        session.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
        session.out.println(Helper.header3D("Confirmation"));
        session.out.println("<TR><TD><BR><H3>Are you sure you want to " +
                            cOper + " the task(s) listed below?</h3><BR><BR></TD></TR>");
        session.out.println("<TR><TD bgcolor=\"#cccccc\" align=\"right\">");
        session.out.println("<BR>");
        session.out.println("<A href=\"javascript:self.document.forceForm.submit()\"><IMG src=\"/cases/art/yesb.gif\" border=\"none\"></A>&nbsp;&nbsp;");
        session.out.println("<A href=\"javascript:self.history.back()\">" +
                             Button.getJsButton(session, "Cancel", "") + "</A>&nbsp;&nbsp;");
        session.out.println("</TD></TR>");
        session.out.println("<TR><TD height=18 bgcolor=\"#cccccc\" background=\"/cases/art/fieldblock.gif\">&nbsp;</TD></TR>");
        session.out.println("</TABLE>");
        session.out.println("<BR><BR>");
        session.out.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=100%>");
        for (int i = 0; i < tasks.length; i++)
            printTaskRow(session, new File(dir + "/" + tasks[i]));
        session.out.println("</TABLE></CENTER></BODY></HTML>");
    }

}
