/*
 * Runs the auto-forward job DcAutoForward in-process on the sample installation and checks what it
 * leaves behind: task files in the NET and CPU queue directories, reference counters of objects
 * and study folders, and the study's storestate.rec. Each instance has its own study UID. dicom()
 * and storestate() lay out the study before run(); tasks(), refs() and read() inspect the results
 * afterwards. dotcom.rec is saved before each test and restored after it, because some tests
 * rewrite the device tree. The static helpers also serve DcAutoForwardRoutingTest.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.regex.Pattern;

import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The auto-forward job on the sample installation ($IMHOME, . conf/env.sh). */
public class DcAutoForwardTest {

    static final String DATA = System.getenv("DICOM_DATA");
    static final String DOTCOM = System.getenv("CONF") + "/dotcom.rec";

    /**
     * JUnit makes a new instance per test method, so each test gets a fresh folder under
     * DICOM_DATA, and tasks() filters by this UID.
     */
    final String study = "1.2.3.999." + System.nanoTime();
    byte[] keptDotcom;

    @Before
    public void keepDotcom() throws IOException {
        keptDotcom = Files.readAllBytes(Paths.get(DOTCOM));
    }

    @After
    public void restoreDotcom() throws IOException {
        Files.write(Paths.get(DOTCOM), keptDotcom);
    }

    @Test
    public void forwardsArchivesAndReferencesAnObject() throws Exception {
        // the first PbR object says HIGH; the same tag inside a sequence must not count
        dicom("PbR.1", true, "(0008,1110)", "SQ", "", "(fffe,e000)", "SQ", "", "(0032,000c)", "CS", "LOW",
                "(fffe,e00d)", "", "", "(fffe,e0dd)", "", "", "(0032,000c)", "CS", "HIGH");
        // CT.1 is the object forwarded; PbR.1 is picked up from the same folder and shows up in
        // the forward as -r PbR.1.
        dicom("CT.1", true, "(0008,0060)", "CS", "CT");
        storestate("ForwardDevices=\"B C\"\n");
        // A reference held before the run; afterwards only archive and forward_C remain on CT.1.
        ReferenceCounter.createReference("OBJECTFILE", study + "/CT.1", "autofwd");

        // -H B says the object came from B, so B gets no forward of its own, and the forward to C
        // carries -C "B".
        assertEquals(0, run("-s", study, "-f", "CT.1", "-H", "B"));

        String tasks = tasks("TASKD_NET_QUEUE");
        // A task file name starts with a four-digit priority (0078 here), and the regex requires
        // the name to end in .class.
        assertFound("0078\\.\\S+\\.class cases\\.ObjectForward -s \"" + study
                + "\" -o \"CT.1\" -u system -H C -C \"B\" -r PbR.1", tasks);
        assertFalse(tasks.contains(" -H B -C"));
        assertFound("0224\\.\\S+\\.sh \\S+/put\\.sh -s \"" + study + "\" -f \"CT.1\" -H B", tasks);
        assertFound("cases\\.SynchronizeAttributes -s \"" + study + "\"", tasks);
        // refs() sorts the referrers, so the expected string has a fixed order.
        assertEquals("[archive=1, forward_C=1]", refs("OBJECTFILE", study + "/CT.1"));
        assertEquals("[fwd_CT.1_C=1]", refs("OBJECTFILE", study + "/PbR.1"));
        assertFound("ArchiveDevice=\"@Archive-SELF\"", read(DATA + "/" + study + "/.info/storestate.rec"));
    }

    @Test
    public void dummyPbRStagesTheChildrenAndGoesToTheParent() throws Exception {
        write(DOTCOM, "Self=\"SELF\"\nDevices=\"SELF P K\"\nSELF.Parent=\"P\"\nK.Parent=\"SELF\"\n");
        // Implicit VR: the elements carry no VR bytes, only tag and 4-byte length.
        dicom("PbR.1", false, "(f215,ba02)", "LO", "-1");
        storestate("ProcessMode=\"normal\"\n");

        assertEquals(0, run("-s", study, "-f", "PbR.1"));

        // The child K is recorded as staged and holds a child_K reference on the study folder.
        assertFound("StagedDevices=\"K\"", read(DATA + "/" + study + "/.info/storestate.rec"));
        assertEquals("[child_K=1]", refs("STUDYDIR", study));
        String tasks = tasks("TASKD_NET_QUEUE");
        assertFound("0198\\.\\S+ cases\\.ObjectForward .* -H P -C", tasks);
        assertFound("0198\\.\\S+ cases\\.ObjectForward .* -H K -C", tasks);
        // A dummy is only forwarded up and down the tree, never archived here.
        assertFalse(tasks.contains("put.sh"));
    }

