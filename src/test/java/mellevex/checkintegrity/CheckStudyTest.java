/*
 * Runs the study integrity check CheckStudy on a study built to be consistent, then breaks that
 * study and checks the return code and log before and after a repair run. makeStudy and addObject
 * create the files, reference counters and table rows the check compares. check() builds the
 * argument list, runs the check and returns the return code and the log text joined by a newline,
 * deleting the log so the same file can serve the next run. The test swaps in the project's
 * integrity.conf and restores the installed one in a finally.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/** The study check as a script, on the sample installation and its integrity.conf. */
public class CheckStudyTest {

    /** A consistent study in its legacy folder: object IMG1 with counters and table rows. */
    static String makeStudy() throws Exception {
        String study = "1.2.826.9." + System.nanoTime();
        new File(IMEnv.getEnv("DICOM_DATA") + "/" + study + "/.info").mkdirs();
        Helper.writeTextFile(IMEnv.getEnv("DICOM_DATA") + "/" + study + "/.info/storestate.rec",
                "StudyOwner=\"yes\"\nProcessMode=\"Process\"\n");
        // IMG1 gets all three records: a STUDYDIR entry, an OBJECTFILE reference held by
        // "database", and an object table row.
        addObject(study, "IMG1", true);
        ReferenceCounter.createReference("STUDYDB", study, "database");
        // Only one placeholder, so a null object leaves the second parameter unbound.
        sql("insert into " + IMEnv.getEnv("STUDYTBL") + " (STYIUID, FOLDER) values (?, '')", study, null);
        return study;
    }

    static void addObject(String study, String object, boolean inStudyDir) throws Exception {
        Helper.writeTextFile(IMEnv.getEnv("DICOM_DATA") + "/" + study + "/" + object, "DICM " + object);
        // With false the STUDYDIR entry is left out, which the check reports as "No STUDYDIR
        // reference counter entry for object IMG2".
        if (inStudyDir) ReferenceCounter.createReference("STUDYDIR", study, object);
        ReferenceCounter.createReference("OBJECTFILE", study + "/" + object, "database");
        sql("insert into " + IMEnv.getEnv("OBJECTTBL") + " (STYIUID, FNAME) values (?, ?)", study, object);
    }

    static void sql(String statement, String study, String object) throws Exception {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(statement);
        ps.setString(1, study);
        if (object != null) ps.setString(2, object);
        ps.executeUpdate();
    }

    static String check(String study, File log, String... flags) throws Exception {
        String[] args = new String[4 + flags.length];
        // The flags follow -s and -l, so, for example, check(study, log, "-d") runs -s study -l
        // path -d.
        args[0] = "-s"; args[1] = study; args[2] = "-l"; args[3] = log.getPath();
        System.arraycopy(flags, 0, args, 4, flags.length);
        int rc = new CheckStudy().run(args, 0);
        String text = Helper.readTextFile(log.getPath());
        log.delete();
        // For example "-1\n…RESULT: FAILED\n" for a failed check.
        return rc + "\n" + text;
    }

    /** Runs with the project's sample integrity.conf in place of the installed one. */
    @Test
    public void listsTheErrorsOfABrokenStudyAndRepairsThem() throws Exception {
        String installed = IMEnv.getEnv("CHECKINTEGRITY_VAR") + "/integrity.conf";
        String saved = Helper.readTextFile(installed);
        // Read relative to the working directory, so the test must run from the project root.
        Helper.writeTextFile(installed, Helper.readTextFile("conf/integrity.conf"));
        try {
            checkAndRepair(makeStudy());
        } finally {
            Helper.writeTextFile(installed, saved);
        }
    }

    private void checkAndRepair(String study) throws Exception {
        File log = File.createTempFile("check", ".log");
        String result = check(study, log);
        assertTrue(result, result.startsWith("0\n") && result.endsWith("RESULT: OK\n"));

        addObject(study, "IMG2", false);
        // A referrer the check does not recognise, reported as Unknown Reference nobody on IMG1.
        ReferenceCounter.createReference("OBJECTFILE", study + "/IMG1", "nobody");
        result = check(study, log, "-d");
        assertTrue(result, result.startsWith("-1\n") && result.endsWith("RESULT: FAILED\n"));
        assertTrue(result, result.contains("checkStudyDirectory started"));
        assertTrue(result, result.contains("List of detected errors:\nNo STUDYDIR reference counter entry for object IMG2"));
        assertTrue(result, result.contains("Unknown Reference nobody (OBJECTFILE) found on " + study + "/IMG1"));

        // The repair run returns 1; a plain check afterwards is OK again.
        assertEquals('1', check(study, log, "-r").charAt(0));
        result = check(study, log);
        assertTrue(result, result.startsWith("0\n") && result.endsWith("RESULT: OK\n"));
    }
}
