package mellevex.checkintegrity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * This device asks a neighbour over HTTP. The neighbour is played by a server on 127.0.5.20:80
 * that answers like the checkintegrity pages: it finds the caller by its address in TARGETTBL.
 */
public class NeighbourExchangeTest {

    /**
     * All three IDs share the "remote-test-" prefix that the LIKE pattern in stopNeighbour
     * deletes.
     */
    static final String NEIGHBOUR = "remote-test-neighbour", CALLER = "remote-test-caller", DOWN = "remote-test-down";

    interface Page {
        /**
         * params holds the decoded form fields. peer is the TARGETTBL ID found for the caller's
         * address, or null if no row matches.
         */
        void answer(Properties params, String peer, Writer out) throws Exception;
    }

    HttpServer server;

    @Before
    public void startNeighbour() throws Exception {
        targetRow(NEIGHBOUR, "127.0.5.20");
        targetRow(CALLER, IMEnv.getEnv("SERVERIP"));
        targetRow(DOWN, "127.0.5.21");
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.5.20", 80), 0);
        // Evaluates ownership of the requested study as seen by the calling device and answers
        // with one "#STUDY_OWNER: " line.
        serve("/checkintegrity/getOwnerStatus.jsp", (params, peer, out) -> out.write("#STUDY_OWNER: "
            + StudyIntegrity.ownerStatus2String(new StudyIntegrity(params.getProperty("cStudy"), new ErrorList(), peer).getOwnershipStatus())));
        serve("/checkintegrity/collectTasks.jsp", (params, peer, out) -> {
            Properties macros = new Properties();
            for (String name : params.stringPropertyNames()) {
                if (name.startsWith("cMacro_")) {
                    // Strips the seven-character "cMacro_" prefix, so cMacro_STUDY becomes the
                    // STUDY macro.
                    macros.setProperty(name.substring(7), params.getProperty(name));
                }
            }
            TaskFinder finder = new TaskFinder(out, params.getProperty("cTargetDevice"), peer);
            finder.findTaskForReference(params.getProperty("cReferenceType"), params.getProperty("cReference"), macros);
            // The result line is written before the task list.
            out.write("#RESULT: OK\n");
            finder.writeTaskList(null, out);
        });
        // Started only after both contexts exist, so no request reaches a path that is not yet
        // registered.
        server.start();
    }

    @After
    public void stopNeighbour() throws Exception {
        server.stop(0);
        // Removes every target row this class inserted, including the down device, so the next
        // test's inserts do not collide.
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("delete from " + IMEnv.getEnv("TARGETTBL") + " where ID like ?");
        stmt.setString(1, "remote-test-%");
        stmt.executeUpdate();
        stmt.close();
    }

    @Test
    public void ownerStatusIsComparedWithTheNeighbours() throws Exception {
        String study = "remote-owner-" + System.nanoTime();
        // the neighbour holds the study for the caller: STAGED as the caller sees it
        new StoreState(study).modify(new Vector(Arrays.asList("--setowner", CALLER)));
        ErrorList errors = new ErrorList();
        StudyIntegrity self = new StudyIntegrity(study, errors, null, null, StudyIntegrity.OWNER_STATUS_UNKNOWN, "partial");
        // The neighbour reports the study as staged for the caller. An expected STAGED status
        // matches and adds no error, while an expected OWNER status adds one
        // OwnershipConsistencyError.
        self.checkOwnershipOnDevice(NEIGHBOUR, StudyIntegrity.OWNER_STATUS_STAGED);
        assertEquals(0, errors.size());
        self.checkOwnershipOnDevice(NEIGHBOUR, StudyIntegrity.OWNER_STATUS_OWNER);
        assertEquals(1, errors.size());
        assertTrue(errors.first() instanceof OwnershipConsistencyError);
        try {
            // Nothing listens on the DOWN device's address. The check throws IMException naming
            // the device instead of reporting any status.
            self.checkOwnershipOnDevice(DOWN, StudyIntegrity.OWNER_STATUS_NONE);
            fail("a device that does not answer is no status");
        } catch (mellevex.exception.IMException e) {
            assertEquals("HTTP page could not be retrieved from " + DOWN, e.getMessage());
        }
    }