    @Test
    public void archivesOnlyWhereTheArchiveDeviceSays() throws Exception {
        // retrieved from the archive: not archived again, the parents become staged
        dicom("CT.1", true, "(0008,0060)", "CS", "CT");
        storestate("Retrieved=\"yes\"\n");
        // -H archive names the archive as the sender.
        assertEquals(0, run("-s", study, "-f", "CT.1", "-H", "archive"));
        String tasks = tasks("TASKD_NET_QUEUE");
        assertFalse(tasks.contains("put.sh"));
        assertFound("cases\\.SetParentStaged -s \"" + study + "\"", tasks);
        // No references on the object file: refs() returns "[]" when the counter cannot be loaded.
        assertEquals("[]", refs("OBJECTFILE", study + "/CT.1"));
        // retrieved, with no from-host: not from the archive, and no ArchiveDevice to archive on
        storestate("Retrieved=\"yes\"\n");
        // Only the return code is checked here.
        assertEquals(0, run("-s", study, "-f", "CT.1"));

        // archived by the child K: forwarded there, no put, the commitment goes back to the sender
        write(DOTCOM, "Self=\"SELF\"\nDevices=\"SELF K\"\nK.Parent=\"SELF\"\n");
        storestate("ArchiveDevice=\"@Archive-K\"\n");
        assertEquals(0, run("-s", study, "-f", "CT.1", "-H", "B"));
        tasks = tasks("TASKD_NET_QUEUE");
        assertFound("0197\\.\\S+ cases\\.ObjectForward .* -H K -C \"B\"", tasks);
        assertFalse(tasks.contains("put.sh"));
        // The storage commitment for the sender B is queued on the CPU queue, not the NET queue.
        assertFound("0229\\.\\S+\\.class cases\\.CommitmentSender -f -s \"" + study + "\" -o \"CT.1\" -H \"B\"",
                tasks("TASKD_CPU_QUEUE"));

        // archive at the top: this device has no parent, so it archives and says so
        storestate("ArchiveDevice=\"@TOP\"\n");
        assertEquals(0, run("-s", study, "-f", "CT.1"));
        // The "\n" right after -f "CT.1" requires that this put has no -H option.
        assertFound("0224\\.\\S+ \\S+/put\\.sh -s \"" + study + "\" -f \"CT.1\"\n", tasks("TASKD_NET_QUEUE"));
        assertFound("ArchiveDevice=\"@Archive-SELF\"", read(DATA + "/" + study + "/.info/storestate.rec"));
    }

    @Test
    public void missingFileArgumentsAndFolderCopies() throws Exception {
        // A study table row gives the error line its patient name and modality; the line shows the
        // name as Doe^John_Q, with the space turned into an underscore.
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "insert into " + System.getenv("STUDYTBL") + " (STYIUID, PNAME, MODALITY) values (?,?,?)");
        stmt.setString(1, study);
        stmt.setString(2, "Doe^John Q");
        stmt.setString(3, "CT");
        stmt.executeUpdate();
        storestate("ProcessMode=\"normal\"\n");
        // Standard error is swapped for a buffer so the job's messages can be searched; the
        // finally restores it even if the assertion throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // CT.9 has no file, so the job returns -1 and logs missing_file.
            assertEquals(-1, run("-s", study, "-f", "CT.9"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("ERROR OBJECT fwd system CT.9 " + study + " Doe^John_Q CT - - - - - - - missing_file"));
        assertTrue(log.toString().contains("FAILED: Autoforwarding " + study + "/CT.9"));

        // Without -f the job returns -3.
        assertEquals(-3, run("-s", study));

        dicom("CT.1", true, "(0008,0060)", "CS", "CT");
        // A study in the teaching folder with a forward device queues no task at all, on either
        // queue.
        storestate("Folder=\"teaching\"\nForwardDevices=\"B\"\n");
        assertEquals(0, run("-s", study, "-f", "CT.1"));
        assertEquals("", tasks("TASKD_NET_QUEUE") + tasks("TASKD_CPU_QUEUE"));
    }

    int run(String... argv) {
        // Returns the job's return code; every test compares it, 0 meaning success.
        return new DcAutoForward().run(argv, 0);
    }

