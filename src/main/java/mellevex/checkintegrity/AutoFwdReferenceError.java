package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Properties;

/**
 * An AutoFwdReferenceError is an error that
 * occurs when an object is still referenced by an
 * auto forward reference.
 */
public class AutoFwdReferenceError
    extends IntegrityError
{
    String m_study;
    String m_object;
    String m_reference;
    String m_hostID;

    /**
     * m_reference is the reference name searched for. m_hostID is only passed on to the follow-up
     * errors.
     */
    public AutoFwdReferenceError(String hostID,
                                 String study,
                                 String object,
                                 String reference)
    {
        super(AUTOFWD_REFERENCE_ERROR, RECOVER);
        m_study = study;
        m_object = object;
        m_reference = reference;
        m_hostID = hostID;
    }

    /**
     * Prints a one-line message describing the
     * error. This information goes into the
     * integrity check summary.
     */
    public void print(Writer out)
        throws IOException
    {
        out.write("Found an AutoFwdReferenceError on "+m_study+"\n");
    }



    /**
     * Looks for the task of this reference and adds the matching
     * error to the error list, which is reported later.
     *
     * @param errors listing all errors
     * @param method recover method
     * @param out where output goes to
     *
     */
    public boolean recover(ErrorList errors, int method, Writer out)
        throws ClassCastException, IOException
    {
        DEBUG(out, "Recover started");
        // Only the RECOVER method is handled. Any other method returns false.
        if (method != RECOVER) {
            DEBUG(out, "returned false");
            return false;
        }
        Properties htEnv = new Properties();
        htEnv.clear();
        //Create environment needed for findTaskForReference().
        htEnv.setProperty("STUDY", m_study);
        htEnv.setProperty("OBJECT", m_object);
        DEBUG(out, "started TaskFinder "+
              "m_object: "+m_object);
        // No device is given to the finder. The search is narrowed only by STUDY and OBJECT.
        TaskFinder tf = new TaskFinder(out,null);
        LinkedList tasks = null;
        //The task lookup might throw an exception.
        try {
            // look for an OBJECTFILE task for m_reference
            tasks = tf.findTaskForReference("OBJECTFILE",
                                            m_reference,
                                            htEnv);
            // if a task is found, report it
            if (!tasks.isEmpty()) {
                // Only the first task found is reported.
                Task task = (Task)(tasks.getFirst());
                errors.add(new TaskFoundError(m_hostID,
                                              m_study,
                                              m_object,
                                              "OBJECTFILE",
                                              m_reference, task));
                DEBUG(out,"new TaskFoundError");
            }
            else {
                errors.add(new TaskNotFoundForReferenceError(m_hostID,
                                                             "OBJECTFILE",
                                                             m_study,
                                                             m_object,
                                                             m_reference));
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
     * Host and reference are not compared. Errors on different hosts, or with different references
     * for the same study and object, count as duplicates.
     */
    public int compareTo(Object obj) throws ClassCastException
    {
        int x = super.compareTo(obj);
        if (x != 0) {
            return x;
        }
        AutoFwdReferenceError err = (AutoFwdReferenceError)obj;
        if (this.m_study.equals(err.m_study)) {
            if (this.m_object.equals(err.m_object)) {
                return 0;
            }
            else {
                return this.m_object.compareTo(err.m_object);
            }
        }
        return this.m_study.compareTo(err.m_study);
    }
}
