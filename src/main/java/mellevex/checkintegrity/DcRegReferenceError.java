/*
 * Records an object file reference of a study object on a host, and turns it into a follow-up
 * error when recovered. recover asks TaskFinder for tasks tied to the reference and adds to the
 * handler either a TaskFoundError with the first task found or a TaskNotFoundForReferenceError.
 */
package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Properties;

public class DcRegReferenceError extends IntegrityError {
    String m_study;
    String m_object;
    String m_reference;
    String m_hostID;

    public DcRegReferenceError(String hostID, String study, String object,String reference) {
        super(DCREG_REFERENCE_ERROR, RECOVER);
        m_study = study;
        m_object = object;
        m_reference = reference;
        m_hostID = hostID;
    }

    public void print(Writer writer) throws IOException {
        // Only the study is printed; object, reference and host are left out.
        writer.write("Found a DcRegReferenceError on " + m_study + "\n");
    }

    /**
     * Adds a follow-up error depending on whether a task was found for the reference.
     *
     * @return false, if not in recovery mode or the task lookup failed, otherwise true
    */
    public boolean recover(ErrorList handler, int mode,Writer writer)
            throws ClassCastException,IOException{
      // Logged before the mode check, so it appears in every mode.
      DEBUG(writer,"Recover started");
      if(mode != RECOVER) {
        DEBUG(writer,"returned false");
        return false;
      }
      DEBUG(writer,"DcRegReferenceError recover started");

      // STUDY and OBJECT are passed as parameters for the OBJECTFILE lookup of the reference.
      Properties cstringParams = new Properties();
      cstringParams.clear();
      cstringParams.setProperty("STUDY",m_study);
      cstringParams.setProperty("OBJECT",m_object);
      DEBUG(writer,"started TaskFinder m_object: " + m_object);
      TaskFinder taskFinder = new TaskFinder(writer,null);
      try {
        LinkedList foundTaskList = taskFinder.findTaskForReference("OBJECTFILE",m_reference,cstringParams);


        // Only the first task of the list is kept even when several match.
        if (!foundTaskList.isEmpty() ) {
            Task firstTask = (Task) foundTaskList.getFirst();
            handler.add(new TaskFoundError(
                                           m_hostID, m_study, m_object, "OBJECTFILE",
                                           m_reference, firstTask));
            DEBUG(writer,"new TaskFoundError");
        } else {
            handler.add(new TaskNotFoundForReferenceError(m_hostID, "OBJECTFILE", m_study, m_object, m_reference));
            DEBUG(writer,"New TaskNotFoundErrors");
        }
      } catch (Throwable t) {
      // A failed lookup is logged and returns false, so this error stays in the list.
      DEBUG(writer,"An error occured during taskfinder");
      return false;
      }
      // Returns true whichever follow-up error was added.
      return true;
    }

    public int compareTo(Object o)
            throws ClassCastException
    {
        int result = super.compareTo(o);
        if(result != 0){
            return result;
        }
        DcRegReferenceError other = (DcRegReferenceError) o;
        // Orders by study, then object; reference and host are not compared, so errors differing
        // only there compare equal.
        if(m_study.equals(other.m_study)){
            if(m_object.equals(other.m_object)){
                return 0;
            } else{
            return (m_object.compareTo(other.m_object));
            }
        } else {
            return (m_study.compareTo(other.m_study));
        }
    }
}
