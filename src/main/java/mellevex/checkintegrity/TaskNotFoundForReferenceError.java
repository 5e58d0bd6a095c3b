/*
 * Records that a study directory or object file holds a reference for which no task exists, and
 * repairs it according to configuration. getConfigSetting finds the setting by trying a
 * reference-specific key first and then a group key. recover acts on that setting: it drops the
 * reference through ReferenceCounter, drops it only if the archive holds the object, starts a
 * replacement task through Helper.startTask, or ignores the error. compareTo orders errors by the
 * superclass comparison, then host, type, study UID, object and reference.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

public class TaskNotFoundForReferenceError extends IntegrityError {

    String m_hostID;
    String m_type;
    String m_studyUID;
    String m_object;
    /**
     * Reference name. When it is null, only the type-level key is consulted, and compareTo sorts
     * it first.
     */
    String m_reference;

    public TaskNotFoundForReferenceError(String hostID,String type,String studyUID,String object,String referenceFile) {
        super(TASK_NOT_FOUND_FOR_REFERENCE_ERROR, RECOVER);
        m_hostID = hostID;
        m_type = type;
        m_studyUID = studyUID;
        // A null object is stored as empty, so print, compareTo and removeReference never see null
        // here. For OBJECTFILE the counter key then becomes studyUID/ with nothing after the
        // slash.
        m_object = (object == null ? "" : object);
        m_reference = referenceFile;
    }

    public void print(Writer p_out) throws IOException {
        p_out.write(m_hostID+": task not found for reference error (type: "+m_type+" studyUID: "+m_studyUID+" object: "+m_object+" reference : "+m_reference+"\n");
    }


    public String getConfigSetting(ErrorList p_list,Writer p_out)throws IOException {
	// The key is TaskNotFound.<type>.<reference>. For example, type OBJECTFILE with reference
	// fwd_node3 gives TaskNotFound.OBJECTFILE.fwd_node3.
	String l_retVal = (m_reference == null) ? p_list.getSetting("TaskNotFound." + m_type   ) :  p_list.getSetting("TaskNotFound." + m_type + "." + m_reference);
	DEBUG(p_out,"Config Setting #1 for "+((m_reference == null) ? ("TaskNotFound." + m_type) : ("TaskNotFound." + m_type + "." + m_reference))+" is " + l_retVal);
	// A null or DEFAULT1 value falls back to a group key. Anything else returns at once.
	if ( l_retVal == null || "DEFAULT1".equals(l_retVal) ) {
	    // Fallback keys are fixed per group, not built from m_type. archive and qr gets use
	    // STUDYDIR, fwd, forward and storescp_reg use OBJECTFILE, and the commit groups have no
	    // type part. Continuing the example, fwd_node3 reads TaskNotFound.OBJECTFILE.fwd. An
	    // unmatched reference keeps the first result.
	    if ( m_reference != null && m_reference.indexOf("_") != -1 ) {
		if ((m_reference.startsWith("archive_")) &&
		    (m_reference.endsWith("_get"))) {
		    l_retVal = p_list.getSetting("TaskNotFound.STUDYDIR.archive_get");
		} else if ((m_reference.startsWith("qr_")) &&
			   (m_reference.endsWith("_get"))) {
		    l_retVal = p_list.getSetting("TaskNotFound.STUDYDIR.qr_get");
		} else if (m_reference.startsWith("fwd_")) {
		    l_retVal = p_list.getSetting("TaskNotFound.OBJECTFILE.fwd");
		} else if (m_reference.startsWith("forward_")) {
		    l_retVal = p_list.getSetting("TaskNotFound.OBJECTFILE.forward");
		} else if (m_reference.startsWith("storescp_reg")) {
		    l_retVal = p_list.getSetting("TaskNotFound.OBJECTFILE.storescp_reg");
		} else if (m_reference.startsWith("commit_dev")) {
		    l_retVal = p_list.getSetting("TaskNotFound.commit_dev");
		} else if (m_reference.startsWith("commit_")) {
		    l_retVal = p_list.getSetting("TaskNotFound.commit");
		}
	    }
	} else {
	    DEBUG(p_out,"RETURN: "+l_retVal);
	    return l_retVal;
	}
	DEBUG(p_out,"Setting found for " + m_reference + ": " + l_retVal);
	DEBUG(p_out,"RETURN: "+l_retVal);
        return l_retVal;
    }


    public void removeReference(Writer p_out) throws IOException {
        DEBUG(p_out,"Removing reference");
        // OBJECTFILE references are counted per study/object path and STUDYDIR references per
        // study. Other types change nothing, and the only log line is the first one.
        if (m_type.equals("OBJECTFILE")) {
            ReferenceCounter.removeReference(m_type, m_studyUID + "/" + m_object, m_reference);
            DEBUG(p_out,"Calling removeReference with parameters: (" + m_type + ", " + m_studyUID + "/" + m_object + ", " + m_reference + ")");
        } else if (m_type.equals("STUDYDIR")) {
            ReferenceCounter.removeReference(m_type, m_studyUID, m_reference);
            DEBUG(p_out,"Calling removeReference with parameters: (" + m_type + ", " + m_studyUID + ", " + m_reference + ")");
        }
    }

    // Applies the configured recovery: removereference, removeIfArchived, createtask or ignore.
    public boolean recover(ErrorList p_errList, int p_repairLevel,Writer p_out) throws IOException, ClassCastException, IMException {
        // Only the RECOVER level acts. The return value reports whether the error counts as
        // handled.
        if (p_repairLevel != RECOVER) { return false; }
        String l_setting = getConfigSetting(p_errList,p_out);

        if (l_setting == null) {
	    DEBUG(p_out,"Configsetting for " + m_reference + " is NULL, doing nothing");
            return (false);
        } else {
	    DEBUG(p_out,"Configsetting for " + m_reference + " is "+l_setting);
            if (l_setting.equalsIgnoreCase("removereference")) {
                removeReference(p_out);
                return (true);
            } else if ("removeIfArchived".equalsIgnoreCase(l_setting)) {
                CheckInArchive l_checkArch = new CheckInArchive(m_hostID,m_studyUID,m_object,m_reference,m_type);
                // An object that is not archived keeps its reference, and false is reported.
                if (l_checkArch.checkArchive(p_out)) {
		    DEBUG(p_out,"Object is archived, remove reference");
                    removeReference(p_out);
                    return (true);
                } else {
		    return(false);
		}
            } else if (l_setting.equalsIgnoreCase("createtask")) {
                 // createtask matches the exact reference names archive, autofwd and dcreg,
                 // ignoring case. An archive reference starts a put.sh task on the NET queue only
                 // when the object is not yet archived. If it is archived, the later tests fail
                 // too and false is returned.
                 if ((m_reference.equalsIgnoreCase("archive")) && (!(new CheckInArchive(m_hostID,m_studyUID,m_object,"archive",m_type).checkArchive(p_out)))) {
                    DEBUG(p_out,  "Starting a put.sh task for " + m_studyUID + " file: " + m_object);
                    Helper.startTask(IMEnv.getEnv("ARCHIVE_HOME")+"/put.sh -s "+m_studyUID+" -f " + m_object + " -H " + m_hostID,"5200","sh",IMEnv.getEnv("TASKD_NET_QUEUE"));
                    return (true);
                } else if (m_reference.equalsIgnoreCase("autofwd")) {
                    DEBUG(p_out,  "No task found, starting a DcAutoForward task for " + m_studyUID + " file: " + m_object);
                    // autofwd and dcreg start class tasks on the CPU queue. Unlike put.sh, the
                    // dcreg command passes -r and no host.
                    Helper.startTask("cases.DcAutoForward -s "+m_studyUID+" -f " + m_object + " -H " + m_hostID,"100","class",IMEnv.getEnv("TASKD_CPU_QUEUE"));
                    return (true);
                } else if (m_reference.equalsIgnoreCase("dcreg")) {
                    DEBUG(p_out,  "No task found, starting a Dcreg task for " + m_studyUID + " file: " + m_object);
                    Helper.startTask("cases.Dcreg -s "+m_studyUID+" -f " + m_object + " -r","5100","class",IMEnv.getEnv("TASKD_CPU_QUEUE"));
                    return (true);
                } else {
		    return (false);
		}
	    } else if ( l_setting.equalsIgnoreCase("ignore") ) {
		DEBUG(p_out,  "Config setting is set to ignore. Doing nothing");
		// ignore counts as handled even though nothing is changed.
		return (true);
	    }  else {
		DEBUG(p_out,"No or invalid ("+l_setting+") setting found for "+m_reference+" , doing nothing.\nPossible settings: removereference, createtask");
		return (false);
	    }
        }
    }

    public int compareTo(Object p_object) throws ClassCastException {
        int l_returnCode = super.compareTo(p_object);
        if (l_returnCode != 0) {
            return l_returnCode;
        }

        TaskNotFoundForReferenceError l_noTaskError = (TaskNotFoundForReferenceError) p_object;
	// Host, type, study UID and object are compared in that order without null handling. Only the
	// reference sorts a null value before a non-null one.
	if (!m_hostID.equals(l_noTaskError.m_hostID)) {
	    return m_hostID.compareTo(l_noTaskError.m_hostID);
	} else if (!m_type.equals(l_noTaskError.m_type)) {
	    return m_type.compareTo(l_noTaskError.m_type);
	} else if (!m_studyUID.equals(l_noTaskError.m_studyUID)) {
	    return m_studyUID.compareTo(l_noTaskError.m_studyUID);
	} else if (!m_object.equals(l_noTaskError.m_object)) {
	    return m_object.compareTo(l_noTaskError.m_object);
	} else if (m_reference == null || l_noTaskError.m_reference == null) {
	    return (m_reference == null ? 0 : 1) - (l_noTaskError.m_reference == null ? 0 : 1);
	} else if (!m_reference.equals(l_noTaskError.m_reference)) {
	    return m_reference.compareTo(l_noTaskError.m_reference);
	}
        return 0;
    }

}
