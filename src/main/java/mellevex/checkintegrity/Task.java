/*
 * Describes one queued task by its file name, command and device, and classifies it by queue kind
 * and by where its file sits inside the queue directory. The public constructor derives both
 * classifications from a queue path through calcTaskType. print and readNextTask write and parse
 * the same TASK START / TASK END text block. String fields are encoded with Helper on the way out
 * and decoded on the way in.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

class Task {
    
    /**
     * Negative codes mark tasks outside the queue or in an unknown subdirectory; 0 to 3 are states
     * within the queue.
     */
    public static int OUT_OF_QUEUE = -2;
    public static int UNRECOGNIZED = -1;

    public static int UNSCHEDULED = 0;
    public static int SCHEDULED = 1;
    public static int RETRY = 2;
    public static int FAILED = 3;
    
    public static int QUEUE_UNKNOWN = 0;
    public static int QUEUE_CPU = 1;
    public static int QUEUE_NET = 2;
   
    String m_fileName;
    String m_command;
    String m_device;
    int m_type;
    int m_queueType;
    String m_unrecognizedQueue;

    
    /**
     * Example with queue "/q": "/q/.retry/t1" gives RETRY, "/q/t1" gives UNSCHEDULED, and
     * "/q/sub/t1" gives UNRECOGNIZED with queue "sub". A queue matching neither configured queue
     * name keeps its earlier queue type.
     */
    void calcTaskType (String queue) {

	if (IMEnv.getEnv ("TASKD_CPU_QUEUE").equals (queue)) {
	    m_queueType = QUEUE_CPU;
	} else if (IMEnv.getEnv ("TASKD_NET_QUEUE").equals (queue)) {
	    m_queueType = QUEUE_NET;
	}
 
	if (!m_fileName.startsWith (queue)) {
	    m_type = OUT_OF_QUEUE;
	    return;
	}

	// The +1 skips the separator that follows the queue path in the file name.
	String st = m_fileName.substring(queue.length()+1);
	
	if (st.startsWith (".scheduled/")) {
	    m_type = SCHEDULED;
	    return;
	}
	
	if (st.startsWith (".retry/")) {
	    m_type = RETRY;
	    return;
	}
	
	if (st.startsWith (".failed/")) {
	    m_type = FAILED;
	    return;
	}

	int idx = st.lastIndexOf ('/');

	if (idx == -1) {
	    m_type = UNSCHEDULED;
	    return;
	}

	m_type = UNRECOGNIZED;
	m_unrecognizedQueue = st.substring(0,idx);

    }

    public Task (String queuename,
		 String filename,
		 String command,
		 String device) 
    {
	m_fileName = filename;
	m_command = command;
	m_queueType  = QUEUE_UNKNOWN;
	m_type = UNRECOGNIZED;
	m_unrecognizedQueue= null;
	m_device = device;
	calcTaskType (queuename);
    }

    /**
     * Takes already classified values as read back from text, so calcTaskType is not run again.
     */
    private Task (String device,
		  String filename,
		  String command,
		  int queue,
		  int type,
		  String unrecqueue) {
	m_device = device;
	m_fileName = filename;
	m_command = command;
	m_queueType = queue;
	m_type = type;
	m_unrecognizedQueue = unrecqueue;
    }

    /**
     * Lines are skipped up to "TASK START", then field lines are read until "TASK END"; unknown
     * lines are ignored. Fields that never appear keep their defaults (null strings,
     * QUEUE_UNKNOWN, UNRECOGNIZED). Returns null if input ends before either marker. A malformed
     * number throws NumberFormatException.
     */
    public static Task readNextTask (BufferedReader ing) throws IOException {

	 String s,s2;
	 String filename = null;
	 String command = null;
	 String device = null;
	 int queue = QUEUE_UNKNOWN;
	 int type  = UNRECOGNIZED;
	 String unrecqueue = null;

	 
	 
	 while (null != 
		(s = ing.readLine ())) {
	     if ("TASK START".equals (s))
		 break;
	 }

	 if (s == null) return null;
	 
	 while (null != 
		(s2 = ing.readLine())) {
	     if (s2.startsWith ("FileName: ")) {
		 // The substring offsets 10, 9, 8, 19, 11 and 6 equal the lengths of the matching
		 // prefixes.
		 filename = Helper.decodeProcessable (s2.substring(10));
	     } else if (s2.startsWith ("Command: ")) {
		 command  = Helper.decodeProcessable (s2.substring(9));
	     } else if (s2.startsWith ("Device: ")) {
		 device = Helper.decodeProcessable (s2.substring(8));
	     } else if (s2.startsWith("UnrecognizedQueue: ")) {
		 unrecqueue = Helper.decodeProcessable(s2.substring(19));
	     } else if (s2.startsWith("QueueType: ")) {
		 queue = Integer.parseInt (s2.substring(11));
	     } else if (s2.startsWith("Type: ")) {
		 type  = Integer.parseInt (s2.substring(6));
	     } else if (s2.equals("TASK END")) {
		 return new Task(device,
				 filename,
				 command,
				 queue,
				 type,
				 unrecqueue);
	     }
	 }

	 return null;

    }

    /**
     * Null string fields are omitted, and readNextTask then leaves them null; the two numeric
     * fields are always written.
     */
    public void print (Writer o) throws IOException {
	o.write ("TASK START\n");
	if (m_fileName != null)
	    o.write ("FileName: " + 
		     Helper.encodeProcessable (m_fileName) +
		     "\n");
	if (m_command != null) 
	    o.write ("Command: " +
		     Helper.encodeProcessable(m_command)  +
		     "\n");
	if (m_device != null)
	    o.write ("Device: " + 
		     Helper.encodeProcessable(m_device) + "\n");
	if (m_unrecognizedQueue != null)
	    o.write ("UnrecognizedQueue: " +
		     Helper.encodeProcessable (m_unrecognizedQueue) +
		     "\n");
	
	o.write ("QueueType: " + m_queueType + "\n");
	o.write ("Type: " + m_type + "\n");
	o.write ("TASK END\n");
    }
    
    public String getFileName () {
	return m_fileName;
    }
    
    public int getType () {
	return m_type;
    }
   
    public String getCommand () {
	return m_command;
    }
    
    public String getDevice () {
	return m_device;
    }
    
    public String getUnrecognizedQueue () {
	return m_unrecognizedQueue;
    }

    
 }
