/*
 * Checks the rule machinery shared by all integrity errors. It covers how ErrorList orders,
 * de-duplicates and handles errors; how settings fall back along dotted keys; how $$NAME$$ macros
 * in referrer patterns match and are replaced; and how a Task is written out and read back. The
 * errorList helper is also used by the other check-integrity tests, so each test reads only the
 * settings it passes in.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.Test;

import mellevex.util.Helper;

public class IntegrityRulesTest {

    /** An ErrorList reading the given settings instead of the installation's integrity.conf. */
    static ErrorList errorList(String settings) throws Exception {
        File conf = File.createTempFile("integrity", ".conf");
        Helper.writeTextFile(conf.getPath(), settings);
        ErrorList list = new ErrorList();
        // checkAndLoad runs before the temporary file is deleted, and lookups still work
        // afterwards, so the settings are read in here. An empty string leaves only the defaults.
        list.m_config = new CheckIntegrityConfigReader(conf.getPath());
        list.m_config.checkAndLoad();
        conf.delete();
        return list;
    }

    @Test
    public void errorsSortByPriorityThenFieldsAndUnhandledOnesAreSetAside() throws Exception {
        ErrorList list = errorList("NoStudyDirRefCountEntry.Process=\"ignore\"\n");
        assertTrue(list.add(new UnhandledIntegrityError("z")));
        assertTrue(list.add(new UnhandledIntegrityError("a")));
        // A second unhandled error with the same text is a duplicate, so add returns false and the
        // list keeps one "a".
        assertFalse(list.add(new UnhandledIntegrityError("a")));
        list.add(new UnknownReferenceError("S", "OBJECTFILE", "nobody", "IMG1"));
        list.add(new NoStudyDirRefCountEntry("S", "IMG2", "Process"));
        list.add(new NoStudyDirRefCountEntry("S", "IMG1", "Process"));
        StringWriter out = new StringWriter();
        list.print(out);
        String[] lines = out.toString().split("\n");
        assertEquals(5, lines.length);
        // Expected print order: the two NoStudyDirRefCountEntry errors sorted by object (IMG1
        // before IMG2), then the unknown reference, then the unhandled errors in alphabetical
        // order at the end.
        assertTrue(lines[0].contains("IMG1") && lines[1].contains("IMG2") && lines[2].startsWith("Unknown Reference"));
        assertEquals("a", lines[3]);
        assertEquals("z", lines[4]);

        // the ignored entries go, the unknown referrer (no setting) and the unhandled ones stay
        out = new StringWriter();
        // handleErrors returns false because not every error could be handled. The two "ignore"
        // entries are removed, leaving three errors with the unknown reference first.
        assertFalse(list.handleErrors(out));
        assertEquals(3, list.size());
        assertTrue(list.first() instanceof UnknownReferenceError);
        assertTrue(out.toString().contains("Could'nt handle an error"));
        assertTrue(out.toString().contains("remove an unhandled error"));
    }

    @Test
    public void settingsFallBackAlongTheKeyAndCheckOnlyPrefixesThem() throws Exception {
        ErrorList list = errorList("# comment\nA.B=\"one\"\nA=\"two\"\nC=\"ignore\"\n");
        // "A.B.X.Y" has no entry, so trailing parts are dropped until "A.B" matches. "A.C" falls
        // back to "A". "B.A" matches nothing and gets "DEFAULT1".
        assertEquals("one", list.getSetting("A.B.X.Y"));
        assertEquals("two", list.getSetting("A.C"));
        assertEquals("DEFAULT1", list.getSetting("B.A"));
        list.checkOnly();
        // In check-only mode getSetting prefixes every value, including the default, except
        // "ignore". getSafeSetting still returns the plain value.
        assertEquals("Called_In_Checkonly_Mode_one", list.getSetting("A.B"));
        assertEquals("Called_In_Checkonly_Mode_DEFAULT1", list.getSetting("B"));
        assertEquals("ignore", list.getSetting("C.D"));
        assertEquals("one", list.getSafeSetting("A.B"));
        // a check-only run recovers nothing: the prefixed setting matches no recovery
        list.add(new NoRefCountFileError("STUDYDB", "S", null));
        assertFalse(list.handleErrors(new StringWriter()));
    }

    @Test
    public void macrosMatchAtTheFirstDelimiterAndMustAllBeKnownToReplace() {
        Properties macros = new Properties();
        // A macro takes the text up to the pattern's next literal part. "qr_$$DEVICE$$_get" on
        // "qr_PACS_1_get" gives DEVICE=PACS_1.
        assertTrue(MacroHandler.isMatching("qr_$$DEVICE$$_get", "qr_PACS_1_get", macros));
        assertEquals("PACS_1", macros.getProperty("DEVICE"));
        // Between two macros the first takes text up to the first "_", so "2024_10_30" gives
        // D=2024 and T=10_30.
        assertTrue(MacroHandler.isMatching("$$D$$_$$T$$", "2024_10_30", macros));
        assertEquals("2024", macros.getProperty("D"));
        assertEquals("10_30", macros.getProperty("T"));
        assertFalse(MacroHandler.isMatching("forward_$$DEVICE$$", "fwd_A", macros));
        // Two macros with no literal between them do not match. A pattern without any macro
        // returns false even on an equal string.
        assertFalse(MacroHandler.isMatching("$$A$$$$B$$", "xy", macros));
        assertFalse(MacroHandler.isMatching("archive_get", "archive_get", macros));

        assertEquals("-s S1 -H PACS_1", MacroHandler.replaceMacros("-s $$STUDY$$ -H $$DEVICE$$", macrosOf("S1")));
        // replaceMacros returns null as soon as one macro, here OBJECT, has no value in the
        // properties, instead of leaving it in place.
        assertNull(MacroHandler.replaceMacros("-s $$STUDY$$ -o $$OBJECT$$", macrosOf("S1")));
    }

    private static Properties macrosOf(String study) {
        Properties macros = new Properties();
        macros.setProperty("STUDY", study);
        macros.setProperty("DEVICE", "PACS_1");
        return macros;
    }

    @Test
    public void taskBlockKeepsLineBreaksAndPercents() throws Exception {
        // The command holds a LF, a CRLF, a literal "%0A" and a trailing "%". The file name and
        // device end in line breaks. Every field must read back exactly, so the printed block must
        // keep encoded breaks apart from literal percent text.
        String command = "cases.ObjectForward -m \"a\nb\r\nc %0A 100%\"";
        Task task = new Task("/nowhere", "/other/7.2024%_0.sh\n", command, "B\r");
        StringWriter out = new StringWriter();
        task.print(out);
        assertEquals(7, out.toString().split("\n").length);
        Task read = Task.readNextTask(new BufferedReader(new StringReader(out.toString())));
        assertEquals(command, read.getCommand());
        assertEquals("/other/7.2024%_0.sh\n", read.getFileName());
        assertEquals("B\r", read.getDevice());
    }
}
