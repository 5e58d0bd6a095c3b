/*
 * Finds the queued tasks that concern a reference such as an object file or study. A static table
 * lists, for each reference type and name pattern, the rules that locate matching tasks.
 * findTaskForReference takes the first matching descriptor and instantiates it with the request's
 * macros, then collects tasks on this device. When the descriptor asks for it, the request is
 * posted to the next device toward the target and the returned tasks are parsed. Both steps append
 * to the instance's m_tasks, which is never cleared, so a second search on the same instance adds
 * to the first one's results.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Queue directories are read from TASKD_CPU_QUEUE and TASKD_NET_QUEUE once, when the class loads,
 * and the table is shared by all instances. Entry order matters because getTaskDescriptorFor
 * returns the first descriptor that matches.
 */
public class TaskFinder
{
	// Find executable task in specified rules
	
	static TaskDescriptor m_knownTasks[] =
	{
            new TaskDescriptor( "OBJECTFILE", "storescp_reg", new TaskDescriptorRule[]
                                    {
                        new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                                                "/storescp_reg.sh", "\\\"*\\<$$OBJECT$$\\>\\\"*",
                                                                                  "\\\"*\\<$$STUDY$$\\>\\\"*"
                            })}),
            
                    new TaskDescriptor( "OBJECTFILE", "archive", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                                                "/put.sh", "\\\"*\\<$$OBJECT$$\\>\\\"*",
                                                                           "\\\"*\\<$$STUDY$$\\>\\\"*"
                            })}),
                    
                    new TaskDescriptor( "OBJECTFILE", "forward_$$DEVICE$$", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[] {
                                                                "cases.ObjectForward", "-s \\\"*\\<$$STUDY$$\\>\\\"*", "-o \\\"*\\<$$OBJECT$$\\>\\\"*",
                                                 " -H \\\"*\\<$$DEVICE$$\\>\\\"*"
                            })}),

                    new TaskDescriptor( "OBJECTFILE", "dcreg", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                                            "cases.Dcreg", "-s \\\"*\\<$$STUDY$$\\>\\\"*", "-f \\\"*\\<$$OBJECT$$\\>\\\"*"
                            })}),

                    new TaskDescriptor( "STUDYDB", "autoretrieve", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                                                "/autoretrieve.sh "
                            })}),

                    new TaskDescriptor( "OBJECTFILE", "commit_$$DEVICE$$", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.ANY_DEVICE_TOWARD_TARGET, new String[] {
                                                            "put.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*", "-f \\\"*\\<$$OBJECT$$\\>\\\"*"
                            }),
                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.TARGET_DEVICE_ONLY, new String[] {
                                                            "/commitChild.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*",
                                                             "-f \\\"*\\<$$OBJECT$$\\>\\\"*",
                                                             "-H \\\"*\\<$$DEVICE$$\\>\\\"*"
                            }),
                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.ANY_DEVICE_TOWARD_TARGET, new String[] {
                                                           "cases.DcAutoForward", "-f \\\"*\\<$$OBJECT$$\\>\\\"*",
                                                            "-s \\\"*\\<$$STUDY$$\\>\\\"*",
                                                            "\\\"*\\<$$DEVICE$$\\>\\\"*"
                            }),

                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[] {
                                                            "cases.ObjectForward", "-f \\\"*\\<$$OBJECT$$\\>\\\"*",
                                                            "-s \\\"*\\<$$STUDY$$\\>\\\"*",
                                                            "\\\"*\\<$$DEVICE$$\\>\\\"*"
                            }),

                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.TARGET_DEVICE_ONLY, new String[] {
                                                            "cases.ObjectForward", "-f \\\"*\\<$$OBJECT$$\\>\\\"*",
                                                             "-s \\\"*\\<$$STUDY$$\\>\\\"*"
                            })
                                        }),
                                    
                    new TaskDescriptor( "STUDYDIR", "archive_get", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.TARGET_DEVICE_ONLY, new String[]{
                                                            "/archive/getobject.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"
                            }),

                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.REMOTE_DEVICE_TOWARD_TARGET, new String[]{
                                                            "/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*", " -H \\\"*\\<$$DEVICE$$\\>\\\"*"
                            }),
                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.ANY_DEVICE_TOWARD_TARGET, new String[]{
                                                            "/storescp_reg.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"
                            })
                                }),

                    new TaskDescriptor( "STUDYDIR", "archive_$$DEVICE$$_get", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.TARGET_DEVICE_ONLY, new String[]{
                                                            "/archive/getobject.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"
                            }),

                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.REMOTE_DEVICE_TOWARD_TARGET, new String[]{
                                                            "/objfwd.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*", " -H \\\"*\\<$$DEVICE$$\\>\\\"*"
                            }),
                            new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.ANY_DEVICE_TOWARD_TARGET, new String[]{
                                                            "/storescp_reg.sh", "\\\"*\\<$$STUDY$$\\>\\\"*"
                            })
                                }),

                    new TaskDescriptor( "STUDYDIR", "qr_$$DEVICE$$_get", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_NET_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                            "/qr/retrieve.sh", "-s \\\"*\\<$$STUDY$$\\>\\\"*"
                            })}),

                    new TaskDescriptor( "OBJECTFILE", "autofwd", new TaskDescriptorRule[]
                            {new TaskDescriptorRule(IMEnv.getEnv("TASKD_CPU_QUEUE"), TaskDescriptorRule.LOCAL_ONLY, new String[]{
                                            "cases.DcAutoForward", "-s \\\"*\\<$$STUDY$$\\>\\\"*", "-f \\\"*\\<$$OBJECT$$\\>\\\"*"
                            })})
            };
