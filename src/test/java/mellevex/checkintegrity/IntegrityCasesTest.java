/*
 * Checks single behaviours of the study integrity check against the installation found through
 * IMEnv: how options set the mode, how queued tasks are collected, how single error types recover,
 * and how ErrorList treats task errors with missing fields. Each test makes its own study, queue
 * file or reference counters, then checks the files, counters or printed output left behind. Most
 * tests get their configuration from IntegrityRulesTest.errorList. One test appends to dotcom.rec
 * and restores the saved text in a finally block.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.Properties;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/** Single cases of the study check: its options, task lookups, recoveries and error order. */
public class IntegrityCasesTest {

    @Test
    public void optionsPAndFChooseTheMode() {
        // One Properties object is reused for both parses, so the second assertion passes only if
        // parseArguments overwrites "mode". The flag is read whether it comes before or after -s.
        Properties props = new Properties();
        assertTrue(new CheckStudy().parseArguments(new String[] {"-s", "S", "-F"}, props));
        assertEquals("full", props.getProperty("mode"));
        assertTrue(new CheckStudy().parseArguments(new String[] {"-P", "-s", "S"}, props));
        assertEquals("partial", props.getProperty("mode"));
    }

    @Test
    public void targetDeviceOnlyRuleSkipsAnotherDevice() throws Exception {
        // createTempFile reserves a unique name; deleting the file and calling mkdir turns that
        // name into an empty directory that serves as the queue.
        File queue = File.createTempFile("queue", "");
        queue.delete();
        queue.mkdir();
        Helper.writeTextFile(queue + "/1.task_0.sh", "commitChild.sh -s S");
        TaskDescriptorRule rule = new TaskDescriptorRule(queue.getPath(), TaskDescriptorRule.TARGET_DEVICE_ONLY, new String[] {"commitChild"});
        LinkedList tasks = new LinkedList();
        // With a target device that is not this installation's own ID, the rule collects nothing
        // and returns false. With the self ID from the dotcom configuration, it finds the one
        // queued script.
        assertFalse(rule.collectTasks(new StringWriter(), "PEER", "OTHER", tasks));
        assertTrue(rule.collectTasks(new StringWriter(), "PEER", IMEnv.getDotcomConfig().getSelfId(), tasks));
        // The same list is passed to both calls, so a size of 1 also shows that the rejected call
        // added nothing.
        assertEquals(1, tasks.size());
        new File(queue, "1.task_0.sh").delete();
        queue.delete();
    }

    @Test
    public void qrGetReferenceFindsTheQueuedRetrieveTask() throws Exception {
        // The nanoTime suffix gives each run its own study UID, so queue and reference files left
        // by earlier runs cannot match.
        String study = "1.2.826.9." + System.nanoTime();
        File task = new File(IMEnv.getEnv("TASKD_NET_QUEUE") + "/.failed/0210." + study + "_0.sh");
        task.getParentFile().mkdirs();
        Helper.writeTextFile(task.getPath(), IMEnv.getEnv("QR_HOME") + "/retrieve.sh -h \"PACS\" -d \"SELF\" -s \"" + study + "\"");
        ErrorList list = IntegrityRulesTest.errorList("");
        StringWriter out = new StringWriter();
        // The referrer "qr_PACS_get" yields the device PACS. Recovery finds the failed retrieve
        // script that names this study and adds a TaskFoundError for it, whose task file name is
        // checked below.
        assertTrue(new QrGetReferenceError("SELF", study, "qr_PACS_get").recover(list, 3, out));
        // The task file is deleted before the assertions so that a failing assertion does not
        // leave it in the shared failed queue.
        task.delete();
        assertTrue(out.toString().contains("referred device: PACS\n"));
        assertEquals(1, list.size());
        assertEquals(task.getPath(), ((TaskFoundError) list.first()).m_task.getFileName());
    }

    @Test
    public void autoretrieveStudyDbReferrerIsKnown() throws Exception {
        String study = CheckStudyTest.makeStudy();
        ReferenceCounter.createReference("STUDYDB", study, "autoretrieve");
        ErrorList list = IntegrityRulesTest.errorList("");
        new StudyIntegrity(study, list, null, null, 0, "partial").check();
        StringWriter out = new StringWriter();
        list.print(out);
        // An "autoretrieve" STUDYDB referrer produces exactly this one printed line in a partial
        // check and no other error.
        assertEquals("Autoretrieve reference for study\n", out.toString());
    }

