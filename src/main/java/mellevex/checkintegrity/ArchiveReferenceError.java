package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Properties;

/**
 * A ArchiveReferenceError is an error that
 * occurs when an object is still referenced by an
 * "archive" reference.
 */
public class ArchiveReferenceError
    extends IntegrityError
{
    String m_hostID;
    String m_studyUID;
    String m_fname;
    String m_pbrname;

    /**
     * Constructor of ArchiveReferenceError.
     * The PbR file name starts empty and is set
     * with setPbRFileName().
     */
    public ArchiveReferenceError(String hostID,
                                 String studyUID,
                                 String fname,
                                 String pbrname)
    {
        // The pbrname argument is not stored. Only setPbRFileName() changes m_pbrname.
        super(ARCHIVE_REFERENCE_ERROR, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_fname = fname;
        m_pbrname = "";
    }

    /**
     * Only print() reads this value. compareTo() ignores it, so setting it never affects duplicate
     * removal.
     */
    public void setPbRFileName(String value)
    {
        m_pbrname=value;
    }
    /**
     * Prints a one-line message describing the
     * error. This information goes into the
     * integrity check summary.
     */
    public void print(Writer out)
        throws IOException
    {
        out.write(m_hostID +
                  ": archive reference found"+
                  " on "+m_studyUID+
                  " / "+m_fname+
                  " (PbR file name: "+m_pbrname+
                  "\n");
    }



    /**
     * Looks for the archive task of the object and
     * adds the matching error to the error list.
     */
    public boolean recover(ErrorList errors, int method, Writer out)
        throws ClassCastException, IOException
    {
        // Only the RECOVER method is handled. Any other method returns false and leaves the error
        // as it is.
        if (method != RECOVER) {
            return false;
        }
        Properties htEnv = new Properties();
        htEnv.clear();
        // The lookup is keyed by STUDY and OBJECT only. No DEVICE is set, and the finder is built
        // with a null device.
        htEnv.setProperty("STUDY", m_studyUID);
        htEnv.setProperty("OBJECT", m_fname);
        DEBUG(out, "archive reference recover started"+
              " m_fname: "+m_fname);
        TaskFinder tf = new TaskFinder(out, null);
        LinkedList tasks = null;
        // A failure in the lookup is logged and returns false, so this error stays in the list.
        try {
            // This error type always looks for the reference named "archive".
            tasks = tf.findTaskForReference("OBJECTFILE",
                                            "archive",
                                            htEnv);
            // if a task is found, report it
            if (!tasks.isEmpty()) {
                // Only the first task found is reported.
                Task task = (Task)(tasks.getFirst());
                errors.add(new TaskFoundError(m_hostID,
                                              m_studyUID,
                                              m_fname,
                                              "OBJECTFILE",
                                              "archive",
                                              task));
                DEBUG(out,"new TaskFoundError: failed task");
            }
            else {
                errors.add(new TaskNotFoundForReferenceError(m_hostID,
                                                             "OBJECTFILE",
                                                             m_studyUID,
                                                             m_fname,
                                                             "archive"));
                DEBUG(out,"New TaskNotFoundErrors");
            }
        }
        catch(Throwable t) {
            DEBUG(out,"An error occured during taskfinder");
            return false;
        }
        return true;
    }

    /**
     * Method for comparing two errors
     * used to remove duplicates
     */
    public int compareTo(Object obj) throws ClassCastException
    {
        // Orders by the base comparison, then host, study UID and object file name. The PbR file
        // name is not part of the identity.
        int x = super.compareTo(obj);
        if (x != 0) {
            return x;
        }
        ArchiveReferenceError err = (ArchiveReferenceError) obj;
        if (this.m_hostID.equals(err.m_hostID)) {
            if (this.m_studyUID.equals(err.m_studyUID)) {
                if (this.m_fname.equals(err.m_fname)) {
                    return 0;
                }
                else {
                    return this.m_fname.compareTo(err.m_fname);
                }
            }
            else {
                return this.m_studyUID.compareTo(err.m_studyUID);
            }
        }
        return this.m_hostID.compareTo(err.m_hostID);
    }
}
