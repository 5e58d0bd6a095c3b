/*
 * Records a commit reference found on an object of a study on a given host. It prints its four
 * fields, never recovers, and compares by host, study, object and reference after the base
 * comparison.
 */
package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;

/**
 * Error for a commit reference found on an object of a study.
 */
public class CommitReferenceError extends IntegrityError {
    String m_hostID;
    String m_studyUID;
    String m_object;
    String m_reference;

    public CommitReferenceError(String hostID, String studyUID,String object, String reference) {
        // Built with RECOVER, although recover never succeeds.
        super(COMMIT_REFERENCE_ERROR, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_object = object;
        m_reference = reference;
    }

    public void print(Writer writer) throws IOException {
        writer.write(m_hostID + ": commit reference error found (" +
                                            "studyUID: " + m_studyUID +
                                      ", object: " +  m_object +
                        ", reference : " + m_reference + "\n");
    }

    /**
     * Recovery is not supported for this error.
     *
     * @return always false
     */
     public boolean recover(ErrorList handler, int mode,Writer writer)
             throws ClassCastException,IOException{
       // Both branches return false, so recovery never reports success in any mode.
       if(mode != RECOVER)
            return false;
       return false;
     }

    public int compareTo(Object o)
            throws ClassCastException
    {
        int result = super.compareTo(o);
        if(result != 0){
            return result;
        }
        CommitReferenceError other = (CommitReferenceError) o;
        // Fields are compared in the same order as print shows them; the error compares equal only
        // when all four match.
        if(m_hostID.equals(other.m_hostID)){
            if(m_studyUID.equals(other.m_studyUID)){
                if(m_object.equals(other.m_object)){
                    if(m_reference.equals(other.m_reference)){
                        return 0;
                    }else{
                        return (m_reference.compareTo(other.m_reference));
                    }
                }else{
                    return (m_object.compareTo(other.m_object));
                }
            }else{
                return (m_studyUID.compareTo(other.m_studyUID));
            }
        }else{
            return (m_hostID.compareTo(other.m_hostID));
        }
    }
}
