/*
 * Records one reference-counter entry that points at a study or object that does not exist, prints
 * it as a one-line message, and can try to recover it. Recovery builds a setting name from the
 * reference type and the reference, then removes the reference, removes it only when the object is
 * found in the archive, or leaves it alone. Ordering first defers to the base class, then compares
 * study, type, reference and object in turn.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
* Reference Counter references point to one or more objects/studies which do not exist.
*
*/
public class
UnknownReferenceError
	extends
	IntegrityError
{
                                                                                                                             	
	String m_study;
	String m_reference;
	String m_type;
	String m_object;  // can be null
	
	public
	UnknownReferenceError(String study, String type, String reference, String object) {
		super(UNKNOWN_REFERENCE_ERROR, RECOVER);
		
		m_study     = study;
		m_type      = type;
		m_reference = reference;
		m_object    = object;
	}
	
	public void
	print(Writer writer) throws java.io.IOException {
		
		// Example output for study S, type OBJECTFILE, reference R and object O: "Unknown
		// Reference R (OBJECTFILE) found on S/O", with "/O" written only when an object is set.
		writer.write("Unknown Reference " + m_reference + " (" + m_type + ") found on " + m_study);

		if ( m_object != null) {

			writer.write("/" + m_object);
		}
			
		writer.write("\n");
	}

	
	public boolean
	recover(ErrorList errors, int recover_level, Writer writer) throws java.io.IOException, IMException {

		// Only the RECOVER level is handled; at any other level nothing changes and false is
		// returned.
		if ( recover_level != RECOVER) {
			DEBUG(writer, "returned false");
			return false;
		}
		DEBUG(writer, "UnknownReferenceError recover started");
		
		// For example, type OBJECTFILE and reference R give the key UnknownReference.OBJECTFILE.R;
		// the value read here is matched below without regard to case.
		String config_setting = "UnknownReference." + m_type + "." + m_reference;
		String recover_action = errors.getSetting( config_setting);

                if ( "removeReference".equalsIgnoreCase(recover_action) ) {
			DEBUG(writer, "Remove " + m_reference +" reference from " + m_type);
			// OBJECTFILE references are removed under the key study/object, while every other type
			// is removed under the study alone.
			if ( "OBJECTFILE".equals(m_type) ) {
				ReferenceCounter.removeReference(m_type,m_study+"/"+m_object,m_reference);
			} else {
				ReferenceCounter.removeReference(m_type,m_study,m_reference);
			}
                } else if ( "removeIfArchived".equalsIgnoreCase(recover_action) ) {

                	// check if this study/object exists in the archive.
                	// If it does, remove the reference
                	if ( !"OBJECTFILE".equals(m_type) ) {
				DEBUG(writer, "removeIfArchived setting is only allowed for OBJECTFILE references");
				return false;
                	}
			CheckInArchive archiveCheck = new CheckInArchive(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, m_reference, m_type);
	                // Only an archived object loses its reference; when it is not archived nothing
	                // is removed, yet true is still returned.
	                if ( archiveCheck.checkArchive(writer) ) {

				DEBUG(writer, "Object is archived, remove " + m_reference + " reference");
				ReferenceCounter.removeReference(m_type, m_study+"/"+m_object, m_reference);
                	}
                } else if ( "ignore".equalsIgnoreCase(recover_action) ) {
                	DEBUG(writer, "Configsetting was ignore, leaving unknown " + m_type + " reference: " + m_reference + " on study " + m_study);
                } else {	
			DEBUG(writer, "no valid configsetting found for " + config_setting
				+ ", not removin reference. Valid configsetting is: 'removeReference', 'removeIfArchived'  or 'ignore'");
			// A missing or unrecognised setting counts as not recovered.
			return false;
		}
		return true;
	}
	
	public int
	compareTo(Object o) throws java.lang.ClassCastException {
		
		// A nonzero base-class result decides the order; otherwise o is cast to this class, which
		// throws ClassCastException if it is another kind of error.
		int result = super.compareTo( o);
		
		if (0 != result) {
			return result;
		}
		UnknownReferenceError otherUnknownReferenceError = (UnknownReferenceError) o;

		if ( !m_study.equals(otherUnknownReferenceError.m_study)) {
			return m_study.compareTo( otherUnknownReferenceError.m_study);
		} 
		
		if ( !m_type.equals(otherUnknownReferenceError.m_type)) {
			return m_type.compareTo( otherUnknownReferenceError.m_type);
		}
		
		if ( !m_reference.equals(otherUnknownReferenceError.m_reference)) {
			return m_reference.compareTo( otherUnknownReferenceError.m_reference);
		}

		// A null object sorts before any non-null one, and two null objects compare as equal.
		if( null == m_object) {
			if( null == otherUnknownReferenceError.m_object) {
				return 0;
			}
			else {
				return -1;
			}
		}
		else if( null == otherUnknownReferenceError.m_object) {
			return 1;
		}
		else {
			return m_object.compareTo(otherUnknownReferenceError.m_object);
		}
	}
}