    static void assertFound(String regex, String text) {
        // The message carries the regex and the searched text, so a failure shows both.
        assertTrue(regex + " in\n" + text, Pattern.compile(regex).matcher(text).find());
    }

    /** "name text" of each queued task that names the study. */
    String tasks(String queue) throws IOException {
        StringBuilder found = new StringBuilder();
        // Entries that are not files read as "", so subdirectories never match.
        for (File task : new File(System.getenv(queue)).listFiles()) {
            String text = task.isFile() ? read(task.getPath()) : "";
            if (text.contains(study)) {
                // One line per matching task: file name, a space, then its trimmed content; the
                // name holds the priority that the regexes check.
                found.append(task.getName()).append(' ').append(text.trim()).append('\n');
            }
        }
        return found.toString();
    }

    static String refs(String type, String id) throws IOException {
        ReferenceCounter counter = new ReferenceCounter(type, id);
        try {
            // A counter that was never created fails to load and is reported as "[]".
            counter.load();
        } catch (IOException missing) {
            return "[]";
        }
        // The TreeMap sorts the referrers, and the brace swap turns {archive=1, forward_C=1} into
        // [archive=1, forward_C=1].
        return new java.util.TreeMap(counter.copyReferrers()).toString().replace('{', '[').replace('}', ']');
    }

    void storestate(String text) throws IOException {
        // mkdirs also creates the study folder if it is missing, so storestate can come before
        // dicom.
        new File(DATA + "/" + study + "/.info").mkdirs();
        write(DATA + "/" + study + "/.info/storestate.rec", text);
    }

    static String read(String path) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any file content reads without decoding
        // errors.
        return new String(Files.readAllBytes(Paths.get(path)), "ISO-8859-1");
    }

    static void write(String path, String text) throws IOException {
        Files.write(Paths.get(path), text.getBytes("ISO-8859-1"));
    }

    /** Writes a Part 10 file of the study: tag, VR, value triples; "SQ" gives an undefined length. */
    void dicom(String name, boolean explicit, String... elements) throws IOException {
        // A Part 10 file: a 128-byte zero preamble, "DICM", then the transfer syntax UID, which is
        // always explicit VR.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128]);
        out.write("DICM".getBytes());
        // Explicit VR Little Endian or Implicit VR Little Endian, chosen by the explicit flag.
        element(out, true, "(0002,0010)", "UI", explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2");
        // Elements come in triples of tag, VR and value; a count that is not a multiple of three
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < elements.length; i += 3) {
            element(out, explicit, elements[i], elements[i + 1], elements[i + 2]);
        }
        new File(DATA + "/" + study).mkdirs();
        Files.write(Paths.get(DATA + "/" + study + "/" + name), out.toByteArray());
    }

    static void element(ByteArrayOutputStream out, boolean explicit, String tag, String vr, String value) {
        // Odd values are padded to even length, UI with NUL and others with a space: "LOW" becomes
        // "LOW " (4), and the 19-char UID 1.2.840.10008.1.2.1 becomes 20 bytes.
        byte[] bytes = (value.length() % 2 == 0 ? value : value + ("UI".equals(vr) ? "\0" : " ")).getBytes();
        // For "(0008,0060)", characters 1–4 are the group 0008 and characters 6–9 are the element
        // 0060, both hex.
        int group = Integer.parseInt(tag.substring(1, 5), 16);
        // An SQ length is 0xFFFFFFFF, undefined length; the item (fffe,e000) in the PbR test is
        // given VR "SQ" only to get this.
        long length = "SQ".equals(vr) ? 0xFFFFFFFFL : bytes.length;
        little(out, group, 2);
        little(out, Integer.parseInt(tag.substring(6, 10), 16), 2);
        // Group FFFE items and delimiters never carry a VR, even in explicit syntax, so they get a
        // 4-byte length; with an empty value the delimiter length is 0.
        if (explicit && group != 0xFFFE) {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            // Explicit SQ: two reserved zero bytes, then a 4-byte length; other VRs use a 2-byte
            // length.
            if ("SQ".equals(vr)) {
                little(out, 0, 2);
                little(out, length, 4);
            } else {
                little(out, length, 2);
            }
        } else {
            little(out, length, 4);
        }
        // An SQ writes no value bytes; its items follow as separate triples.
        out.write(bytes, 0, "SQ".equals(vr) ? 0 : bytes.length);
    }

    static void little(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            // Least significant byte first; write keeps the low 8 bits, so 0x0060 with size 2
            // gives 60 00.
            out.write((int) (value >> (8 * i)));
        }
    }
}
