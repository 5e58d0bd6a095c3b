/*
 * Drives the task queue page's listing, delete, reschedule, suspend and edit handlers against real
 * files in the folder named by TASKD_NET_QUEUE. Each test first creates task files whose names
 * embed TIME. It then builds a session whose request answers only parameter lookups and whose
 * output lands in page. Finally it calls a handler and checks the printed HTML and which files
 * exist afterwards. After every test, removeTasks deletes the files carrying TIME from the queue
 * folder and its .failed and .suspended subfolders.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;
import mellevex.imtables.TaskQueueResult;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** The task queue page's work on the sample installation's NET queue (conf/env.sh). */
public class TaskOperToolboxTest {

    /**
     * The environment variable must be set: if it is not, getenv returns null, new File throws
     * NullPointerException and the class cannot load.
     */
    private static final File QUEUE = new File(System.getenv("TASKD_NET_QUEUE"));
    /** The time in the names of this run's task files (a year no task of another test has). */
    private static final String TIME = "2031" + new SimpleDateFormat("MMddHHmmss").format(new Date());
    /**
     * JUnit makes a fresh test instance per test method, so this buffer starts empty in each test
     * and is shared by every session that test builds.
     */
    private final StringWriter page = new StringWriter();

    /** A task file in the NET queue's folder dir; its command names the test run. */
    private static String task(String dir, String name) throws IOException {
        File file = new File(new File(QUEUE, dir), name);
        // The subfolder may not exist yet, and Files.write would fail without it.
        file.getParentFile().mkdirs();
        // The command text contains TIME, so the command column printed for this file can be
        // matched to this run.
        Files.write(file.toPath(), ("echo " + TIME).getBytes());
        return name;
    }

    private static boolean exists(String dir, String name) {
        return new File(new File(QUEUE, dir), name).exists();
    }

    @After
    public void removeTasks() {
        // listFiles returns null for a missing folder, which would make the loop throw; not every
        // test puts a file in .suspended, so it is created first. The queue folder and .failed are
        // assumed to exist.
        new File(QUEUE, ".suspended").mkdirs();
        // The filter keeps only names containing TIME, so files of other runs are left alone.
        for (String dir : new String[] {"", ".failed", ".suspended"})
            for (File file : new File(QUEUE, dir).listFiles((folder, name) -> name.contains(TIME)))
                file.delete();
    }