/**
 * Handed back to the caller as this same object, not a copy.
 */
LinkedList m_tasks; // tasks found during search
/**
 * Final destination device; when null or empty, no next hop is computed and cTargetDevice is left
 * out of remote requests.
 */
String m_targetDevice;
java.io.Writer m_debugOut;
/**
 * Null with the two-argument constructor, meaning a local call; passed on to the descriptor's
 * local collection.
 */
String m_peer;

public TaskFinder(java.io.Writer debugOut, String targetDevice)
{
    m_debugOut = debugOut;
    m_targetDevice = targetDevice;
    m_tasks = new LinkedList();
    m_peer = null;
}

public TaskFinder(java.io.Writer debugOut, String targetDevice, String peer)
{
this(debugOut, targetDevice);
m_peer = peer;
}

/**
 * Does nothing when no writer was given; otherwise each message gets a newline and is flushed at
 * once.
 */
void DEBUG(String msg) throws java.io.IOException
{
if(m_debugOut != null)
{
    m_debugOut.write( msg );
    m_debugOut.write( "\n" );
    m_debugOut.flush();
}
}

/**
 * targetDevice here is the next hop chosen by findTaskForReference, while m_targetDevice, the
 * final destination, travels in the request as cTargetDevice. The hop's HOST and PROTOCOL come
 * from the table named by TARGETTBL; PROTOCOL "S" selects https on 443, anything else http on 80.
 */
void collectRemoteTasks(String refType, String refValue, java.util.Properties macros, String targetDevice)
throws java.io.IOException, IMException
{
DEBUG("Collect Remote tasks");
		// Null or empty covers both "no target given" and "this device is itself the next hop".
		if (targetDevice==null|| targetDevice.equals("")){
        	DEBUG("device = null or \"\"");
        	return;
		}

    String protocol="";
    String peer="";
    int port=0;
    String script = "/checkintegrity/collectTasks.jsp";

    // call the URL to get tasks from the peer
    java.util.Properties resultHeader = new java.util.Properties();

    // Retrive host name and port of the device
    try{
        String queryString = "select HOST,PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+" where ID=?";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(queryString);
        try {
            stmt.setString(1, targetDevice);
            ResultSet rs = stmt.executeQuery();
            if( rs.next() )
            {
                if("S".equals(rs.getString("PROTOCOL"))) {
                    protocol = "https";
                    port=443;}
                else {
                    protocol = "http";
                    port=80;}
                peer = rs.getString("HOST");
            }
        } finally {
            stmt.close();
        }
    }
    catch(SQLException e)
    {
    	DEBUG("Can not make connection to database.");
    	throw new IMException("Can not make connection to database.");
    }

    // Example: refType OBJECTFILE, refValue "a b", target D9 and macro STUDY=1.2 give
    // cReferenceType=OBJECTFILE&cReference=a+b&cTargetDevice=D9&cMacro_STUDY=1.2. Macro names are
    // appended as they are; only values are encoded.
    String postString = "cReferenceType=" + URLEncoder.encode(refType, "UTF-8") + "&cReference=" + URLEncoder.encode(refValue, "UTF-8");
    if(m_targetDevice !=null && !m_targetDevice.equals("") ) {

        postString += "&cTargetDevice=" + URLEncoder.encode(m_targetDevice, "UTF-8");
    }
    Enumeration macroNames = macros.propertyNames();

    while(macroNames.hasMoreElements())
    {
        String name= (String)macroNames.nextElement();
        postString += "&cMacro_" + name + "=" + URLEncoder.encode(macros.getProperty(name), "UTF-8");
    }
    DEBUG("call URL:" + protocol + "://" + peer+":"+port + script + "?" + postString);
    

    String urlResult = Dotcom.getURL(protocol, peer, port, script, postString, resultHeader, null);

    DEBUG("The URL result: "+urlResult);

    // The reply counts as good when the "#RESULT: OK" line appears anywhere in it.
    // Task.readNextTask then reads tasks until it returns null, and each is appended after the
    // local ones.
    if(urlResult.indexOf("#RESULT: OK\n")==-1) 
    	throw new IMException("An error occured while collecting tasks at " + targetDevice);

    BufferedReader br = new BufferedReader(new StringReader(urlResult));
    Task aNewTask;

    while( null != (aNewTask = Task.readNextTask(br)) ) // read tasks from the input string
    {
        m_tasks.add(aNewTask);
    }
    br.close();
}

