/*
 * Describes one rule for locating queued task files: a queue directory, a location mode that says
 * on which device the rule applies, and a list of grep patterns. needRedirect tells a caller
 * whether the search must go past the current device. collectTasks decides from the caller (local
 * or peer) and the mode whether to search here, then runs a chain of grep filters over the queue
 * and adds one Task per "file:line" match to the caller's collection. createTaskDescriptorRule
 * builds a new rule whose patterns went through replaceMacros.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class TaskDescriptorRule extends MacroHandler
{
    static final public int LOCAL_ONLY = 0;
    static final public int TARGET_DEVICE_ONLY = 1;
    static final public int REMOTE_DEVICE_TOWARD_TARGET = 2;
    static final public int ANY_DEVICE_TOWARD_TARGET = 3;
    String m_patterns[];
    String m_queue;
    int m_location;

    static String location2String(int location)
    {
        if(location == LOCAL_ONLY)
            return "Local device only";
        else if(location == TARGET_DEVICE_ONLY)
            return "Target device only";
        else if(location == REMOTE_DEVICE_TOWARD_TARGET)
            return "Any remote device toward target device";
        else if(location == ANY_DEVICE_TOWARD_TARGET)
            return "Any device toward target device";
        else
            return "Unrecognized location";
    }

    /**
     * The patterns array is kept by reference, not copied, and collectTasks needs it to hold at
     * least one entry.
     */
    public TaskDescriptorRule(String queue, int location, String patterns[])
    {
        m_patterns = patterns;
        m_queue = queue;
        m_location = location;
    }

    /**
     * Returns true only when the mode is not LOCAL_ONLY and the target differs from this device's
     * self id; a null target with any other mode throws IMException.
     */
    public boolean needRedirect(java.io.Writer outDebug, String targetDevice)
    throws java.io.IOException, IMException
    {
        outDebug.write( "TaskDescriptorRule::needRedirect(): [Target Device: " + targetDevice + "]" );
        if(m_location == LOCAL_ONLY)
        {
            outDebug.write( "Search for local tasks only: return false" );
            return false;
        }
        if(targetDevice == null)
        {
            outDebug.write( "No target device specified for searching remote tasks" );
            throw new IMException("No target device specified for searching remote tasks");
        }

        if(targetDevice.equals(IMEnv.getDotcomConfig().getSelfId()))
        {
            outDebug.write( "current device is the target device: return false" );
            return false;
        }
        else
        {
            outDebug.write( "current device is not the target device: return true" );
            return true;
        }
    }
    
    public boolean collectTasks(java.io.Writer outDebug, String peer, String targetDevice, java.util.Collection tasks)
    throws java.io.IOException, IMException
    {
        outDebug.write( "TaskDescriptorRule::collectTasks(): [Peer: " + peer + "; Target Device: " + targetDevice + "]\n" );
        outDebug.write( toString() );
        // A null peer is the local-server case, where TARGET_DEVICE_ONLY and
        // REMOTE_DEVICE_TOWARD_TARGET skip. From a peer, LOCAL_ONLY skips and TARGET_DEVICE_ONLY
        // searches only on the target itself. false means skipped; true means the search ran, even
        // if it found nothing.
        if(peer == null)
        {
            if(m_location == TARGET_DEVICE_ONLY || m_location == REMOTE_DEVICE_TOWARD_TARGET)
            {
                outDebug.write("called from local server: skipped");
                return false;
            }
        }
        else
        {
            if(m_location == LOCAL_ONLY)
            {
                outDebug.write("called from peer device but no remote task needed: skipped" );
                return false;
            }
            if(targetDevice == null)
            {
                outDebug.write( "No target device specified for searching remote tasks" );
                throw new IMException("No target device specified for searching remote tasks");
            }
            if(m_location == TARGET_DEVICE_ONLY)
            {
                if(!targetDevice.equals(IMEnv.getDotcomConfig().getSelfId()))
                {
                    outDebug.write("current device is not the target device: skipped");
                    return false;
                }
            }
        }

        // Patterns reach the shell as positional parameters: "sh" becomes $0, so m_patterns[pt] is
        // "${pt+1}". With two patterns the script is grep -r -e "${1}" QUEUE | grep  -e "${2}" |
        // sed ... Because the shell does not re-parse expanded parameters, unescapeDoubleQuoted
        // removes the stored escapes first.
        String cmdLine[] = new String[4 + m_patterns.length];
        cmdLine[0] = "/bin/sh";
        cmdLine[1] = "-c";
        cmdLine[2] = "grep -r -e \"${1}\" " + m_queue;
        cmdLine[3] = "sh";
        cmdLine[4] = unescapeDoubleQuoted(m_patterns[0]);
        for(int pt=1; pt<m_patterns.length; pt++)
        {
            cmdLine[2] = cmdLine[2] + " | grep  -e \"${" + (pt + 1) + "}\"";
            cmdLine[4 + pt] = unescapeDoubleQuoted(m_patterns[pt]);
        }
        cmdLine[2] = cmdLine[2] + " | sed 's;\";;g'";

        outDebug.write( "grep command: [" + cmdLine[2] + "]" );
        Process process = Runtime.getRuntime().exec(cmdLine);
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
		
        try {
            while((line = br.readLine()) != null)
            {
                // grep -r prints "path:matching line"; the split is at the first colon, so the
                // command keeps any later colons, and lines without one are ignored.
                int colonAt = line.indexOf(":");
                if(colonAt == -1) continue;
                String file = line.substring(0, colonAt);
                String command = line.substring(colonAt+1);
                outDebug.write("Task file found: " + file + " ; command: " + command );
                Task aNewTask = new Task(m_queue, file, command, IMEnv.getDotcomConfig().getSelfId());
                tasks.add(aNewTask);
            }
        } finally {
            // Closing in finally releases the process pipes even if reading or tasks.add throws.
            br.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        }
        try {
            // The exit status is not inspected and an interrupt is ignored, so a completed run
            // returns true whatever grep reported.
            process.waitFor();
        } catch (InterruptedException ie) {
        }
        return true;
    }

    /**
     * Applies shell double-quote backslash rules. A backslash before $, `, " or \ is dropped, and
     * a backslash-newline pair vanishes; any other backslash stays. Example: \"*\<X\>\"* becomes
     * "*\<X\>"*, keeping \< and \> for grep.
     */
    private static String unescapeDoubleQuoted(String s)
    {
        StringBuffer res = new StringBuffer();
        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '\\' && i + 1 < s.length())
            {
                char n = s.charAt(i + 1);
                if(n == '$' || n == '`' || n == '"' || n == '\\')
                {
                    res.append(n);
                    i++;
                    continue;
                }
                if(n == '\n')
                {
                    i++;
                    continue;
                }
            }
            res.append(c);
        }
        return res.toString();
    }

    public String toString()
    {
        StringBuffer res = new StringBuffer();
        res.append("Search for tasks in " + m_queue + " at " + location2String(m_location) + " using the following patterns:\n");
        if( m_patterns != null )
        {
            for(int pt=0; pt<m_patterns.length; pt++)
                res.append( "          [" + m_patterns[pt] + "]\n");
        }
        return res.toString();
    }

    /**
     * Only the patterns pass through the inherited replaceMacros; queue and mode carry over
     * unchanged.
     */
    public TaskDescriptorRule createTaskDescriptorRule(java.util.Properties props)
    {
        String resPatterns[] = new String[m_patterns.length];

        for(int pt=0; pt<m_patterns.length; pt++)
            resPatterns[pt] = replaceMacros(m_patterns[pt], props);

        return new TaskDescriptorRule(m_queue, m_location, resPatterns);
    }
}
