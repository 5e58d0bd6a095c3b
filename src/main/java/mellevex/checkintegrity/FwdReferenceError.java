package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * This class represents an error where there is an objectfile in a PbR study
 * with fwd_ reference.
 * The fwd_ reference is a reference stored in the STUDYDB from which we
 * can find out that the specified object file really belongs to the
 * 'referrer'/'parent'/'sender' (depends on the context) STUDY
 */
public class FwdReferenceError extends IntegrityError
{
  String m_hostID;
  String m_studyUID;
  String m_pbrname;
  String m_fname;
  String m_referrerHostID;
  String m_referrer;

  /**
   * Constructs a new FwdReferenceError, these will be sorted on the error list
   */
  public FwdReferenceError(String hostID, String studyUID, String pbrname, String referrer)
  {
    super(FWD_REFERENCE_ERROR, RECOVER);
    m_hostID = hostID;
    m_studyUID = studyUID;
    m_pbrname = pbrname;
    m_referrer = referrer;

    int idx = m_referrer.indexOf("_");
    int idx1 = m_referrer.indexOf("_", idx + 1);
    m_fname = m_referrer.substring(idx + 1, idx1);
    m_referrerHostID = m_referrer.substring(idx1 + 1);
  }

  /**
   * Prints the Error to the specified writer
   */
  public void print(Writer out) throws IOException
  {
    out.write(m_hostID + ": fwd reference error found (studyUID: " + m_studyUID + " object: " + m_pbrname + " reference : fwd_" + m_fname + "_"
        + m_referrerHostID + "\n");
  }

  /**
   * If the object has a forward_ reference toward the referrer host, recover
   * sets the PbR file name on the matching ForwardReferenceError of the error
   * list or adds a new one, else it removes or ignores the reference depending
   * on the config setting
   */
  public boolean recover(ErrorList errors, int mode, Writer out) throws ClassCastException, IOException
  {
    DEBUG(out, "Recover started");

    if (mode != RECOVER)
    {
      DEBUG(out, "returned false");
      return false;
    }

    DEBUG(out, "check PbR");

    // Only PbR files are checked for a matching forward_ reference. Other files are handled by the
    // FwdReference.NotPbR setting.
    if (m_pbrname.startsWith("PbR."))
    {

      // Loads the references held by the object file itself, to look for forward_<referrer host>.
      ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", m_studyUID + "/" + m_fname);

      counter.load();
      // Checks for the forward_ reference toward the referrer host
      if (counter.containsReferrer("forward_" + m_referrerHostID))
      {
        boolean alreadyExists = false;

        ForwardReferenceError fwdRefError = new ForwardReferenceError(m_hostID, m_studyUID, m_fname, m_pbrname, m_referrerHostID);
        Object obj;

        // The match uses ForwardReferenceError.compareTo, which ignores the PbR name. An existing
        // error for the same host, study, object and forwarded host is therefore found.
        for (Iterator iterator = errors.iterator(); iterator.hasNext();)
        {
          obj = iterator.next();

          if (fwdRefError.compareTo(obj) == 0)
          {
            DEBUG(out, "forward reference error for the object found");
            ((ForwardReferenceError) obj).setPbRFileName(m_pbrname);

            alreadyExists = true;
          }
        }

        // The add happens after the loop. Adding to the TreeSet while iterating it would throw
        // ConcurrentModificationException.
        if (!alreadyExists)
        {
          errors.add(fwdRefError);
          DEBUG(out, "forward_... reference found on object => create Forward ReferenceError");
        } else
          DEBUG(out, "Forward Reference Error already exists");

        // This returns true whether the error was found or added. The ForwardReferenceError
        // performs the actual recovery later.
        return true;
      } else
      {
        // The setting is looked up per referrer host. For example, host "hostB" gives
        // "FwdReference.NoForwardTask.hostB".
        String key = "FwdReference.NoForwardTask." + m_referrerHostID;
        String setting = errors.getSetting(key);

        if ("removereference".equalsIgnoreCase(setting))
        {
          ReferenceCounter.removeReference("OBJECTFILE", m_studyUID + "/" + m_pbrname, "fwd_" + m_fname + "_" + m_referrerHostID);

          DEBUG(out, "Calling removeReference with parameters: " + "(" + "OBJECTFILE" + "," + m_studyUID + "/" + m_pbrname + ", fwd_" + m_fname
              + "_" + m_referrerHostID + ")");

          return true;
        } else if ("ignore".equalsIgnoreCase(setting))
        {
          DEBUG(out, "Config setting was set to ignore for 'FwdReference.NoForwardTask'. Ignoring error.");
          return true;
        } else
        {
          DEBUG(out, "No valid configsetting found for 'FwdReference.NoForwardTask." + m_referrerHostID
              + "'. Valid values are 'removereference'/'ignore'");
        }

      }

    }
    else
    {
      DEBUG(out, "Fwd reference was found on study: " + m_studyUID + " object: " + m_pbrname);

      String key = "FwdReference.NotPbR";
      String setting = errors.getSetting(key);

      if ("removereference".equalsIgnoreCase(setting))
      {
        ReferenceCounter.removeReference("OBJECTFILE", m_studyUID + "/" + m_pbrname, "fwd_" + m_fname + "_" + m_referrerHostID);
        DEBUG(out, "Calling removeReference with parameters: " + "(" + "OBJECTFILE" + "," + m_studyUID + "/" + m_pbrname + ", fwd_" + m_fname
            + "_" + m_referrerHostID + ")");

        DEBUG(out, "fwd_ reference is not on a PbR file.");
        return true;
      } else if ("ignore".equalsIgnoreCase(setting))
      {
        DEBUG(out, "Config setting was 'ignore'. Ignoring fwd_ reference on non Pbr file");
        return true;
      } else
      {
        DEBUG(out, "No valid configsetting found for 'FwdReference.NotPbR'. Valid values are 'removereference'/'ignore'");
      }

    }

    // Reached only when no valid setting was found, including check-only prefixed values.
    return false;
  }

  public int compareTo(Object ob) throws ClassCastException
  {
    int temp = super.compareTo(ob);

    if (temp != 0)
      return temp;

    FwdReferenceError fe = (FwdReferenceError) ob;

    // The referrer is compared as a whole string, so file name and referrer host together decide
    // the order.
    if (m_hostID.equals(fe.m_hostID))
    {
      if (m_studyUID.equals(fe.m_studyUID))
      {
        if (m_pbrname.equals(fe.m_pbrname))
        {
          if (m_referrer.equals(fe.m_referrer))
          {
            return 0;
          } else
          {
            return m_referrer.compareTo(fe.m_referrer);
          }
        } else
          return m_pbrname.compareTo(fe.m_pbrname);
      } else
      {
        return m_studyUID.compareTo(fe.m_studyUID);
      }
    } else
      return m_hostID.compareTo(fe.m_hostID);
  }
}