// print a list of tasks
void writeTaskList (java.io.Writer outDebug)
throws java.io.IOException
{
    writeTaskList(null, outDebug);
}

public void writeTaskList (java.util.LinkedList tasks, java.io.Writer outDebug)
throws java.io.IOException
{
    // A null list means the finder's own m_tasks.
    if(tasks == null) tasks = m_tasks;
    for(Iterator it = tasks.iterator(); it.hasNext();)
    {
        Task t = (Task) it.next();
        t.print(outDebug);
    }
}

// Find the well known task descriptor for the reference type
TaskDescriptor getTaskDescriptorFor(String refType, String refValue)
throws java.io.IOException
{

        // Linear scan: the first descriptor whose isReferenceMatching gives a non-null result
        // wins, and later matches are never considered. Null means no entry fits.
        for(int i=0; i<m_knownTasks.length; i++)
        {
            Object matches = m_knownTasks[i].isReferenceMatching(refType, refValue);
            if(matches != null)	// The task match the requested reference type
            {
                return m_knownTasks[i];
            }
        }
        return  null;
}

/**
 * Returns null when no descriptor fits or createTaskDescriptor yields null; otherwise it returns
 * m_tasks, which may be empty. Any Throwable inside the try is written to the debug output and
 * swallowed, so tasks found locally before a remote failure are still returned. IOExceptions
 * outside it, from DEBUG or getTaskDescriptorFor, still propagate.
 */
public LinkedList findTaskForReference(String refType, String refValue, java.util.Properties macros)
throws java.io.IOException
{
DEBUG("findTaskForReference started");
    TaskDescriptor taskDesc = getTaskDescriptorFor(refType, refValue);
DEBUG("getTaskDescriptor finished");
if(taskDesc == null)
    {
    DEBUG("getTaskDescriptorFor() returned null");
    return null;
    }

try{
    TaskDescriptor targetTaskDesc = taskDesc.createTaskDescriptor(macros);
    if(targetTaskDesc == null)
    {
    DEBUG("Task Descriptor is null after replacing macros!!!");
        return null;
    }
DEBUG("target device ID = " + m_targetDevice);
    // Retrive the next device
    String nextDevice = "";

    // Example: if getServerNameTowards("D9") returns this device's own self id, nextDevice becomes
    // null and collectRemoteTasks returns early. With no target, nextDevice stays "" and the
    // result is the same.
    if(m_targetDevice != null && !m_targetDevice.equals("") )
        {
        nextDevice = IMEnv.getDotcomConfig().getServerNameTowards(m_targetDevice);
        if(IMEnv.getDotcomConfig().getSelfId().equals(nextDevice))
            nextDevice=null;
DEBUG("Next device = " + nextDevice);
        }

    // Local tasks are gathered first, so they precede remote ones in m_tasks;
    // needCollectRemoteTasks decides whether the hop is tried at all.
    targetTaskDesc.collectLocalTasks(m_debugOut, m_peer, m_targetDevice, m_tasks);
    if(targetTaskDesc.needCollectRemoteTasks(m_debugOut, m_targetDevice))
    {
        DEBUG("Collect remote task");
        collectRemoteTasks(refType, refValue, macros, nextDevice);
    }
}
catch(Throwable e)
{
    DEBUG(Helper.throwable2String(e));
}
    // Both branches return the same list; an empty list, unlike null, means a descriptor was found
    // but no tasks were.
    if(m_tasks.isEmpty())
        {
        DEBUG("No task FOUND!!!!!");
        return m_tasks;
        }
DEBUG("Return tasks list");
    return m_tasks;
}
}