    @Test
    public void remoteTasksAreReadBack() throws Exception {
        String study = "remote-task-" + System.nanoTime();
        String self = IMEnv.getDotcomConfig().getSelfId();
        // The neighbour runs in this same installation, so it looks in this net queue and finds
        // the task written here.
        File task = new File(IMEnv.getEnv("TASKD_NET_QUEUE"), "0100." + System.nanoTime() + "_0.sh");
        Files.write(task.toPath(), ("/archive/getobject.sh " + study + "\n").getBytes());
        try {
            Properties macros = new Properties();
            macros.setProperty("STUDY", study);
            TaskFinder finder = new TaskFinder(null, self);
            // Sends STUDYDIR, archive_get and the STUDY macro to the neighbour's collectTasks
            // page. One task comes back with its command, file name and this device's ID as target
            // device.
            finder.collectRemoteTasks("STUDYDIR", "archive_get", macros, NEIGHBOUR);
            assertEquals(1, finder.m_tasks.size());
            Task found = (Task) finder.m_tasks.getFirst();
            assertEquals("/archive/getobject.sh " + study, found.getCommand());
            assertEquals(task.getPath(), found.getFileName());
            assertEquals(self, found.getDevice());
        } finally {
            task.delete();
        }
    }

    static void targetRow(String id, String host) throws Exception {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("insert into " + IMEnv.getEnv("TARGETTBL") + " (ID, HOST, PROTOCOL, TYPE) values (?, ?, 'N', 'C')");
        stmt.setString(1, id);
        stmt.setString(2, host);
        stmt.executeUpdate();
        stmt.close();
    }

    void serve(String path, Page page) {
        // The answer is turned into UTF-8 bytes before the headers are sent, because the length
        // passed to sendResponseHeaders must be the byte count. Any exception from the page
        // becomes a 500 response carrying the exception text.
        server.createContext(path, exchange -> {
            byte[] answer;
            try {
                answer = run(exchange, page).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
            } catch (Exception e) {
                answer = e.toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(500, answer.length);
            }
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    static String run(HttpExchange exchange, Page page) throws Exception {
        Properties params = new Properties();
        // The "\A" delimiter makes Scanner return the whole request body as one token.
        String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        for (String pair : form.split("&")) {
            // Each pair is split at its first '=', so a value may itself contain '='.
            params.setProperty(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID from " + IMEnv.getEnv("TARGETTBL") + " where HOST=?");
        // The peer is looked up by the connection's source address.
        stmt.setString(1, exchange.getRemoteAddress().getAddress().getHostAddress());
        ResultSet rs = stmt.executeQuery();
        String peer = rs.next() ? rs.getString("ID") : null;
        stmt.close();
        StringWriter out = new StringWriter();
        page.answer(params, peer, out);
        return out.toString();
    }

    @Test
    public void failedTaskIsCheckedInTheArchiveAndRemoved() throws Exception {
        // Reads the whole request and answers "OK\n", whose three bytes match the declared length.
        server.createContext("/checkintegrity/checkInArchive.jsp", exchange -> {
            new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("OK\n".getBytes("UTF-8"));
            exchange.close();
        });
        String study = CheckStudyTest.makeStudy();
        File task = new File(IMEnv.getEnv("TASKD_NET_QUEUE"), ".failed/0100." + System.nanoTime() + "_2.sh");
        task.getParentFile().mkdirs();
        Files.write(task.toPath(), ("/put.sh " + study + " IMG1\n").getBytes());
        String dotcom = IMEnv.getEnv("CONF") + "/dotcom.rec";
        String saved = Helper.readTextFile(dotcom);
        // Same archive flag as in IntegrityCasesTest. The finally block restores the file and
        // removes the comparison file left in TMP.
        Helper.writeTextFile(dotcom, saved + "\nSELF.Archive=\"yes\"\n");
        ErrorList list = IntegrityRulesTest.errorList("CheckInArchive.archived=\"removereference\"\n");
        try {
            assertTrue(new CheckInArchive(NEIGHBOUR, study, "IMG1", task.getPath()).recover(list, 3, new StringWriter()));
        } finally {
            Helper.writeTextFile(dotcom, saved);
            new File(IMEnv.getEnv("TMP") + "/ci_objdiff." + study + "_IMG1").delete();
        }
        // Waits up to 50 × 100 ms = 5 s for the task file to go, since it may be removed after
        // recover has returned.
        for (int i = 0; i < 50 && task.exists(); i++) Thread.sleep(100);
        assertFalse(task.exists());
        assertTrue(list.add(new CheckInArchive(NEIGHBOUR, study, "IMG1", "task1")));
        assertTrue(list.add(new CheckInArchive(NEIGHBOUR, study, "IMG1", "task2")));
        // Errors that differ only in task name, or in the extra reference-type argument, are all
        // distinct, so each add returns true.
        assertTrue(list.add(new CheckInArchive(NEIGHBOUR, study, "IMG1", "database", "OBJECTFILE")));
        assertEquals(3, list.size());
    }
}
