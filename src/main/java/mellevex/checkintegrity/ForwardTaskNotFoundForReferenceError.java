/*
 * Handles a forward_ reference on an object file for which ForwardReferenceError's task search
 * found no forward task. In RECOVER mode the inherited getConfigSetting picks the action.
 * removereference drops the reference. removeIfArchived drops it only when CheckInArchive confirms
 * the object is archived. createtask queues a cases.ObjectForward task toward the forwarded host.
 * When a forward_ reference is dropped and a PbR file name is known, the paired fwd_ reference on
 * that PbR file is dropped as well, so it does not remain.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
 * This class handles a forward reference for which no forward task was found.
 */
public class ForwardTaskNotFoundForReferenceError extends TaskNotFoundForReferenceError
  {
  String m_fname;
  String m_pbrname;
  String m_forwardedHostID;

  /**
   * @param hostID
   * @param type
   * @param studyUID
   * @param object
   * @param reference
   * @param pbrname
   * @param forwardedHostID
   */
  public ForwardTaskNotFoundForReferenceError(String hostID, String type, String studyUID, String object, String reference,
      String pbrname, String forwardedHostID)
    {
      super(hostID, type, studyUID, object, reference);
      // m_object is set by the superclass constructor, so the file name equals the object name
      // passed in.
      m_fname = m_object;
      m_pbrname = pbrname;
      m_forwardedHostID = forwardedHostID;
    }

  /**
   * Removes the reference, checks the object in the Archive or starts a forward
   * task, depending on the config setting
   */
  public boolean recover(ErrorList errors, int mode, Writer out) throws IOException, ClassCastException,
      IMException
    {
      if (mode != RECOVER)
        {
          return false;
        }

      String configSetting = getConfigSetting(errors, out);

      if (configSetting == null)
        {
          DEBUG(out, "Configsetting for " + m_reference + " is NULL, doing nothing");
          return false;
        }
      else if (configSetting.equalsIgnoreCase("removereference"))
        {
          removeReference(out);

          // pbrname is empty when the error came from a ForwardReferenceError built without a PbR
          // name, and then only the forward_ reference goes. Example: study 1.2, PbR PbR.a, object
          // obj1 and host hostB remove fwd_obj1_hostB from object file 1.2/PbR.a.
          if (m_reference.startsWith("forward") && !m_pbrname.equals(""))
            {
              DEBUG(out, "removing forward_ reference, also remove fwd_ reference from PbR: " + m_pbrname);

              ReferenceCounter.removeReference("OBJECTFILE", m_studyUID + "/" + m_pbrname, "fwd_" + m_fname + "_"
                  + m_forwardedHostID);
            }
          return true;
        }
      else if ("removeIfArchived".equalsIgnoreCase(configSetting))
        {
          // If the archive check is false, the method returns false without removing anything, so
          // the error stays unhandled.
          if (new CheckInArchive(m_hostID, m_studyUID, m_object, m_reference, m_type).checkArchive(out))
            {
              DEBUG(out, "Object is archived, remove reference");
              removeReference(out);
              if (m_reference.startsWith("forward") && !m_pbrname.equals(""))
                {
                  DEBUG(out, "removing forward_ reference, also remove fwd_ reference from PbR: " + m_pbrname);

                  ReferenceCounter.removeReference("OBJECTFILE", m_studyUID + "/" + m_pbrname, "fwd_" + m_fname + "_"
                      + m_forwardedHostID);
                }
              return true;
            }
          return false;
        }
      else if (configSetting.equalsIgnoreCase("createtask"))
        {
          // A fwd_ reference skips task creation and falls through to the no-setting message
          // below, returning false.
          if (!m_reference.startsWith("fwd"))
            {
              DEBUG(out, "No task found, starting a ObjectForward task for " + m_studyUID + " file: " + m_object);
              // The task gets the study, the PbR name, an id of the form fwd.<study>.<host>, a
              // message, the object and the target host. It is queued on the queue named by the
              // TASKD_NET_QUEUE environment variable.
              Helper.startTask("cases.ObjectForward -s " + m_studyUID + " -r " + m_pbrname + " -i fwd." + m_studyUID + "." + m_forwardedHostID + " -m \"Error forwarding STUDY to " + m_forwardedHostID + " (" + m_studyUID + ")" + "\"" + " -o " + m_object + " -H " + m_forwardedHostID, "195", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));

              return true;
            }
        }

      // Reached for unknown settings and for createtask on fwd references; settings are compared
      // case-insensitively.
      DEBUG(out, "No setting found for " + m_reference + " , doing nothing.\n" + "Possible settings: " + "removereference" + ", "
          + "createtask");
      return false;

    }

  /**
   * Orders by host, type, study, object, reference and file name
   */
  public int compareTo(Object ob) throws ClassCastException
    {
      int temp = super.compareTo(ob);

      if (temp != 0)
        return temp;

      ForwardTaskNotFoundForReferenceError tf = (ForwardTaskNotFoundForReferenceError) ob;

      // Fields compare in order: host, type, study, object, reference. When either file name is
      // null the pair counts as equal, so a null name never orders before or after another.
      if (m_hostID.equals(tf.m_hostID)) // Hostid
        if (m_type.equals(tf.m_type)) // type
          if (m_studyUID.equals(tf.m_studyUID)) // study uid
            if (m_object.equals(tf.m_object)) // object uid
              if (m_reference.equals(tf.m_reference)) // reference
                if (m_fname == null || tf.m_fname == null || (m_fname != null && tf.m_fname != null && m_fname.equals(tf.m_fname)))
                  return 0;
                else
                  if (m_fname != null && tf.m_fname != null)
                    return m_fname.compareTo(tf.m_fname);
                  else
                    return 0;
              else
                return m_reference.compareTo(tf.m_reference);
            else
              return m_object.compareTo(tf.m_object);
          else
            return m_studyUID.compareTo(tf.m_studyUID);
        else
          return m_type.compareTo(tf.m_type);
      else
        return m_hostID.compareTo(tf.m_hostID);
    }

  }
