/*
 * Represents an archive_get reference error found on a study, and recovers it by looking for a
 * related task on the study's archive device. Recovery loads the study's store state to choose
 * that device, resolving the "@TOP" marker by walking up the device parent chain. It then asks a
 * TaskFinder for a STUDYDIR task matching the stored reference. The outcome becomes a new error in
 * the shared ErrorList: a TaskFoundError when a task exists, otherwise a
 * TaskNotFoundForReferenceError.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Properties;

public class ArchiveGetReferenceError
    extends IntegrityError
{
    String m_hostID;
    String m_studyUID;
    String m_reference;

    /**
     * Registers the error kind with RECOVER as its only method; the three values are kept as given
     * and read by print, recover and compareTo.
     */
    public ArchiveGetReferenceError(String hostID,
                                    String studyUID,
                                    String reference)
    {
        super(ARCHIVE_GET_REFERENCE_ERROR, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_reference = reference;
    }

    public void print(Writer out)
        throws IOException
    {
        out.write(m_hostID +
                  ": archive_get reference error found"+
                  " (studyUID: "+m_studyUID+")"+
                  "\n");
    }

    public boolean recover(ErrorList errors, int method, Writer out)
        throws ClassCastException, IOException, IMException
    {
        // Only the RECOVER method is handled. Returning false leaves this error untouched.
        if (method != RECOVER) {
            return false;
        }
        // DEVICE and STUDY form the environment the task lookup receives; the reference itself is
        // passed separately as the STUDYDIR name.
        Properties htEnv = new Properties();
        htEnv.clear();
        htEnv.setProperty("DEVICE", m_hostID);
        htEnv.setProperty("STUDY", m_studyUID);
        StoreState ss = new StoreState(m_studyUID);
        ss.load();
        String archiveDeviceID = ss.getArchiveServer();
        // Example: if self has parent A, which is not db-only, and A's parent B is db-only, the
        // loop stops at A and A's id is used; a self device with no parent is used itself.
        if ("@TOP".equals(archiveDeviceID)) {
            // walk up to the last device below the first db-only parent
            DotcomDevice dd = IMEnv.getDotcomConfig().getSelfDevice();
            while (dd.getParent() != null) {
                DotcomDevice parent = IMEnv.getDotcomConfig().getDevice(dd.getParent());
                if (parent.isDbOnly()) {
                    break;
                }
                dd = parent;
            }
            archiveDeviceID = dd.getId();
        }
        DEBUG(out, "archive_get reference error recover started"+
              " study: "+m_studyUID+
              " archiveDeviceID: "+archiveDeviceID);

        TaskFinder tf = new TaskFinder(out,
                                       archiveDeviceID);
        LinkedList tasks = null;
        // A failure in the lookup is logged and returns false, so this error stays in the list.
        try {
            tasks = tf.findTaskForReference("STUDYDIR",
                                            m_reference,
                                            htEnv);
            // if a task is found, report it
            if (!tasks.isEmpty()) {
                // Only the first task in the list is reported, even when the lookup returns
                // several.
                Task task = (Task)(tasks.getFirst());
                errors.add(new TaskFoundError(m_hostID,
                                              m_studyUID,
                                              null,
                                              "STUDYDIR",
                                              m_reference, task));
                DEBUG(out,"new TaskFoundError: failed task");
            }
            else {
                errors.add(new TaskNotFoundForReferenceError(m_hostID,
                                                             "STUDYDIR",
                                                             m_studyUID,
                                                             null,
                                                             m_reference));
                DEBUG(out,"New TaskNotFoundErrors");
            }
        }
        catch(Throwable t) {
            DEBUG(out,"An error occured during taskfinder");
            return false;
        }
        // True tells the caller that recovery ran and a follow-up error was added to the list.
        return true;
    }

    public int compareTo(Object obj) throws ClassCastException
    {
        int x = super.compareTo(obj);
        if (x != 0) {
            return x;
        }
        ArchiveGetReferenceError err = (ArchiveGetReferenceError)obj;
        // The reference is not compared, so two errors that differ only in reference count as
        // duplicates.
        if (this.m_hostID.equals(err.m_hostID)) {
            if (this.m_studyUID.equals(err.m_studyUID)) {
                return 0;
            }
            else {
                return this.m_studyUID.compareTo(err.m_studyUID);
            }
        }
        return this.m_hostID.compareTo(err.m_hostID);
    }
}
