/*
 * Records a storescp_reg reference found either on a study directory (null object) or on an object
 * file, together with how many times it occurs, and tries to account for it during recovery. For
 * an object-level reference, recover asks TaskFinder for OBJECTFILE tasks matching the study and
 * object, then adds a TaskFoundError for each task or a single TaskNotFoundForReferenceError. For
 * a study-level reference, recoverStudyDir sums the object-level entries for the same study in the
 * shared ErrorList. When they fall short, the StudyDir.ExtraReference.storescp_reg setting decides
 * what happens.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class StorescpRegReferenceError
    extends IntegrityError
{

    String m_device;
    String m_study;
    String m_object;
    int m_multiplicity;
    
    public StorescpRegReferenceError(String device,String study,String object,int multiplicity) {
	// Study-level references (null object) and object-level ones carry different priorities.
	super ((object==null ? STORESCP_REG_REFERENCE_STUDYDIR : STORESCP_REG_REFERENCE_OBJECTFILE),
	       RECOVER);
	m_device = device;
	m_study = study;
	m_object = object;
	m_multiplicity = multiplicity;
    }

    public void print(Writer o) throws IOException {
	o.write ("storescp_reg reference found on "+m_study);
	if (m_object != null) o.write ("/" + m_object);
	o.write ("\n");
    }


    /**
     * The count n sums the multiplicities of object-level entries in elist for the same study,
     * whatever their device; this entry is skipped because its object is null. Example:
     * multiplicity 3 against object entries of 1 and 1 gives n=2, so one reference is surplus.
     */
    boolean recoverStudyDir (ErrorList elist,int mode,Writer o)
	throws IOException,IMException 
    {
	int n = 0;
	   
	for (java.util.Iterator i=elist.iterator();i.hasNext();) {
	    Object o2 = i.next ();
	    if (o2 instanceof StorescpRegReferenceError) {
		StorescpRegReferenceError p = (StorescpRegReferenceError)o2;
		if (m_study.equals (p.m_study)) {
		    if (p.m_object != null)
			n += p.m_multiplicity;
		}
	    }
	} // for i

	// n at or above this entry's multiplicity means every study-level reference is backed by
	// object-level ones.
	if (n >= m_multiplicity) {
	    // Everyting matches do not do anything
	    DEBUG (o,"Number of STUDYDIR and OBJECTFILE storescp_reg references matches: OK");
	    return true;
	} else { // extra StudyDir references
	    DEBUG (o,"There are " + 
		   (m_multiplicity - n) + 
		   " STUDYDIR without OBJECTFILE storescp_reg references");

	    String ssetting = elist.getSetting ("StudyDir.ExtraReference.storescp_reg");
	    if ("removeReference".equalsIgnoreCase (ssetting)) {

		// One removeReference call is made per surplus reference; the method still returns false
		// afterwards.
		for (int i=0;i<(m_multiplicity - n);i++) {

		    ReferenceCounter.removeReference ("STUDYDIR",
						      m_study,
						      "storescp_reg");
	
		}

		return false;

	    } else if ("ignore".equalsIgnoreCase (ssetting)) {

		DEBUG (o,"Ignoring storescp_reg references on STUDYDIR");

	    } else {

		DEBUG (o,"no valid setting (" + 
		       ssetting + 
		       ") found for StudyDir.ExtraReference.storescp_reg. " + 
		       "Valid settings are: 'removeReference',  or 'ignore'");

		return false;

	    }

	    // Only the "ignore" branch reaches this return.
	    return true;
	}
	    
    }

    public boolean recover (ErrorList elist,int mode,Writer o) throws IOException, IMException {

	if (mode != RECOVER) {
	    DEBUG (o,"returned false");
	    return false;
	}
	
	if (m_object == null) {

	    DEBUG (o,"Try to recover storescp_reg reference on STUDYDIR");
	    return recoverStudyDir (elist,mode,o);

	} else {

	    java.util.Properties props = new java.util.Properties();
	    props.setProperty("STUDY",m_study);
	    props.setProperty("OBJECT",m_object);

	    DEBUG (o,"Find storescp_reg.sh task for " + m_object);

	    TaskFinder tf = new TaskFinder (o,null);

	    // The reference name is fixed to storescp_reg, and props supply the STUDY and OBJECT
	    // values for the lookup.
	    java.util.LinkedList tasks= tf.findTaskForReference("OBJECTFILE","storescp_reg",props);

	    if (tasks.isEmpty ()) {

		DEBUG (o,"No task found for storescp_reg reference");

		elist.add(new TaskNotFoundForReferenceError (m_device,
							     "OBJECTFILE",
							     m_study,
							     m_object,
							     "storescp_reg"));

		// Returns true once the not-found entry is queued, so the outcome is carried by the new
		// list entry.
		return true;
	    }

	    for (Iterator i=tasks.iterator();i.hasNext();) {

		Task task = (Task)i.next ();

		DEBUG (o,"task found for storescp_reg reference");

		elist.add(new TaskFoundError(m_device,
					     m_study,
					     m_object,
					     "OBJECTFILE",
					     "storescp_reg",
					     task));

	    }

	    return true;

	}

    }

    public int compareTo (Object other) throws ClassCastException {
	int result = super.compareTo (other);
	if (result != 0) return result;
	StorescpRegReferenceError p = (StorescpRegReferenceError)other;
	if (!m_device.equals (p.m_device))  return m_device.compareTo (p.m_device);
	if (!m_study.equals (p.m_study))    return m_study.compareTo (p.m_study);
	// Among entries with the same device and study, one without an object sorts before any with an
	// object. Multiplicity only breaks ties among object-level entries.
	if (m_object == null) {
	    return p.m_object == null ? 0 : -1;
	} else {
	    if (p.m_object == null) return 1;
	    if (!m_object.equals (p.m_object)) return m_object.compareTo (p.m_object);
	    return m_multiplicity - p.m_multiplicity;
	}

    }

}
