/*
 * Exercises ArchiveRetrieve.getStudies, which takes study UIDs mapped to the device that holds
 * each study and returns null on success or an error message. setUp installs a tree of SELF, its
 * child NEXT and NEXT's child FAR, and registers NEXT as an HTTP target. It also starts an
 * HttpServer on NEXT's address that records each decoded get.jsp query and answers with the status
 * in answer; tearDown undoes all three. Results are read back from NET queue task files,
 * storestate.rec, STUDYDIR referrers and the user file. The fields user, peer and answer feed
 * retrieve() and the handler, so a test sets them before it calls retrieve().
 */
package mellevex.archive;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Retrieves through ArchiveRetrieve.getStudies on the sample installation ($IMHOME). */
public class ArchiveRetrieveTest {
    // this device SELF, its child NEXT (a server on NEXT_HOST) and NEXT's child FAR
    static final String NEXT_HOST = "127.0.6.20";
    Path dotcomRec = Paths.get(IMEnv.getEnv("CONF"), "dotcom.rec");
    byte[] savedDotcom;
    HttpServer next;
    /**
     * One decoded query string per request the server received; a fresh Vector per test, since
     * JUnit makes a new instance for each.
     */
    Vector queries = new Vector();
    /**
     * HTTP status the server sends; 404 makes getStudies return the reason phrase "Not Found".
     */
    int answer = 200;
    /**
     * Becomes the session's regID; the no-user case sets it to null.
     */
    String user = "bob";
    /**
     * Caller description passed to ArchiveRetrieve; null unless a test sets an ID that is in no
     * dotcom.rec.
     */
    Properties peer = null;

