/*
 * Checks where the auto-forward job sends a CT or a dummy object, given the device tree in
 * dotcom.rec and the ArchiveDevice in the study's storestate. Each test writes the configuration
 * through the DcAutoForwardTest helpers. outcome() then runs the job once on a fresh study and
 * reduces the NET queue to a return code, a sorted set of forward targets and a put marker.
 * dotcom.rec and archive.rec are saved before each test and written back after it, so a test may
 * overwrite either file.
 */
package cases;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Where the auto-forward sends an object, by the device tree and the study's archive device. */
public class DcAutoForwardRoutingTest {

    static final String ARCHIVE = System.getenv("CONF") + "/archive.rec";
    /**
     * Bytes of both files as they were before the test; restoreConfiguration writes them back even
     * when an assertion failed.
     */
    byte[] keptDotcom, keptArchive;

    @Before
    public void keepConfiguration() throws Exception {
        keptDotcom = Files.readAllBytes(Paths.get(DcAutoForwardTest.DOTCOM));
        keptArchive = Files.readAllBytes(Paths.get(ARCHIVE));
    }

    @After
    public void restoreConfiguration() throws Exception {
        Files.write(Paths.get(DcAutoForwardTest.DOTCOM), keptDotcom);
        Files.write(Paths.get(ARCHIVE), keptArchive);
    }

    /** "rc [targets] put" of one run on a new study with the given storestate, for a CT or a dummy. */
    static String outcome(String state, boolean dummy) throws Exception {
        // A new instance gets a new nanoTime study UID, so tasks() sees only the tasks this run
        // queued, never those of an earlier call.
        DcAutoForwardTest job = new DcAutoForwardTest();
        String object = dummy ? "PbR.1" : "CT.1";
        // A dummy is a PbR.1 file with private element (f215,ba02) LO "-1"; otherwise it is CT.1
        // with modality (0008,0060) CT; both are explicit VR.
        job.dicom(object, true, dummy ? "(f215,ba02)" : "(0008,0060)", dummy ? "LO" : "CS", dummy ? "-1" : "CT");
        job.storestate(state);
        int rc = job.run("-s", job.study, "-f", object);
        String tasks = job.tasks("TASKD_NET_QUEUE");
        // A TreeSet sorts and dedups the hosts, so the string does not depend on directory order:
        // forwards to P and K give "[K, P]".
        TreeSet targets = new TreeSet();
        // Captures the host after -H in each ObjectForward line; the trailing " -C" keeps the
        // match to that option.
        for (Matcher m = Pattern.compile("ObjectForward .* -H (\\S+) -C").matcher(tasks); m.find();) {
            targets.add(m.group(1));
        }
        // For example rc 0, no forwards and a put.sh task give "0 [] put"; rc 1 with nothing
        // queued gives "1 []".
        return rc + " " + targets + (tasks.contains("put.sh") ? " put" : "");
    }

    @Test
    public void forwardsTowardTheArchiveDeviceOrStopsWithoutARoute() throws Exception {
        // P over SELF and B, SELF over K
        DcAutoForwardTest.write(DcAutoForwardTest.DOTCOM, "Self=\"SELF\"\nDevices=\"P SELF B K\"\n"
                + "SELF.Parent=\"P\"\nB.Parent=\"P\"\nK.Parent=\"SELF\"\n");
        // B is a sibling under P and is reached by going up to P; K, SELF's child, is forwarded to
        // directly; @TOP also goes to the parent; @Archive-SELF archives here with put; the
        // unknown X gives rc 1 and no task.
        assertEquals("0 [P]", outcome("ArchiveDevice=\"@Archive-B\"\n", false));
        assertEquals("0 [K]", outcome("ArchiveDevice=\"@Archive-ESTORE@K\"\n", false));
        assertEquals("0 [P]", outcome("ArchiveDevice=\"@TOP\"\n", false));
        assertEquals("0 [] put", outcome("ArchiveDevice=\"@Archive-SELF\"\n", false));
        assertEquals("1 []", outcome("ArchiveDevice=\"@Archive-X\"\n", false));
    }

    @Test
    public void aDatabaseOnlyParentGetsNoObjectsAndTheTopArchives() throws Exception {
        String tree = "Self=\"SELF\"\nDevices=\"TOP SELF B\"\nTOP.DbOnly=\"yes\"\nSELF.Parent=\"TOP\"\nB.Parent=\"TOP\"\n";
        DcAutoForwardTest.write(DcAutoForwardTest.DOTCOM, tree);
        // TOP is marked DbOnly, so @TOP makes SELF archive itself instead of forwarding up.
        assertEquals("0 [] put", outcome("ArchiveDevice=\"@TOP\"\n", false));
        // a dummy goes up to the database only parent only when this is its one cluster
        assertEquals("0 []", outcome("", true));
        // Removing " B" from the Devices list leaves SELF as TOP's only listed child; the B.Parent
        // line stays but names no listed device.
        DcAutoForwardTest.write(DcAutoForwardTest.DOTCOM, tree.replace(" B\"", "\""));
        assertEquals("0 [TOP]", outcome("", true));
    }

    @Test
    public void anExternalStoreIsReferencedOnceHoweverOftenTheTaskRuns() throws Exception {
        // archive.rec switches archiving to the external store ESTORE.
        DcAutoForwardTest.write(ARCHIVE, "Archive=\"external\"\nExternalStore=\"ESTORE\"\n");
        DcAutoForwardTest job = new DcAutoForwardTest();
        job.dicom("CT.1", true, "(0008,0060)", "CS", "CT");
        job.storestate("");
        // The same object is run twice, from host B, to show the ESTORE reference does not grow to
        // 2.
        assertEquals(0, job.run("-s", job.study, "-f", "CT.1", "-H", "B"));
        assertEquals(0, job.run("-s", job.study, "-f", "CT.1", "-H", "B"));
        DcAutoForwardTest.assertFound("ArchiveDevice=\"@Archive-ESTORE@SELF\"",
                DcAutoForwardTest.read(DcAutoForwardTest.DATA + "/" + job.study + "/.info/storestate.rec"));
        assertEquals("[commit_dev_ESTORE=1]", DcAutoForwardTest.refs("OBJECTFILE", job.study + "/CT.1"));
    }
}
