/*
 * Each test writes a storestate.rec or reference counters for a new study, runs a recovery under
 * one setting from IntegrityRulesTest.errorList, and then checks the resulting file text or what a
 * second check finds.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/** Recoveries change the storestate and the reference counters as the next check reads them. */
public class RecoveredStateTest {

    @Test
    public void deviceRecoveriesStageAndRemoveDevices() throws Exception {
        String study = "1.2.826.9." + System.nanoTime();
        String rec = IMEnv.getEnv("DICOM_DATA") + "/" + study + "/.info/storestate.rec";
        new File(rec).getParentFile().mkdirs();
        // Starting state: B owns the study and A is staged.
        Helper.writeTextFile(rec, "OwnerDevice=\"B\"\nStagedDevices=\"A\"\n");
        ErrorList list = IntegrityRulesTest.errorList("OwnershipInconsistency.NONE.STAGED=\"addToStaged\"\nStudyDir=\"removeDevice\"\n");
        StringWriter out = new StringWriter();
        assertTrue(new OwnershipConsistencyError(study, "C", 2, 3).recover(list, 3, out));
        assertTrue(new OwnershipConsistencyError(study, "A", 2, 3).recover(list, 3, out));
        // Recovering C appends it to the staged list. Recovering A, which is already staged, still
        // returns true but adds no second A.
        assertEquals("OwnerDevice=\"B\"\nStagedDevices=\"A C\"\n", Helper.readTextFile(rec));
        // the owner device goes with its own error, a staged one with another
        assertTrue(new DeviceReferenceError(study, "B", 1, true).recover(list, 3, out));
        assertTrue(new DeviceReferenceError(study, "A", 0, false).recover(list, 3, out));
        // Removing both devices leaves only the staged C. The OwnerDevice line is dropped entirely
        // instead of being left empty.
        assertEquals("StagedDevices=\"C\"\n", Helper.readTextFile(rec));
    }

    @Test
    public void extraDatabaseReferencesAreCountedAndRemoved() throws Exception {
        String study = CheckStudyTest.makeStudy();
        ReferenceCounter.addReference("OBJECTFILE", study + "/IMG1", "database");
        ReferenceCounter.addReference("OBJECTFILE", study + "/IMG1", "database");
        ErrorList list = IntegrityRulesTest.errorList("ObjectFile.MultipleReference.database=\"removeExtraReferences\"\n");
        new StudyIntegrity(study, list, null, null, 0, "partial").check();
        StringWriter out = new StringWriter();
        list.print(out);
        // The count is 3 after two added references, so the study from makeStudy already holds one
        // "database" reference on IMG1.
        assertEquals("Multiple [3] 'database' reference found on object IMG1\n", out.toString());
        assertTrue(list.handleErrors(out));
        // The second check runs on the same list and leaves it empty, so handleErrors removed the
        // extra references from the counter.
        new StudyIntegrity(study, list, null, null, 0, "partial").check();
        assertEquals(0, list.size());
    }

    @Test
    public void deletedStudysStudyTableRowsAreDeleted() throws Exception {
        String study = "1.2.826.9." + System.nanoTime();
        String rec = IMEnv.getEnv("DICOM_DATA") + "/" + study + "/.info/storestate.rec";
        new File(rec).getParentFile().mkdirs();
        Helper.writeTextFile(rec, "ProcessMode=\"Deleted\"\n");
        ReferenceCounter.createReference("STUDYDB", study, "F1");
        String insert = "insert into " + IMEnv.getEnv("STUDYTBL") + " (STYIUID, FOLDER) values (?, 'F1')";
        CheckStudyTest.sql(insert, study, null);
        // ProcessMode "Deleted" with a STUDYDB reference and a study table row for the same
        // folder, F1, is the case the delete setting resolves.
        ErrorList list = IntegrityRulesTest.errorList("DBAndStudyTableReferencesDiff=\"delete\"\n");
        assertTrue(new DBAndStudyTableReferencesDiff("SELF", study, 0, 1).recover(list, 3, new StringWriter()));
        CheckStudyTest.sql(insert, study, null); // the row is gone
    }
}
