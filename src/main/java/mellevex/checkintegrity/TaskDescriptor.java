/*
 * Pairs a reference type and a reference pattern with rules that find or redirect tasks for that
 * reference. isReferenceMatching checks a concrete reference against the pattern and returns the
 * macro values captured by MacroHandler.isMatching. createTaskDescriptor takes such values and
 * builds a resolved copy of the descriptor and its rules. collectLocalTasks and
 * needCollectRemoteTasks log a header, then ask every rule in turn.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

class TaskDescriptor extends MacroHandler {

    String m_referenceType;
    String m_reference;
    TaskDescriptorRule [] m_rules;

    public TaskDescriptor (String refType,String ref,TaskDescriptorRule [] rules) {
	m_referenceType = refType;
	m_reference     = ref;
	m_rules         = rules;
    }

    public String getReferenceType () { return m_referenceType; }
    
    public String getReference () {
	return m_reference;
    }

    /**
     * Returns null on a type mismatch or a failed match. Exact equality returns empty Properties,
     * since no macros need filling.
     */
    Properties isReferenceMatching(String referenceType,String reference) {

	if (!m_referenceType.equals (referenceType)) {
	    return null;
	}

	Properties props = new Properties();

	if (m_reference.equals (reference)) {
	    return props;
	}

	if (isMatching (m_reference,reference,props)) {
	    return props;
	}

	return null;

    }

    boolean collectLocalTasks (Writer o,
			       String peerName,
			       String targetDeviceID,
			       Collection collection) 
	throws IOException,IMException 
    {

	o.write ("Collect Local Tasks for " +
		 m_reference + 
		 " on " +
		 m_referenceType +
		 " [Peer: " +
		 peerName +
		 "; " +
		 "Target Device: " +
		 targetDeviceID +
		 "]" +
		 "\n");

	if (m_rules == null) {
	    o.write ("No rules specified\n");
	    return false;
	}

	boolean reinsertTask = false;

	for (int i=0;i<m_rules.length;i++) {

	    // The rule call sits left of the || so every rule runs even after one has returned true;
	    // the result is true if any rule returned true.
	    reinsertTask = m_rules[i].collectTasks (o,
						    peerName,
						    targetDeviceID,
						    collection) ||
		reinsertTask;
	}

	return reinsertTask;

    }

    boolean needCollectRemoteTasks (Writer o,
				    String targetDeviceID)
	throws IOException , IMException
    {

	o.write ("Need Collect Remote Tasks for " +
		 m_reference + 
		 " on " +
		 m_referenceType +
		 " [" +
		 "Target Device: " +
		 targetDeviceID +
		 "]" +
		 "\n");

	if (m_rules == null) {
	    o.write ("No rules specified\n");
	    return false;
	}

	boolean needcollect = false;

	for (int i=0;i<m_rules.length;i++) {

	    // The same ordering makes every rule's needRedirect run; the result is true if any rule
	    // needs a redirect.
	    needcollect = m_rules[i].needRedirect (o,targetDeviceID) ||
		needcollect;

	}

	return needcollect;

    }

    /**
     * Unlike the collect methods, this one has no null check, so m_rules must be non-null here. It
     * returns null when replaceMacros cannot resolve the reference.
     */
    TaskDescriptor createTaskDescriptor (Properties props) {

	TaskDescriptorRule [] rules = new TaskDescriptorRule[m_rules.length];

	for (int i=0;i<m_rules.length;i++) {
	    rules[i] = m_rules[i].createTaskDescriptorRule (props);
	}

	String resolved = replaceMacros (m_reference,props);

	if (resolved == null) {
	    return null;
	}

	return new TaskDescriptor (m_referenceType,resolved,rules);

     
    }

}
