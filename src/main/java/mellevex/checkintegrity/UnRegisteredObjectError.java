/*
 * Handles an object file that holds a reference but has no Object table entry. recover first
 * checks whether the error list already holds a matching DcRegReferenceError, and if so treats the
 * case as handled. Otherwise it reads the study's stored ProcessMode to choose between two
 * settings. Each setting selects reindexing, removing the reference only when the archive holds
 * the object, or ignoring the error. compareTo orders errors by study, object and reference.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class UnRegisteredObjectError extends IntegrityError {

    String m_object;
    String m_study;
    String m_reference;
    String m_hostID;

    public UnRegisteredObjectError(String p_device,String p_study,String p_object,String p_reference) {
        super(UNREGISTERED_OBJECT_ERROR, RECOVER);
        m_study = p_study;
        m_object = p_object;
        m_reference = p_reference;
        m_hostID = p_device;
    }

    public void print(Writer p_out) throws IOException {
        p_out.write("DICOM object without Object table entry: " + m_object + " (" + m_reference +")\n");
    }

    public boolean recover(ErrorList p_errList, int p_repairLevel,Writer p_out) throws ClassCastException, IOException, IMException {
	DEBUG(p_out,"Recover started for UnRegisteredObjectError");
        // Only the RECOVER level acts. Other levels report not recovered.
        if (p_repairLevel != RECOVER) {
	    DEBUG(p_out,"returned false");
            return false;
        }

        // If the list already holds a DcRegReferenceError that compares equal to one built from
        // the same host, study, object and reference, this error is reported as handled without
        // action.
        DcRegReferenceError l_errorToSearch = new DcRegReferenceError(m_hostID,m_study, m_object, m_reference);
        for (Iterator l_iter = p_errList.iterator(); l_iter.hasNext();) {
            IntegrityError l_error = (IntegrityError) l_iter.next();
            if (l_errorToSearch.compareTo(l_error) == 0) {
		DEBUG(p_out,"DcRegReferenceError found");
                return true;
            }
        }
        // The study's stored ProcessMode chooses the setting key. Deleted, in any case, reads the
        // .Deleted key, and any other value reads the .NotDeleted key.
        StoreState l_storeState = new StoreState(m_study);
        l_storeState.load();
        if (!"Deleted".equalsIgnoreCase(l_storeState.getAttribute("ProcessMode", ""))) {
            String l_setting = p_errList.getSetting("ObjectFile.DbRefWithoutDbEntry.NotDeleted");
            // reindexObject drops the reference first, then queues a Dcreg task with -r on the CPU
            // queue, and reaches the final return true.
            if ("reindexObject".equalsIgnoreCase(l_setting)) {
                DEBUG(p_out,"Processmode is not deleted, setting is: " + l_setting + " starting a Dcreg task for " + m_study + " file: " + m_object);
                ReferenceCounter.removeReference("OBJECTFILE", m_study+"/"+m_object, m_reference);
                Helper.startTask("cases.Dcreg -s "+m_study+" -f " + m_object + " -r","5100","class",IMEnv.getEnv("TASKD_CPU_QUEUE"));
            } else if ("removeReferenceIfArchived".equalsIgnoreCase(l_setting)) {
                CheckInArchive l_archive = new CheckInArchive(m_hostID,m_study, m_object, m_reference,"OBJECTFILE");
                // Exceptions from the archive check or from the reference removal are logged and
                // reported as not recovered.
                try {
                    if (l_archive.checkArchive(p_out)) {
                        ReferenceCounter.removeReference("OBJECTFILE", m_study+"/"+m_object, m_reference);
                        return true;
                    } else {
		    	DEBUG(p_out,"object not in archive, removing reference cancelled");
                        return false;
                    }
                } catch (Throwable l_t) {
		    DEBUG(p_out,"Error checking object in archive: \n" + Helper.throwable2String(l_t));
		    return false;
                }
            } else {
		// ignore passes on to the final return true. A null or unknown setting returns false,
		// because equalsIgnoreCase is false for null.
		if (!"ignore".equalsIgnoreCase(l_setting)) {
		    DEBUG(p_out,"No valid setting found for ObjectFile.DbRefWithoutDbEntry.NotDeleted, doing nothing.\nValid setting can be: 'reindexObject' or 'removeReferenceIfArchived' or 'ignore'");
		    return false;
		} else {
		    DEBUG(p_out,"Setting is " + l_setting + ", ignoring error");
		}
            }
        } else {
            String l_setting = p_errList.getSetting("ObjectFile.DbRefWithoutDbEntry.Deleted");
            // For a deleted study reindexing is not offered. Only the archive-checked removal or
            // ignore apply.
            if ("removeReferenceIfArchived".equalsIgnoreCase(l_setting)) {
                DEBUG(p_out,"The Processmode is deleted for the object "+m_object);
                CheckInArchive l_archive = new CheckInArchive(m_hostID,m_study, m_object, m_reference,"OBJECTFILE");
                try {
                    if (l_archive.checkArchive(p_out)) {
                        ReferenceCounter.removeReference("OBJECTFILE", m_study+"/"+m_object, m_reference);
                        return true;
                    } else {
		    	DEBUG(p_out,"object not in archive, removing reference cancelled");
                        return false;
                    }
                } catch (Throwable l_t) {
		    DEBUG(p_out,"Error checking object in archive: \n" + Helper.throwable2String(l_t));
                    return false;
                }
            } else {
		if (!"ignore".equalsIgnoreCase(l_setting)) {
		    DEBUG(p_out,"No valid setting found for 'ObjectFile.DbRefWithoutDbEntry.Deleted', doing nothing.\nValid setting can be: 'removeReferenceIfArchived' or 'ignore'");
		    return false;
		} else {
		    DEBUG(p_out,"Setting is " + l_setting + ", ignoring error");
		}
            }
        }

        // Reached only after reindexObject or ignore.
        return true;
    }

    public int compareTo(Object p_object) throws ClassCastException {
        int l_returnCode = super.compareTo(p_object);
        if (l_returnCode != 0) {
            return l_returnCode;
        }

        UnRegisteredObjectError l_anotherError = (UnRegisteredObjectError) p_object;
        // Orders by study, then object, then reference. m_hostID is not compared, so errors that
        // differ only by host compare equal once the superclass comparison returns 0.
        if (m_study.equals(l_anotherError.m_study)) {
            if (m_object.equals(l_anotherError.m_object)) {
                if (m_reference.equals(l_anotherError.m_reference)) {
                    return 0;
                } else {
                   return m_reference.compareTo(l_anotherError.m_reference);
                }
            } else {
                return m_object.compareTo(l_anotherError.m_object);
            }
        } else {
            return m_study.compareTo(l_anotherError.m_study);
        }
    }

}