    @Test
    public void forwardTaskNotFoundRemovesTheFwdReferenceNamingTheObject() throws Exception {
        String study = "1.2.826.9." + System.nanoTime();
        // IMG1 is referenced by forward_B. PbR.1 is referenced by fwd_IMG1_B, whose name carries
        // the object IMG1 and the device B. Recovery has to find and remove both references.
        ReferenceCounter.createReference("OBJECTFILE", study + "/IMG1", "forward_B");
        ReferenceCounter.createReference("OBJECTFILE", study + "/PbR.1", "fwd_IMG1_B");
        ErrorList list = IntegrityRulesTest.errorList("TaskNotFound.OBJECTFILE.forward=\"removereference\"\n");
        assertTrue(new ForwardTaskNotFoundForReferenceError("SELF", "OBJECTFILE", study, "IMG1", "forward_B", "PbR.1", "B")
                .recover(list, 3, new StringWriter()));
        assertFalse(new File(IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + study + "/IMG1").exists());
        assertFalse(new File(IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + study + "/PbR.1").exists());
    }

    @Test
    public void studyDirThatCannotBeRemovedStaysAnError() throws Exception {
        String study = CheckStudyTest.makeStudy();
        File dir = new File(IMEnv.getEnv("DICOM_DATA") + "/" + study);
        // Renaming IMG1 leaves a file in the study directory under a dot-prefixed name. Even with
        // the removeDir setting, recovery then returns false and the .info record stays on disk.
        new File(dir, "IMG1").renameTo(new File(dir, ".IMG1"));
        ErrorList list = IntegrityRulesTest.errorList("StudyDirRef.Empty.NoFiles.NoValidOwnerStaged=\"removeDir\"\n");
        assertFalse(new StudyDirReferenceEmpty(study, dir).recover(list, 3, new StringWriter()));
        assertTrue(new File(dir, ".info/storestate.rec").exists());
    }

    @Test
    public void commitDevForwardErrorNamesTheDeviceAfterDev() throws Exception {
        String study = CheckStudyTest.makeStudy();
        String dotcom = IMEnv.getEnv("CONF") + "/dotcom.rec";
        String saved = Helper.readTextFile(dotcom);
        // Appending SELF.Archive="yes" changes the shared dotcom.rec, so the finally block below
        // writes the saved text back even if recover throws.
        Helper.writeTextFile(dotcom, saved + "\nSELF.Archive=\"yes\"\n");
        ErrorList list = IntegrityRulesTest.errorList("");
        try {
            new CheckInArchive("SELF", study, "IMG1", "commit_dev_ARCH_1", "OBJECTFILE").recover(list, 3, new StringWriter());
        } finally {
            Helper.writeTextFile(dotcom, saved);
        }
        // Removes the comparison file that this recovery leaves in TMP.
        new File(IMEnv.getEnv("TMP") + "/ci_objdiff." + study + "_IMG1").delete();
        // The referrer commit_dev_ARCH_1 must produce a forward error whose host is the part after
        // "dev_", here ARCH_1.
        assertEquals("ARCH_1", ((ForwardTaskNotFoundForReferenceError) list.first()).m_forwardedHostID);
    }

    @Test
    public void taskErrorsWithoutStudyObjectOrReferenceSortAndFindNoSetting() throws Exception {
        String net = IMEnv.getEnv("TASKD_NET_QUEUE");
        Task task = new Task(net, net + "/.failed/1.task_0.sh", "put.sh", "SELF");
        ErrorList list = IntegrityRulesTest.errorList("");
        // These errors have null study, object or referrer in different combinations. Each add
        // must return true, so ordering and duplicate detection must cope with nulls and must not
        // treat them as equal.
        assertTrue(list.add(new TaskFoundError("SELF", null, null, "STUDYDIR", "archive_get", task)));
        assertTrue(list.add(new TaskFoundError("SELF", "S", null, "OBJECTFILE", "archive", task)));
        assertTrue(list.add(new TaskFoundError("SELF", "S", "IMG1", "OBJECTFILE", "archive", task)));
        TaskFoundError found = new TaskFoundError("SELF", "S", "IMG1", "OBJECTFILE", null, task);
        assertTrue(list.add(found));
        // With an empty configuration and a null referrer, the setting lookup still resolves to
        // the default "DEFAULT1" instead of failing.
        assertEquals("DEFAULT1", found.getConfigSetting(list, new StringWriter()));
        TaskNotFoundForReferenceError notFound = new TaskNotFoundForReferenceError("SELF", "STUDYDIR", "S", null, null);
        assertTrue(list.add(notFound));
        assertTrue(list.add(new TaskNotFoundForReferenceError("SELF", "STUDYDIR", "S", null, "qr_PACS_get")));
        assertEquals("DEFAULT1", notFound.getConfigSetting(list, new StringWriter()));
        // The sixth error differs from the fifth only by its referrer, and both were kept.
        assertEquals(6, list.size());
    }
}
