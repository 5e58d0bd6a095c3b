package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;

/**
 * Error for a study whose qr_get reference has to be traced back to a queued task.
 */
public class QrGetReferenceError extends IntegrityError {

    String m_hostID;
    String m_studyUID;
    String m_reference;
    
    public QrGetReferenceError (String hostID, String studyUID, String reference) {
	super (QR_GET_REFERENCE_ERROR, RECOVER);
	m_hostID = hostID;
	m_studyUID = studyUID;
	m_reference = reference;
    }

    public void print(Writer o) throws IOException {
	o.write (m_hostID + 
		 ": qr_get reference error found (studyUID: " +
		 m_studyUID + ")\n");
    }

    public boolean recover (ErrorList elist,int mode,Writer o) throws ClassCastException, IOException, IMException {
	
	// Only RECOVER mode attempts recovery; every other mode reports the error as not recovered.
	if (mode != RECOVER) return false;

	java.util.Properties props = new java.util.Properties();
	props.clear ();
	props.setProperty ("STUDY",m_studyUID);

	// The device between the first and the last "_" fills the DEVICE macro of qr_$$DEVICE$$_get.
	String device = m_reference.substring (m_reference.indexOf("_")+1, m_reference.lastIndexOf("_"));
	props.setProperty ("DEVICE",device);

	DEBUG (o,"qr_get reference error recover started study: " +  m_studyUID + " referred device: " + device);

	TaskFinder tf = new TaskFinder (o,null);

	// Any Throwable from the task lookup is logged and returns false, so this error stays in the list.
	try {
	    java.util.LinkedList tasks = tf.findTaskForReference("STUDYDIR",m_reference,props);

	    if (!tasks.isEmpty ()) {
		
		// Only the first matching task is recorded, even when several match.
		Task task = (Task)tasks.getFirst ();
		
		elist.add (new TaskFoundError (m_hostID,m_studyUID,
					       null,
					       "STUDYDIR",
					       m_reference,task));
		
		DEBUG (o,"new TaskFoundError");
		
	    } else {
			
		elist.add(new TaskNotFoundForReferenceError (m_hostID,
							     "STUDYDIR",
							     m_studyUID,
							     null,
							     m_reference));

		DEBUG (o,"New TaskNotFoundErrors");
		
	    }
		
	    

	} catch (Throwable t) {
	    DEBUG (o,"An error occured during taskfinder");
	    return false;
	}

	return true;

    }

    /**
     * Orders by the superclass key, then host, then study. The reference is not compared, so
     * errors differing only in reference compare as equal.
     */
    public int compareTo(Object other) throws ClassCastException {
	int result = super.compareTo (other);
	if (result != 0) return result;
	QrGetReferenceError p = (QrGetReferenceError)other;
	if (m_hostID.equals(p.m_hostID)) {
	    if (m_studyUID.equals(p.m_studyUID))
		return 0;
	    return m_studyUID.compareTo (p.m_studyUID);
	}
	return m_hostID.compareTo (p.m_hostID);
    }

}
