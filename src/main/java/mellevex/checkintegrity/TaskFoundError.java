/*
 * Records a task file found by an integrity check for a device, study, object and reference, and
 * decides how to treat it. recover accepts scheduled, unscheduled and retry tasks and any task of
 * unknown type as they are. Failed and unrecognized tasks are handled by a setting that
 * getConfigSetting looks up. That setting can ignore the task, delete it through delTask's cleanup
 * script, move it back into the CPU or NET queue directory, or delete it only once the study is
 * archived. compareTo orders these errors by the superclass comparison, then by their fields, with
 * a null study, object or reference sorted first.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class TaskFoundError extends IntegrityError {

    String m_device;
    String m_referenceType;
    /**
     * Reference name used as the last part of the setting key. When it is null, only the
     * type-level key is read.
     */
    String m_reference;
    /**
     * The queued task. Its type selects the recovery path, and its file name is what delTask
     * removes or reschedule moves.
     */
    Task m_task;
    /**
     * Study and object may be null. removeifarchived refuses to act without both, and compareTo
     * sorts null before non-null.
     */
    String m_study;
    String m_object;

    public TaskFoundError(String p_device,String p_study,String p_object,String p_referenceType,String p_reference,Task p_task) {
        super(TASK_FOUND_ERROR, RECOVER);
        m_device = p_device;
        m_study = p_study;
        m_object = p_object;
        m_referenceType = p_referenceType;
        m_reference = p_reference;
        m_task = p_task;
    }

    public void print(Writer p_out) throws IOException {
        p_out.write(m_device+": task found (type: "+m_referenceType+" file name: "+ m_task.getFileName()+"\n");
    }

    public static void delTask(String p_ComandLine) throws IOException {
        // Runs $TASKD_HOME/cleanupTask.sh with the given arguments, and recover passes the task
        // file name. Runtime.exec(String) splits the line on whitespace, so each word becomes a
        // separate argument.
        p_ComandLine = IMEnv.getEnv("TASKD_HOME")+"/cleanupTask.sh " + p_ComandLine;
        Process l_process = Runtime.getRuntime().exec(p_ComandLine);
        try {
            // Blocks until the script exits, so the cleanup has finished before recover reports
            // success.
            l_process.waitFor();
        } catch (InterruptedException l_exc) {
        } finally {
            // The child's three pipes are closed in finally, so each call releases them whatever
            // happened during the wait.
            l_process.getOutputStream().close();
            l_process.getInputStream().close();
            l_process.getErrorStream().close();
        }
    }


    public String getConfigSetting(ErrorList p_list,Writer p_out)throws IOException {
	DEBUG(p_out,"Searching setting for: " + m_reference);
	String l_setting = "";
	// The task type becomes the second key part. An unrecognized task also carries its queue name,
	// so queue q2 gives TaskFound.unrecognized.q2.
	int l_TaskType = m_task.getType();
	String l_TaskTypeStr;
	if (l_TaskType == Task.UNSCHEDULED) {
	    l_TaskTypeStr = "unscheduled";
	} else if (l_TaskType == Task.SCHEDULED) {
	    l_TaskTypeStr = "scheduled";
	} else if (l_TaskType == Task.RETRY) {
	    l_TaskTypeStr = "retry";
	} else if (l_TaskType == Task.FAILED) {
	    l_TaskTypeStr = "failed";
        } else if (l_TaskType == Task.UNRECOGNIZED) {
            l_TaskTypeStr = "unrecognized." + m_task.getUnrecognizedQueue();
	} else {
	    l_TaskTypeStr = "outofqueue";
	}
	// Example: a failed task with reference archive_dev2_get is looked up first as
	// TaskFound.failed.archive_dev2_get. With a null reference only TaskFound.failed is read.
	l_setting = (m_reference == null) ? p_list.getSetting("TaskFound." + l_TaskTypeStr) : p_list.getSetting("TaskFound." + l_TaskTypeStr + "." + m_reference);
	DEBUG(p_out,"Config Setting #1 for "+((m_reference == null) ? ("TaskFound." + l_TaskTypeStr) : ("TaskFound." + l_TaskTypeStr + "." + m_reference))+" is " + l_setting);

	// A null result or the marker DEFAULT1 triggers the group fallback. Any other value is
	// returned at once.
	if (l_setting == null || "DEFAULT1".equals(l_setting)) {
	    // Only references containing an underscore are grouped, and archive_get is skipped because
	    // it already is the group key. When no prefix matches, the first result, null or DEFAULT1,
	    // is returned unchanged.
	    if ( m_reference != null && m_reference.indexOf("_") != -1 && !m_reference.equals("archive_get") ) {
		// Continuing the example, archive_dev2_get starts with archive_ and ends with _get, so
		// TaskFound.failed.archive_get is read. The fallback result replaces the first one even
		// when it is null.
		if ((m_reference.startsWith("archive_")) && (m_reference.endsWith("_get"))) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".archive_get");
		} else if ((m_reference.startsWith("qr_")) && (m_reference.endsWith("_get"))) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".qr_get");
		} else if (m_reference.startsWith("commit_dev_")) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".commit_dev");
		} else if (m_reference.startsWith("fwd_")) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".fwd");
		} else if (m_reference.startsWith("forward_")) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".forward");
		DEBUG(p_out,"Config Setting is overwritten here: " + l_setting + " [TaskFound." + l_TaskTypeStr + ".forward]");

		} else if (m_reference.startsWith("commit_")) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".commit");
		} else if (m_reference.startsWith("storescp_reg")) {
		    l_setting = p_list.getSetting("TaskFound." + l_TaskTypeStr + ".dcreg");
		}
	    }
	} else {
	    return l_setting;
	}

	DEBUG(p_out,  "Config Setting is " + l_setting);
	return l_setting;
    }


    public boolean recover(ErrorList p_errList, int p_repairLevel,Writer p_out) throws ClassCastException, IOException {
        if (p_repairLevel != RECOVER) { return false; }
        int l_TaskType = m_task.getType();
        // Tasks still in a live queue are treated as healthy. Only failed and unrecognized tasks
        // consult the configuration.
        if (l_TaskType == Task.SCHEDULED) {
            DEBUG(p_out,"Task is a scheduled task. Assume OK");
	    return(true);
        } else if (l_TaskType == Task.UNSCHEDULED) {
	    DEBUG(p_out,"Task is an unscheduled task. Assume OK");
	    return(true);
        } else if (l_TaskType == Task.RETRY) {
            DEBUG(p_out,"Task found in retry queue. Assume OK");
	    return(true);
        } else if ((l_TaskType == Task.FAILED) || (l_TaskType == Task.UNRECOGNIZED)) {
	    String l_setting = getConfigSetting(p_errList,p_out);
	    DEBUG(p_out,"Found setting: " + l_setting );

	    // A missing setting leaves the task alone and reports failure. A leftover DEFAULT1 also
	    // returns false, through the final else.
	    if (l_setting == null) {
		DEBUG(p_out,"Configsetting for " + m_reference + " returned NULL, doing nothing");
		return false;
	    } else if (l_setting.equalsIgnoreCase("ignore")) {
		DEBUG(p_out, "Configuration is set to ignore this error. Doing nothing");
		return true;
	    } else if (l_setting.equalsIgnoreCase("remove")) {
		// delTask waits for the cleanup script, and recover then falls through to return true.
		delTask(m_task.getFileName());
		DEBUG(p_out,  "Removing Task: " + m_task.getFileName());
	    } else if (l_setting.equalsIgnoreCase("reschedule")) {
		File l_failedTaskFile = new File(m_task.getFileName());
		DEBUG(p_out,"Task file name: " + m_task.getFileName());
		DEBUG(p_out,"Rescheduling to...");
		// The CPU queue prefix is tested first. For example, /q/cpu/failed/t1 under
		// TASKD_CPU_QUEUE /q/cpu is renamed to /q/cpu/t1. A file under neither queue stays in
		// place, and recover still returns true, as it also does when the rename fails.
		if (m_task.getFileName().startsWith(IMEnv.getEnv("TASKD_CPU_QUEUE"))) {
		    DEBUG(p_out,"...CPU queue.");
		    File l_newFileTarget = new File(IMEnv.getEnv("TASKD_CPU_QUEUE"));
		    if (!l_failedTaskFile.renameTo(new File(l_newFileTarget,l_failedTaskFile.getName()))) {
			DEBUG(p_out,"Moving task to CPU queue was not succesful");
		    }
		} else
		    if (m_task.getFileName().startsWith(IMEnv.getEnv("TASKD_NET_QUEUE"))) {
		    DEBUG(p_out,"...NET queue.");
		    File l_newFileTarget = new File(IMEnv.getEnv("TASKD_NET_QUEUE"));
		    if (!l_failedTaskFile.renameTo(new File(l_newFileTarget,l_failedTaskFile.getName()))) {
			DEBUG(p_out,"Moving task to NET queue was not succesful");
		    }
		}

	    } else if (l_setting.equalsIgnoreCase("removeifarchived")) {
		// Both study and object are needed to build the archive lookup.
		if (m_study == null || m_object == null) {
		    DEBUG(p_out,"Config setting is 'removeifarchived' but study(" + m_study + ") or object(" + m_object + ") is not specified");
		    return false;
		}
		CheckInArchive l_chkArchive = new CheckInArchive(m_device,m_study,m_object,m_reference,m_referenceType);
		try {
		    // An archived study removes the task. A study that is not archived keeps the task but
		    // still returns true at the end. Any exception from the check is logged and reported
		    // as not recovered.
		    if (l_chkArchive.checkArchive(p_out)) {
			delTask(m_task.getFileName());
			DEBUG(p_out,"Study is archived. Removing Task: " + m_task.getFileName());
		    } else {
			DEBUG(p_out,"Study is not archived, doing nothing.");
		    }
		} catch (Exception l_exc) {
		    DEBUG(p_out,Helper.throwable2String(l_exc));
		    return false;
		}
	    } else {
		DEBUG(p_out,"Task found in failed tasks, but no matching recovery options found");
		return false;
	    }
            return true;
        } else {
	    // Types outside the five known ones are reported as recovered without any action.
	    DEBUG(p_out, "Task is really not known, eg.: type is not even UNKNOWN_TASK");
	    return true;
        }
    }

    public int compareTo(Object p_object) throws ClassCastException {
        int l_returnCode = super.compareTo(p_object);
        if (l_returnCode != 0) {
            return l_returnCode;
        }

        TaskFoundError l_TaskFoundError = (TaskFoundError) p_object;
        // After the superclass ordering, the keys compare in this order: device, study, object,
        // reference type, reference, task file name.
        l_returnCode = m_device.compareTo(l_TaskFoundError.m_device);
        if (l_returnCode != 0) {
            return l_returnCode;
        }
	if (m_study == null || l_TaskFoundError.m_study == null) {
	    // A null study sorts before a non-null one: null against 1.2 gives 0 - 1 = -1. Two nulls
	    // give 0 and fall through to the next key.
	    l_returnCode = (m_study == null ? 0 : 1) - (l_TaskFoundError.m_study == null ? 0 : 1);
	} else {
	    l_returnCode = m_study.compareTo(l_TaskFoundError.m_study);
	}
        if (l_returnCode != 0) {
            return l_returnCode;
        }
	if (m_object == null) {
	    if (l_TaskFoundError.m_object != null) {
		return -1;
	    }
	} else if (l_TaskFoundError.m_object == null) {
	    return 1;
	} else {
	    l_returnCode = m_object.compareTo(l_TaskFoundError.m_object);
	    if (l_returnCode != 0) {
		return l_returnCode;
	    }
	}

        l_returnCode = m_referenceType.compareTo(l_TaskFoundError.m_referenceType);
        if (l_returnCode != 0) {
            return l_returnCode;
        }

	if (m_reference == null || l_TaskFoundError.m_reference == null) {
	    l_returnCode = (m_reference == null ? 0 : 1) - (l_TaskFoundError.m_reference == null ? 0 : 1);
	} else {
	    l_returnCode = m_reference.compareTo(l_TaskFoundError.m_reference);
	}
        if (l_returnCode != 0) {
            return l_returnCode;
        }
        // The task file name breaks remaining ties, so two tasks that differ only in file name
        // never compare equal.
        l_returnCode = m_task.getFileName().compareTo(l_TaskFoundError.m_task.getFileName());
        if (l_returnCode != 0) {
            return l_returnCode;
        }

        return 0;
    }
}