    @Before
    public void setUp() throws Exception {
        savedDotcom = Files.readAllBytes(dotcomRec);
        Files.write(dotcomRec, ("Self=\"SELF\"\nDevices=\"SELF NEXT FAR\"\nNEXT.Parent=\"SELF\"\n"
                                +"FAR.Parent=\"NEXT\"\n").getBytes());
        Statement st = IMEnv.getDB().createStatement();
        // replace into overwrites a NEXT row left by an earlier run instead of failing on the
        // duplicate ID.
        st.executeUpdate("replace into "+IMEnv.getEnv("TARGETTBL")
                         +" (ID, HOST, PROTOCOL, TYPE) values ('NEXT', '"+NEXT_HOST+"', 'H', 'C')");
        // Binds NEXT_HOST on the installation's HTTP_PORT, the address the target row gives for
        // NEXT; backlog 0 takes the system default.
        next = HttpServer.create(new InetSocketAddress(NEXT_HOST,
                                 Integer.parseInt(IMEnv.getEnv("HTTP_PORT"))), 0);
        next.createContext("/archive/get.jsp", exchange -> {
            // Decoded so the assertions can match plain text such as "cDevStudy=NEXT <uid>".
            queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            // A response length of -1 sends headers with no body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        next.start();
    }

    @After
    public void tearDown() throws Exception {
        next.stop(0);
        IMEnv.getDB().createStatement().executeUpdate("delete from "+IMEnv.getEnv("TARGETTBL")
                                                      +" where ID='NEXT'");
        Files.write(dotcomRec, savedDotcom);
    }

    @Test
    public void queuesRetrieveFromLocalArchiveAndQueryRetrieveDevice() throws Exception {
        String local = study("local"), qr = study("qr");
        Properties studies = new Properties();
        studies.setProperty(local, "SELF");
        studies.setProperty(qr, "QR1@SELF");
        // null means every study was handled without error.
        assertNull(retrieve(false, studies));

        // A study held by SELF is fetched with get.sh at priority 0095. QR1@SELF goes through
        // retrieve.sh at priority 0210, with QR1 as -h, SELF as -d and the user as -u.
        assertEquals("0095 "+IMEnv.getEnv("ARCHIVE_HOME")+"/get.sh \""+local+"\"", task(local));
        assertEquals("0210 "+IMEnv.getEnv("QR_HOME")+"/retrieve.sh -h \"QR1\" -d \"SELF\" -s \""
                     +qr+"\" -u \"bob\"", task(qr));
        StoreState state = state(local);
        assertEquals("Process", state.getAttribute("ProcessMode"));
        assertEquals("Staged", state.getAttribute("StageState"));
        assertEquals("yes", state.getAttribute("Retrieved"));
        assertEquals("yes", state.getAttribute("StudyOwner"));
        // The local retrieve holds an archive_SELF_get reference on the study folder, and the
        // requesting user is written to .info/user.
        assertTrue(referrers(local).contains("archive_SELF_get"));
        assertEquals("bob", new String(Files.readAllBytes(
            Paths.get(IMEnv.getEnv("DICOM_DATA"), local, ".info", "user"))).trim());

        // a request without a user is queued all the same
        String noUser = study("nouser");
        studies = new Properties();
        studies.setProperty(noUser, "SELF");
        // Only the session's user changes; the study is still queued.
        user = null;
        assertNull(retrieve(false, studies));
        assertTrue(task(noUser).startsWith("0095 "));
    }

    @Test
    public void skipsStagedStudyUnlessForced() throws Exception {
        String staged = study("staged");
        writeState(staged, "ProcessMode=\"Process\"\nStageState=\"Staged\"\n");
        Properties studies = new Properties();
        studies.setProperty(staged, "SELF");
        // A study already Staged is neither queued nor failed; forced=true queues get.sh anyway.
        assertNull(retrieve(false, studies));
        assertNull(task(staged));
        assertNull(retrieve(true, studies));
        assertTrue(task(staged).startsWith("0095 "));
    }

    @Test
    public void asksEachNeighbourOnceForAllStudiesRoutedThroughIt() throws Exception {
        String atNext = study("next"), atFar = study("far");
        Properties studies = new Properties();
        studies.setProperty(atNext, "NEXT");
        studies.setProperty(atFar, "FAR");
        assertNull(retrieve(false, studies));

        // FAR is reached through NEXT, so both studies go in a single request to NEXT, with the
        // user appended last as cUser.
        assertEquals(1, queries.size());
        String query = (String) queries.get(0);
        assertTrue(query, query.contains("cDevStudy=NEXT "+atNext));
        assertTrue(query, query.contains("cDevStudy=FAR "+atFar));
        assertTrue(query, query.endsWith("&cUser=bob"));
        // both are owned by the neighbour they come through
        assertEquals("NEXT", state(atNext).getAttribute("OwnerDevice"));
        // Each study is owned by NEXT, the neighbour it comes through, not by FAR; NEXT's studies
        // get no local task but a child_NEXT reference.
        assertEquals("NEXT", state(atFar).getAttribute("OwnerDevice"));
        assertNull(task(atNext));
        assertTrue(referrers(atNext).contains("child_NEXT"));
    }

    @Test
    public void forwardsExistingObjectsToACallerOutsideTheDeviceTree() throws Exception {
        // a workstation's target row: its ID is in no dotcom.rec
        String study = study("ws");
        writeState(study, "ProcessMode=\"Process\"\nStageState=\"None\"\n");
        // An object already in the study folder, which the caller WS1 is to receive.
        Files.write(Paths.get(IMEnv.getEnv("DICOM_DATA"), study, "IMG1"), "image".getBytes());
        peer = new Properties();
        peer.setProperty("ID", "WS1");
        Properties studies = new Properties();
        studies.setProperty(study, "SELF");
        assertNull(retrieve(false, studies));
        Path log = Paths.get(IMEnv.getEnv("IMHOME"), "cases", "dcfwd.log");
        // Polls up to 50 × 100 ms for dcfwd.log to mention the study, since it may be written
        // after getStudies returns; if the log never appears, the read below throws.
        for (int i = 0; i < 50 && !(Files.exists(log) && new String(Files.readAllBytes(log)).contains(study)); i++) {
            Thread.sleep(100);
        }
        // The forward goes to WS1 and names the user as retrieve/bob.
        assertTrue(new String(Files.readAllBytes(log)).contains("-s "+study+" -H WS1 -u retrieve/bob"));
    }

    @Test
    public void rollsBackStudiesNotCompletedWhenRetrieveFails() throws Exception {
        // a failure while preparing (no route) stops before anything is queued
        String local = study("local"), nowhere = study("nowhere");
        writeState(local, "ProcessMode=\"Deleted\"\n");
        Properties studies = new Properties();
        studies.setProperty(local, "SELF");
        studies.setProperty(nowhere, "NOWHERE");
        // NOWHERE is not in the tree, so the whole request fails before the local study gets a
        // task, a stage state or a reference.
        assertEquals("Could not determine route toward NOWHERE", retrieve(false, studies));
        assertNull(task(local));
        assertNull(state(local).getAttribute("StageState"));
        assertTrue(referrers(local).isEmpty());

        // the neighbour answers an error: its study is rolled back, one already here is kept
        String here = study("here"), remote = study("remote");
        writeState(here, "ProcessMode=\"Process\"\nStageState=\"None\"\n");
        writeState(remote, "ProcessMode=\"Deleted\"\n");
        studies = new Properties();
        studies.setProperty(here, "SELF");
        studies.setProperty(remote, "NEXT");
        answer = 404;
        // The error is NEXT's reason phrase, and NEXT was asked exactly once.
        assertEquals("Not Found", retrieve(false, studies));
        assertEquals(1, queries.size());
        // The remote study is back to Deleted with no stage state, owner or reference, while the
        // local study keeps archive_SELF_get.
        StoreState state = state(remote);
        assertEquals("Deleted", state.getAttribute("ProcessMode"));
        assertNull(state.getAttribute("StageState"));
        assertNull(state.getAttribute("OwnerDevice"));
        assertTrue(referrers(remote).isEmpty());
        assertTrue(referrers(here).contains("archive_SELF_get"));

        // the neighbour that owns it already held a copy (staged, referenced): its reference stays
        String held = study("held");
        // held was staged on NEXT and referenced by it before the call, and that state survives
        // the rollback.
        writeState(held, "ProcessMode=\"Deleted\"\nStudyOwner=\"yes\"\nStagedDevices=\"NEXT\"\n");
        ReferenceCounter.createReference("STUDYDIR", held, "child_NEXT");
        studies = new Properties();
        studies.setProperty(held, "NEXT");
        assertEquals("Not Found", retrieve(false, studies));
        assertEquals("NEXT", state(held).getAttribute("StagedDevices"));
        assertTrue(referrers(held).contains("child_NEXT"));
    }

    String retrieve(boolean forced, Properties studies) {
        IMSession session = new IMSession();
        session.regID = user;
        // Builds a new session on each call so changes to user take effect.
        return new ArchiveRetrieve(session, peer, forced).getStudies(studies);
    }

    static String study(String name) {
        // The name and nanoTime make each UID unique to its test and run.
        return "1.2.826.0.1."+name+"."+System.nanoTime();
    }

    static void writeState(String study, String text) throws IOException {
        Path info = Paths.get(IMEnv.getEnv("DICOM_DATA"), study, ".info");
        // createDirectories also creates the study folder and does nothing if it already exists.
        Files.createDirectories(info);
        Files.write(info.resolve("storestate.rec"), text.getBytes());
    }

    static StoreState state(String study) throws Exception {
        StoreState state = new StoreState(study);
        state.load();
        return state;
    }

    static java.util.Set referrers(String study) {
        ReferenceCounter counter = new ReferenceCounter("STUDYDIR", study);
        try {
            // A missing counter file throws on load and gives an empty set.
            counter.load();
        } catch (IOException missing) {
            return new java.util.HashSet();
        }
        return counter.copyReferrers().keySet();
    }

    /** "<priority> <command>" of the NET queue task naming the study, null when there is none */
    static String task(String study) throws IOException {
        // The first regular file naming the study wins; its first four name characters are the
        // priority, and the shell redirection is stripped from the command.
        for (File file : new File(IMEnv.getEnv("TASKD_NET_QUEUE")).listFiles(File::isFile)) {
            String command = new String(Files.readAllBytes(file.toPath()));
            if (command.contains(study)) {
                return file.getName().substring(0, 4)+" "+command.replace(" >/dev/null 2>/dev/null", "").trim();
            }
        }
        return null;
    }
}
