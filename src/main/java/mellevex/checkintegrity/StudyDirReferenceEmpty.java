/*
 * Handles a study directory that still exists although the study has no STUDYDIR reference counter
 * entry. recover first checks the directory for visible files, then loads the study's StoreState
 * to get its dotcom devices. It scans the shared ErrorList for OwnershipConsistencyErrors on those
 * devices. Only when there are no visible files and no such error has a status other than
 * OWNER_STATUS_NONE does the StudyDirRef.Empty.NoFiles.NoValidOwnerStaged setting choose between
 * removing the directory and ignoring it. After a successful removal, the collected NONE owner
 * errors are dropped from the list.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

public class StudyDirReferenceEmpty extends IntegrityError {

    String m_study;
    File m_studyDir;

    StudyDirReferenceEmpty (String study,File studyDir) {
	super (STUDY_DIR_REFERENCE_EMPTY,
	       RECOVER);
	m_study = study;
	m_studyDir = studyDir;
    }

    public void print (Writer o) throws IOException {
	o.write ("There is no STUDYDIR reference counter entry, but study directory still exists\n");
    }
	    
    public boolean recover (ErrorList elist,int mode,Writer o)
	throws IOException,IMException 
    {

	if (mode != RECOVER) {
	    DEBUG (o,"not in recovery mode, returned false");
	    return false;
	}

	// Names beginning with "." (such as .info) are not counted as study content.
	String [] files  = m_studyDir.list();
	
	boolean hasFiles = false;
	
	for (int i=0;i<files.length;i++) {
	    
	    if (!files[i].startsWith (".")) {
		DEBUG (o,"Study directory contains file(s); first one is: " + files[i]);
		hasFiles = true;
		break;
	    }
	} // for i
	
	StoreState ss = new StoreState (m_study);
	
	ss.load ();
	
	// A null device array skips the ownership scan entirely, which leaves cdrfound false.
	String [] devices = ss.getDotcomDevices ();

	HashSet ownerErrors = new HashSet ();

	boolean cdrfound = false;

	if (devices != null) {

	    for (int i=0;i<devices.length;i++) {

		DEBUG (o,"Checking relationship errors for " +devices[i]);
		
		for (Iterator j=elist.iterator();j.hasNext();) {
		
		    Object o2 = j.next ();

		    if (o2 instanceof OwnershipConsistencyError) {
			
			OwnershipConsistencyError p = (OwnershipConsistencyError)o2;

			if (!m_study.equals (p.getStudy ()))
			    continue;
			
			if (!devices[i].equals (p.getDevice ())) continue;
			
			// NONE owner errors for this study's devices are kept so they can be dropped from the
			// list if the directory is removed. Any other status means a reference to a
			// current device exists, which blocks removal.
			if (p.getDeviceOwnerStatus () == StudyIntegrity.OWNER_STATUS_NONE) {

			    ownerErrors.add (p);

			} else {
			    DEBUG (o,"There is a reference to current device on " + 
				    devices[i] + " [" +
				    StudyIntegrity.ownerStatus2String (p.getDeviceOwnerStatus ()) +
				    "]");
			    cdrfound = true;
			}
		    }
		}
	    }
	}

	// Visible files, or an owner reference on a current device, fall through to the final return
	// false and leave the error unrecovered.
	if (!hasFiles && !cdrfound) {

	    String csetting = elist.getSetting ("StudyDirRef.Empty.NoFiles.NoValidOwnerStaged");

	    DEBUG (o,"Config setting is: " + csetting);

	    if ("removeDir".equalsIgnoreCase (csetting)) {
		// remove directory
		File infof = new File (m_studyDir,".info");
		// .info is moved out to TMP first because a directory delete succeeds only when it is
		// empty. If the delete fails, the file is moved back and the error stays unrecovered.
		File tmpinfof = new File (IMEnv.getEnv("TMP") + "/" + m_study + ".INFO");
		
		if (!infof.renameTo (tmpinfof)) {
		    DEBUG (o,"Error moving " + 
			   infof.getAbsolutePath () + 
			   " to " + 
			   tmpinfof.getAbsolutePath ());
		    return false;
		}
		
		if (!m_studyDir.delete ()) {
		    DEBUG (o,"Error removing " + 
			   m_studyDir.getAbsolutePath ());
		    tmpinfof.renameTo (infof);
		    return false;
		}
		
		// The walk climbs parents until it meets DICOM_DATA, HASHED_DICOM_DATA or the filesystem
		// root; it only logs each parent and deletes nothing.
		File parent = m_studyDir.getParentFile ();
		
		while (parent != null) {
		    if (parent.getAbsolutePath ().equals (IMEnv.getEnv("DICOM_DATA")) ||
			parent.getAbsolutePath ().equals (IMEnv.getEnv("HASHED_DICOM_DATA"))
			) {
			DEBUG (o,"study directory root has been reached");
			break;
		    }

		    DEBUG (o,"Try to remove " + 
			   parent.getAbsolutePath ());
		    
		    parent = parent.getParentFile ();
		}
		
		DEBUG (o,"Removing empty study directory for study " + m_study);
		    
		// The owner errors are removed only after the directory delete has succeeded.
		for (Iterator i=ownerErrors.iterator();i.hasNext();) {
		    elist.remove ((IntegrityError) i.next ());
		}

		return true;

	    } else if ("ignore".equalsIgnoreCase (csetting)) {
		DEBUG (o,"Config setting is ignore, ignoring error");
		return true;
	    } else {
		DEBUG (o,"No valid config setting found for " +
			 "StudyDirRef.Empty.NoFiles.NoValidOwnerStaged, " +
			 "valid settings are: 'removeDir'/'ignore'");
		return false;
	    }
	}

	return false;
    }

    public int compareTo (Object other) throws ClassCastException {
	int result = super.compareTo (other);
	if (result != 0) return result;
	StudyDirReferenceEmpty p = (StudyDirReferenceEmpty)other;
	if (!m_study.equals (p.m_study)) return m_study.compareTo (p.m_study);
	// File.compareTo orders the directories by their abstract pathnames.
	return m_studyDir.compareTo (p.m_studyDir);
    }

}
