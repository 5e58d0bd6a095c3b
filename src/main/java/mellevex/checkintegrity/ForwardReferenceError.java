package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Errorcode 10
 */
public class ForwardReferenceError extends IntegrityError
{
  String m_hostID;
  String m_studyUID;
  String m_fname;
  String m_pbrname;
  String m_forwardedHostID;

  /**
   * Constructs a forwardreference error instance with pbrfileName
   */
  public ForwardReferenceError(String hostID, String studyUID, String fname, String pbrname, String forwardedHostID)
  {
    super(FORWARD_REFERENCE_ERROR, RECOVER);
    m_hostID = hostID;
    m_studyUID = studyUID;
    m_fname = fname;
    m_pbrname = pbrname;
    m_forwardedHostID = forwardedHostID;
  }

  /**
   * Same as above, but without pbrfileName parameter
   */
  public ForwardReferenceError(String hostID, String studyUID, String fname, String fwdname)
  {
    super(FORWARD_REFERENCE_ERROR, RECOVER);
    m_hostID = hostID;
    m_studyUID = studyUID;
    m_fname = fname;
    m_pbrname = "";
    // fwdname must start with "forward_", and that prefix is cut off. For example, "forward_hostA"
    // gives "hostA". A name shorter than 8 characters throws StringIndexOutOfBoundsException. The
    // PbR name stays empty until setPbRFileName is called.
    m_forwardedHostID = fwdname.substring("forward_".length());
  }

  /**
   * FwdReferenceError.recover uses this to attach a PbR name to an error already in the list.
   * Changing m_pbrname is harmless for the TreeSet because compareTo does not use it.
   */
  public void setPbRFileName(String pbrname)
  {
    m_pbrname = pbrname;
  }

  public void print(Writer out) throws IOException
  {
    out.write(m_hostID + ": " + "forward reference error found (studyUID: " + m_studyUID + ", object: " + m_fname + ", PbR file name: " + m_pbrname
        + ", reference : forward_" + m_forwardedHostID + "\n");
  }

  /**
   * Recover looks for the forward task of the reference and adds a
   * TaskFoundError or a ForwardTaskNotFoundForReferenceError to the error list
   */
  public boolean recover(ErrorList errors, int mode, Writer out) throws ClassCastException, IOException
  {
    if (mode != RECOVER)
    {
      return false;
    }

    /*
     * forward_<devicename> references found on objectfile, do the following: -
     * find the forward task that forwarded the STUDY to the target device -
     * create a TaskFoundError with the task found, or a
     * ForwardTaskNotFoundForReferenceError if none was found
     */
    Properties param = new Properties();
    param.clear();
    param.setProperty("DEVICE", m_forwardedHostID);
    param.setProperty("STUDY", m_studyUID);
    param.setProperty("OBJECT", m_fname);
   
    DEBUG(out, "forward reference recover started m_fname: " + m_fname);

    TaskFinder taskFinder = new TaskFinder(out, null);
    try
    {
      // Searches for tasks behind the object file's forward_<host> reference, filtered by device,
      // study and object.
      LinkedList tasks = taskFinder.findTaskForReference("OBJECTFILE", "forward_" + m_forwardedHostID, param);
      if (tasks.isEmpty() == false) // task found
      {
        // Only the first task found is reported.
        Task task = (Task) tasks.getFirst();
        errors.add(new TaskFoundError(m_hostID, m_studyUID, m_fname, "OBJECTFILE", "forward_" + m_forwardedHostID, task));
        DEBUG(out, "new TaskFoundError");
      } 
      else
      {
        errors.add(new ForwardTaskNotFoundForReferenceError(m_hostID, "OBJECTFILE", m_studyUID, m_fname, "forward_" + m_forwardedHostID, m_pbrname, m_forwardedHostID));
        DEBUG(out, "New ForwardTaskNotFoundErrors");
      }
    } 
    catch (Throwable t)
    {
      // A failure in the search is logged and returns false, so this error stays in the list.
      DEBUG(out, "An error occured during taskfinder");
      return false;
    }
    // This error only hands off to a follow-up error. The ErrorList loop recovers that follow-up
    // error later.
    return true;
  }

  /**
   * Orders by host, study, object and forwarded host
   */
  public int compareTo(Object ob) throws ClassCastException
  {
    int temp = super.compareTo(ob);

    if (temp != 0)
    {
      return temp;
    }

    ForwardReferenceError fe = (ForwardReferenceError) ob;
    // The PbR name is excluded from the ordering. Errors that differ only in PbR name compare
    // equal, which lets FwdReferenceError find the matching entry.
    if (m_hostID.equals(fe.m_hostID))
    {
      if (m_studyUID.equals(fe.m_studyUID))
      {
        if (m_fname.equals(fe.m_fname))
        {
          if (m_forwardedHostID.equals(fe.m_forwardedHostID))
          {
            return 0;
          } 
          else
            return m_forwardedHostID.compareTo(fe.m_forwardedHostID);
        } 
        else
        {
          return m_fname.compareTo(fe.m_fname);
        }
      } 
      else
        return m_studyUID.compareTo(fe.m_studyUID);
    } 
    else
      return m_hostID.compareTo(fe.m_hostID);


  }
}