    /** A signed-in session with these rights, its request with these parameters, its page in `page`. */
    private IMSession session(String rights, String... parameters) {
        final Map<String, String> values = new HashMap<String, String>();
        // Parameters come as name, value pairs, so the loop steps by 2: ("cRows", "2") becomes
        // cRows -> 2. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < parameters.length; i += 2)
            values.put(parameters[i], parameters[i + 1]);
        IMSession session = new IMSession();
        // The proxy answers getParameter from the map (null for an absent name) and
        // getParameterNames with the map's keys; every other request method returns null.
        session.request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) ->
                "getParameter".equals(method.getName()) ? values.get(args[0])
                : "getParameterNames".equals(method.getName()) ? Collections.enumeration(values.keySet()) : null);
        session.out = new PageWriter(page);
        session.regRights = rights;
        session.tabbean = new TabBean();
        session.imRequest = new IMRequest(session, true);
        return session;
    }

    @Test
    public void listsFailedTasksAndDeletesTheTickedOnes() throws Exception {
        String low = task(".failed", "0010." + TIME + "1_1.sh");
        String high = task(".failed", "0030." + TIME + "2_4.class");
        String middle = task(".failed", "0020." + TIME + "3_2.sh");
        // Sorting on -PRIO orders 0030, 0020, 0010, and cRows 2 keeps the first two, so low falls
        // off the page. The footer still counts all 3 matches, which at 2 rows a page makes 2
        // pages.
        TaskOperToolbox.printTable(session("A", "cFilter_CMD", TIME, "cSort1", "-PRIO", "cRows", "2"), "NET", ".failed");
        String table = page.toString();
        assertTrue(table, table.indexOf(high) > 0 && table.indexOf(high) < table.indexOf(middle));
        assertFalse(table.contains(low));
        // The name 0030.…2_4.class must show as priority 30, retry 4 and type J.
        assertTrue(table.contains("of 2 (3 rows)") && table.contains("<TD>30</TD><TD>4</TD><TD>J</TD>"));

        IMSession session = session("A", "cQueue", "NET", "cDir", ".failed");
        // With false, the handler only prints the confirmation and returns true; the files stay
        // until the confirmed call.
        assertTrue(TaskOperToolbox.handleDeleteRequest(session, false, "NET", ".failed", new String[] {high, middle}));
        assertTrue(page.toString().contains("Are you sure you want to Delete the task(s) listed below?"));
        assertTrue(exists(".failed", high));
        // With true, the ticked tasks are deleted and false is returned, while the unticked low
        // task is kept.
        assertFalse(TaskOperToolbox.handleDeleteRequest(session, true, "NET", ".failed", new String[] {high, middle}));
        assertFalse(exists(".failed", high) || exists(".failed", middle));
        assertTrue(exists(".failed", low));
    }

    @Test
    public void readsPriorityTimeRetryAndTypeFromTheName() throws Exception {
        String named = task(".failed", "0197." + TIME + "_3.class");
        String bare = task(".failed", "0005." + TIME + ".so");
        // With TIME 20310412153007, this builds "2031-04-12 15:30:07", the time the named task
        // must show.
        String expected = "2031-" + TIME.substring(4, 6) + "-" + TIME.substring(6, 8) + " " + TIME.substring(8, 10)
                          + ":" + TIME.substring(10, 12) + ":" + TIME.substring(12, 14);
        IMSession session = session("A");
        TaskOperToolbox.printTaskRow(session, new File(new File(QUEUE, ".failed"), named));
        TaskOperToolbox.printTaskRow(session, new File(new File(QUEUE, ".failed"), bare));
        // Each tag, with the spaces around it, becomes a pipe and runs of pipes collapse, so
        // "<TR><TD>197</TD>" reads "|197|".
        String rows = page.toString().replaceAll("\\s*<[^>]*>\\s*", "|").replaceAll("\\|+", "|");
        Map<String, Map<String, String>> listed = new HashMap<String, Map<String, String>>();
        // The rows read from the same folder, keyed by file name, give the six values each printed
        // row must match in order.
        for (Object row : new TaskQueueResult(null, "NET", ".failed").rows)
            listed.put((String) ((Map) row).get("TSKF"), (Map<String, String>) row);
        String shown = "";
        for (String name : new String[] {named, bare})
            for (String field : new String[] {"PRIO", "RETRY", "TYPE", "MOD", "TIME", "CMD"})
                shown += "|" + listed.get(name).get(field);
        assertEquals(shown + "|", rows);
        // Leading zeros are dropped from the priority. A name without the _retry part shows retry
        // 0 and a time of "-", and .so shows as type C.
        assertTrue(rows, rows.startsWith("|197|3|J|") && rows.endsWith("|" + expected + "|echo " + TIME + "|5|0|C|"
                                                                 + listed.get(bare).get("MOD") + "|-|echo " + TIME + "|"));
    }

    @Test
    public void reschedulesSuspendsAndEditsWithTheRetryCounterReset() throws Exception {
        String failed = task(".failed", "0197." + TIME + "_3.class");
        String suspended = task(".suspended", "0050." + TIME + "_2.sh");
        String queued = task("", "0100." + TIME + "_2.sh");
        String bare = task(".failed", "0060." + TIME + ".sh");
        TaskOperToolbox.handleRescheduleRequest(session("A"), true, "NET", ".failed", new String[] {failed});
        // Rescheduling from .failed moves the task into the queue folder and resets its retry
        // count: _3 becomes _0.
        assertTrue(exists("", "0197." + TIME + "_0.class") && !exists(".failed", failed));
        TaskOperToolbox.handleRescheduleRequest(session("A"), true, "NET", ".suspended", new String[] {suspended});
        // From .suspended, the name moves back unchanged, keeping _2.
        assertTrue(exists("", suspended));

        TaskOperToolbox.handleSuspendRequest(session("A"), true, "NET", "", new String[] {queued});
        // Suspending also resets the count, so 0100…_2.sh becomes 0100…_0.sh in .suspended.
        assertTrue(exists(".suspended", "0100." + TIME + "_0.sh") && !exists("", queued));
        assertEquals("running\n", new String(Files.readAllBytes(new File(System.getenv("IMHOME"), "taskd.state").toPath())));
        TaskOperToolbox.handleSuspendRequest(session("A"), true, "NET", ".failed", new String[] {bare});
        // A failed name without a retry part gains _0.
        assertTrue(exists(".suspended", "0060." + TIME + "_0.sh"));

        // The new priority replaces the leading field, renaming 0100… to 0070….
        TaskOperToolbox.handleEditRequest(session("A", "cPriority", "0070"), true, "NET", ".suspended",
                                          new String[] {"0100." + TIME + "_0.sh"});
        assertTrue(exists(".suspended", "0070." + TIME + "_0.sh"));
    }

    @Test
    public void offersAndAllowsOperationsOnlyWhereTheyBelong() throws Exception {
        String failed = task(".failed", "0010." + TIME + "_1.sh");
        task("", "0020." + TIME + "_0.sh");
        String suspended = task(".suspended", "0030." + TIME + "_0.sh");
        // Each row gives the operation, folder, task name and expected message. cPriority "high"
        // is not a number, which is what makes the last Edit case fail.
        Object[][] refused = {
            {"Delete", "", failed, "Deleting tasks is permitted only for failed tasks."},
            {"Reschedule", "", failed, "Rescheduling tasks is permitted only for failed or suspended tasks."},
            {"Suspend", ".suspended", failed, "This tasks are already suspended."},
            {"Edit", ".failed", failed, "Editing tasks is permitted only for suspended tasks."},
            {"Delete", ".failed", "../" + failed, "Invalid task name."},
            {"Reschedule", ".failed", "..", "Invalid task name."},
            {"Suspend", "../queue", failed, "Invalid task directory."},
            {"Edit", ".suspended", suspended, "Invalid task priority."},
        };
        for (Object[] c : refused) {
            try {
                IMSession session = session("A", "cPriority", "high");
                String dir = (String) c[1];
                String[] tasks = {(String) c[2]};
                if ("Delete".equals(c[0]))
                    TaskOperToolbox.handleDeleteRequest(session, true, "NET", dir, tasks);
                else if ("Reschedule".equals(c[0]))
                    TaskOperToolbox.handleRescheduleRequest(session, true, "NET", dir, tasks);
                else if ("Suspend".equals(c[0]))
                    TaskOperToolbox.handleSuspendRequest(session, true, "NET", dir, tasks);
                else
                    TaskOperToolbox.handleEditRequest(session, true, "NET", dir, tasks);
                // fail throws AssertionError, not IMGeneralException, so it escapes the catch and
                // ends the test if a handler accepts a case.
                fail(c[0] + " in '" + dir + "' of " + c[2]);
            } catch (IMGeneralException e) {
                // Every refusal must carry the title "Illegal operation" along with its message.
                assertEquals(c[3] + " Illegal operation", e.getMessage() + " " + e.title);
            }
        }
        // None of the refused calls may have moved or removed a file.
        assertTrue(exists(".failed", failed) && exists(".suspended", suspended));

        // With rights O, the failed table's operation menu must offer Reschedule and then Delete,
        // with no Suspend.
        TaskOperToolbox.printTable(session("O", "cFilter_CMD", TIME), "NET", ".failed");
        assertTrue(page.toString().contains("\"Reschedule\">Reschedule<OPTION VALUE=\"Delete\">Delete</SELECT>"));
        assertFalse(page.toString().contains("Suspend"));
        // page is shared, so it is cleared before the second table is printed.
        page.getBuffer().setLength(0);
        TaskOperToolbox.printTable(session("O", "cFilter_CMD", TIME), "NET", "");
        // Tasks in the queue folder itself are listed without any operation menu.
        assertTrue(page.toString().contains("<TD>20</TD>") && !page.toString().contains("SELECT onChange"));
    }

    @Test
    public void escapesTaskNamesInTheConfirmAndEditForms() throws Exception {
        // The quote and <b> inside the name test that the forms escape what they echo.
        String failed = task(".failed", "0010." + TIME + "\"<b>_1.sh");
        String suspended = task(".suspended", "0050." + TIME + "\"<b>_0.sh");
        TaskOperToolbox.handleDeleteRequest(session("A"), false, "NET", ".failed", new String[] {failed});
        TaskOperToolbox.handleEditRequest(session("A"), false, "NET", ".suspended", new String[] {suspended});
        String forms = page.toString();
        assertTrue(forms, forms.contains("NAME=\"cGr\" value=\"0010." + TIME + "&quot;&lt;b&gt;_1.sh\">")
                          && forms.contains("NAME=\"cGr\" value=\"0050." + TIME + "&quot;&lt;b&gt;_0.sh\">"));
        // The raw quote-and-tag sequence must appear nowhere, not just outside the two hidden
        // fields.
        assertFalse(forms, forms.contains("\"<b>"));
    }
}
