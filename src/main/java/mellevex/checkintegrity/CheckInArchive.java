/*
 * Represents an object or a failed task on this server that must be confirmed in the next archive
 * server, and acts on the answer. archiveChecker drives the work: it loads the study's store state
 * to find the next-to-top target, reads that target's host and protocol from the target table,
 * builds an object dump with compareobjinfo.sh, and posts it to checkInArchive.jsp on that host.
 * An OK or ERROR reply, together with the CheckInArchive.* settings held by the ErrorList, decides
 * whether removeObject deletes the task and reference, the case is ignored, or a new error is
 * added. References starting with commit_dev_ are instead checked against an external archive with
 * forwarded2Insite.sh. checkArchive runs the same path in check-only mode, which removes nothing.
 */
package mellevex.checkintegrity;

import mellevex.archive.DicomParser;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * A CheckInArchive error is an error that occurs
 * when an object found in the mellevex server is
 * not found in the next archive server (aka next to top).
 */
public class CheckInArchive
    extends IntegrityError
{
    String m_hostID;
    String m_studyUID;
    String m_object;
    /**
     * m_reference and m_type are set only by the reference constructor and m_taskName only by the
     * task constructor, leaving the others null; removeObject and compareTo rely on this null to
     * tell the two kinds apart.
     */
    String m_reference;
    String m_type;
    String m_taskName;
    /**
     * The name of a PbR file listed in the study directory, or empty, later passed on to
     * ForwardTaskNotFoundForReferenceError.
     */
    String m_pbrname;
    /**
     * Constructor of CheckInArchive for a reference
     * of the given type.
     */
    public CheckInArchive(String hostID,
                          String studyUID,
                          String object,
                          String reference,
                          String type)
    {
        super(CHECK_IN_ARCHIVE, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_object = object;
        m_reference = reference;
        m_type = type;
        m_taskName = null;
        // getPbR must run after m_studyUID is assigned, because it lists that study's directory.
        m_pbrname = getPbR();
    }


    /**
     * Constructor of CheckInArchive for a task instead of a reference.
     *
     */
    public CheckInArchive(String hostID,
                          String studyUID,
                          String object,
                          String taskName)
    {
        super(CHECK_IN_ARCHIVE, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_object = object;
        m_reference = null;
        m_type = null;
        m_taskName = taskName;
        m_pbrname = getPbR();
    }

    /**
     * Runs ls on DICOM_DATA/<studyUID> and returns the first output line that starts with PbR; an
     * empty string comes back when no line matches or when anything fails, since every exception
     * is caught.
     */
    private String getPbR()
    {
        String[] command={"ls", IMEnv.getEnv("DICOM_DATA")+"/"+m_studyUID};
        Runtime rt=Runtime.getRuntime();
        try {
            Process proc = rt.exec(command);
            BufferedReader stdInput =new BufferedReader(new InputStreamReader(proc.getInputStream()));
            try {
                String s=null;
                while ((s = stdInput.readLine()) != null) {
                    if(s.startsWith("PbR"))
                        return s;
                }
                return "";
            } finally {
                stdInput.close();
                proc.getErrorStream().close();
                proc.getOutputStream().close();
                proc.waitFor();
            }
        } catch(Exception exc) {
            return "";
        }



    }

    /**
     * Prints a one-line message describing the
     * error. This information goes into the
     * integrity check summary.
     */
    public void print(Writer out)
        throws IOException
    {
        // For an error built from a task, m_reference is null and shows up as the text null in
        // this line.
        out.write(m_hostID +
                  ": check in archive"+
                  " (studyUID: "+m_studyUID+
                  " object: "+ m_object+
                  " reference : "+ m_reference+
                  "\n");
    }

    /**
     * Runs compareobjinfo.sh to create the object dump;
     * returns its path, or null if the script failed.
     */
    public String makeObjdiffDump()
    {
        // The dump should be created to IMEnv.getEnv("TMP")/ci_objdiff.[StudyUID]_[Objectname]

        String dumpFile = IMEnv.getEnv("TMP")+"/ci_objdiff."+m_studyUID+"_"+m_object;

        // Example: study 1.2.3 and object IMG1 give the dump path TMP/ci_objdiff.1.2.3_IMG1,
        // passed with -t, plus the study directory with -d and the object with -o; a nonzero exit
        // code yields null, which archiveChecker treats as having no target file.
        String command[] = {IMEnv.getEnv("CHECKINTEGRITY_HOME")+"/compareobjinfo.sh",
                            "-t", dumpFile,
                            "-d", IMEnv.getEnv("DICOM_DATA")+"/"+m_studyUID,
                            "-o", m_object};
        if(Helper.runCommandEx(command, null).getExitCode() != 0)
            return null;
        return dumpFile;
    }

    /**
     *By this method we can remove a failed task or an object's reference which doesn't exists in archive.
     *
     */
    public void removeObject(Writer out) throws IOException
    {
        // Remove the task, if there is one.
        if(m_taskName != null)
        {
            // The task is handled first; for an error built from a reference m_taskName is null
            // and only the reference branch runs.
            TaskFoundError.delTask(m_taskName);
            DEBUG(out,"Calling TaskFoundError.deltask("+m_taskName+")");
        }
        // Remove the reference, if there is one.
        if(m_reference != null)
        {
            // The object key is study and object joined by a slash, e.g. 1.2.3/IMG1, given with
            // the reference type and name.
            ReferenceCounter.removeReference(m_type,m_studyUID+"/"+m_object,m_reference);
            DEBUG(out,"Calling removeReference with parameters: ("+m_type+","+m_studyUID+"/"+m_object+", "+m_reference+") \n");
        }

    }

    /**
     * Returns true if the study is an Order, false otherwise.
     * It is an Order, when it has the PbR.* file and the -
     * status of the PbR file.
     */
    public boolean isOrder(Writer out)
        throws IOException, IMException
    {
        // File.list returns null when the study directory is missing or cannot be read, and that
        // case counts as not an order.
        String[] files = new File(
                IMEnv.getEnv("DICOM_DATA") + "/" + m_studyUID).list();
        // This shouldn't happen...
        if(files == null)
        {
            return false;
        }
        String fileName = null;

        // Search for the PbR.* file
        for(int i=0;i<files.length;i++)
        {
            // Skip files beginning with '.'
            if ((files[i]).startsWith(".")) {
                continue;
            }
            if ((files[i]).startsWith("PbR.")) {
                if (fileName != null) { // if we find more than one, then
                    return false;       // it's not an order
                }
                fileName = files[i];
            } else { // additional file that didn't start with 'PbR', not
                     // order
              return false;
            }
        }
        // The value read from the single PbR file decides: the study is an order only if the value
        // is non-null and starts with '-'.
        String status = new DicomParser(
            IMEnv.getEnv("DICOM_DATA") + "/" +
            m_studyUID + "/" +
            fileName).getValue("(f215,ba02)");

        DEBUG(out, "PbR status is: ["+status+"]");
        return status != null && status.startsWith("-");
    }

    /**
     * Do a check-in check on the object
     */
    public boolean checkArchive(java.io.Writer out)
        throws IMException, ClassCastException, IOException
    {
        // A fresh ErrorList collects whatever the check reports, and it is printed only when it is
        // not empty.
        ErrorList errors = new ErrorList();

        print(out);

        // checkOnly true makes archiveChecker return on the first verdict without removing
        // anything or applying the settings.
        boolean result = archiveChecker(errors, out, true);


        if(errors.size() != 0)
            {
                out.write("Errors detected during checking the study/objects in the archive:\n");
                out.flush();
                errors.print(out);
                out.flush();
            }

        return result;

    }

    /**
     * Runs forwarded2Insite.sh with the study UID and object, then scans its output. A line
     * containing OK means the object is in the external archive, and a line containing FAILED
     * means it is not. The first such line decides the result. When neither appears, the method
     * returns true if the script printed any line at all, and false if it printed none.
     */
    private boolean checkInExternalArchive(ErrorList errors,
                                           java.io.Writer out,
                                           boolean checkOnly)
        throws IOException
    {
        DEBUG(out, "Checking study in external archive");
        String command = "/bin/sh "
            +IMEnv.getEnv("CHECKINTEGRITY_HOME")+"/"
            +"forwarded2Insite.sh "
            +m_studyUID+" "+m_object;
        DEBUG(out, "Command: "+command);
        Process proc = Runtime.getRuntime().exec(command);

        BufferedReader stdInput = new BufferedReader(
                new InputStreamReader(proc.getInputStream()));
        try {
        String s=null;
        boolean result = false;
        while ((s = stdInput.readLine()) != null) {
            result = true;
            if(s.indexOf("OK") != -1)
                {
                    // Object can be found in external archive.
                    if(checkOnly)
                        return true;
                    DEBUG(out, "Object can be found on external archive: "+s);
                    // With checkOnly false, removereference deletes the task and reference and
                    // ignore leaves them; both return true, while any other value of
                    // CheckInArchive.externalarchived returns false.
                    if("removereference".equalsIgnoreCase(
                                errors.getSetting("CheckInArchive.externalarchived")))
                        {
                            removeObject(out);
                        }
                    else if("ignore".equalsIgnoreCase(
                                       errors.getSetting("CheckInArchive.externalarchived")))
                        {
                            DEBUG(out, "Configsetting is ignore. Doing nothing");
                        }
                    else
                        {
                            DEBUG(out, "No valid setting found for \"CheckInArchive.externalarchived\", doing nothing. "
                                  +"Valid setting is: 'removereference\" or \"ignore\"");
                            return false;
                        }
                    return true;
                }
            else if(s.indexOf("FAILED") != -1)
                {
                    if(checkOnly)
                        return false;
                    DEBUG(out, "Object not found in external archive: "+s);
                    String referrerDevice = null;

                    Properties htEnv = new Properties();
                    htEnv.clear();
                    // The referrer device is the text after _dev_ in the reference, e.g.
                    // forward_dev_B gives B.
                    referrerDevice=m_reference.substring(m_reference.indexOf("_dev_")+5);
                    if(referrerDevice == null || referrerDevice.equals(""))
                    {
                        DEBUG(out, "No referrer_device found");
                        return false;
                    }
                    //Create environment needed for findTaskForReference()
                    htEnv.setProperty("DEVICE", referrerDevice);
                    htEnv.setProperty("STUDY", m_studyUID);
                    htEnv.setProperty("OBJECT", m_object);
                    //Look for the task on the referrer device
                    TaskFinder tf = new TaskFinder(out, referrerDevice);
                    LinkedList tasks = null;
                    //findTaskForReference() might throw exception.
                    try {
                        tasks = tf.findTaskForReference("OBJECTFILE",
                                                        m_reference, //(forward)
                                                        htEnv);
                        if (!tasks.isEmpty()) {
                            Task task = (Task)(tasks.getFirst());
                            errors.add(new TaskFoundError(m_hostID,
                                                          m_studyUID,
                                                          m_object,
                                                          "OBJECTFILE",
                                                          m_reference, //(forward)
                                                          task));
                            DEBUG(out,"new TaskFoundError");
                        }
                        else {
                            // The last argument is the device found after "_dev_" above.
                            errors.add(new ForwardTaskNotFoundForReferenceError(m_hostID,
                                                                                "OBJECTFILE",
                                                                                m_studyUID,
                                                                                m_object,
                                                                                m_reference, //(forward)
                                                                                m_pbrname,
                                                                                referrerDevice));
                            DEBUG(out,"New "+
                                  "ForwardTaskNotFoundForReferenceError for "+m_reference //(forward)
                                  );
                        }
                    }
                    catch(Throwable t) {
                        // A lookup failure is only logged; the FAILED branch still returns false.
                        DEBUG(out,"An error occured during taskfinder");
                    }
                    return false;
                }
        }
        return result;
        } finally {
            stdInput.close();
            proc.getErrorStream().close();
            proc.getOutputStream().close();
            try { proc.waitFor(); } catch(InterruptedException e) {}
        }
    }

    /**
     * Returns true when the object is an order, when the archive confirms it and the setting is
     * valid, or when the reply is ERROR and an error was added. Returns false when no dump or
     * reply could be obtained, when the archive answers ERROR in check-only mode, or when a
     * setting is not valid.
     */
    private boolean archiveChecker(ErrorList errors,
                                   java.io.Writer out,
                                   boolean checkOnly)
        throws IOException, IMException
    {
        StoreState nts = new StoreState(m_studyUID);
        nts.load();
        DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
        // The next-to-top target ID for this device is the key for the target table; null switches
        // to this server's own archive settings.
        String nextHostID = nts.getNextToStudyTop(self);

        String nextHost = "";
        boolean secure = false;
        String targetFile = null;

        // an order (PbR only, with '-' status) needs no check
        if(m_object != null && m_object.startsWith("PbR.") && isOrder(out))
            return true;

        DEBUG(out, "archiveChecker method called");

        try
        {
            // Both branches read HOST and PROTOCOL from the TARGETTBL table; PROTOCOL S selects
            // https and HTTPS_PORT later, and with no matching row nextHost stays empty and secure
            // stays false.
            if(nextHostID != null)
            {
                // Easy way. There are next to top information we should only get these objects
                targetFile = makeObjdiffDump();
                PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST,PROTOCOL from "+IMEnv.getEnv("TARGETTBL")
                                                                      +" where ID=?");
                try {
                    ps.setString(1, nextHostID);
                    ResultSet rs = ps.executeQuery();
                    if(rs.next())
                    {
                        nextHost = rs.getString("HOST");
                        secure = rs.getString("PROTOCOL").equals("S");
                    }
                } finally {
                    ps.close();
                }

            }
            else
            {
                DEBUG(out, "next to top is null");


                if(self.getArchiveSettings() != null) {
                    DEBUG(out, "Archivesettings!=null");
                    // This server has archive settings, check against its own target entry
                    targetFile = makeObjdiffDump();
                    PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST,PROTOCOL from "+IMEnv.getEnv("TARGETTBL")
                                                                          +" where ID=?");
                    try {
                        // Without next-to-top information the lookup key is this error's host ID.
                        ps.setString(1, m_hostID);
                        ResultSet rs = ps.executeQuery();
                        if(rs.next())
                        {
                            nextHost = rs.getString("HOST");
                            secure = rs.getString("PROTOCOL").equals("S");
                        }
                    } finally {
                        ps.close();
                    }
                } else {
                    if(checkOnly)
                        return false;
                    // There are NO next to top information we should delete these objects
                    if("removereference".equalsIgnoreCase(
                                errors.getSetting("CheckInArchive.noarchiveonserver")))
                    {
                        // No dump is made in this branch, so after the setting is applied the
                        // method still ends with false at the target file check below.
                        removeObject(out);
                    }
                    else if("ignore".equalsIgnoreCase(
                                errors.getSetting("CheckInArchive.noarchiveonserver")))
                    {
                        DEBUG(out, "Configsetting is ignore. Doing nothing");
                    }
                    else
                    {
                        DEBUG(out, "No valid setting found for \"CheckInArchive.noarchiveonserver\", doing nothing. "
                              +"Valid setting is: 'removereference\"");
                        return false;
                    }
                }

            }

        }catch(SQLException e)
        {
            // A database failure is only logged; the method continues with whatever dump path was
            // already made.
            DEBUG(out, Helper.throwable2String(e));
        }
        // targetFile is null when makeObjdiffDump failed or when no dump was made, so both cases
        // return false here.
        if(targetFile == null)
        {
            DEBUG(out, "TargetFile == null");
            return false;
        }

        DEBUG(out, "TargetFile: "+targetFile);

        DEBUG(out, "Reference: "+m_reference);
        // commit_dev_ references are checked in the external archive, others (and tasks, which
        // have no reference) on the archive server
        if(m_reference == null || !m_reference.startsWith("commit_dev_"))
        {

            // the file to checkInArchive.jsp
            IMEnv.getDotcomConfig();
            MultipartRequest mpreq = new MultipartRequest();
            // Multipart upload
            Properties prop = new Properties();
            // The Content-Type comes from mpreq, so it matches the multipart body built from the
            // same object.
            prop.setProperty("Content-Type",mpreq.getContentType());

            // Request parameters
            mpreq.addParam("cStudy",m_studyUID,0);
            mpreq.addParam("cObject",m_object,0);
            // cFile is the only parameter added with 1, and it carries the dump file path.
            mpreq.addParam("cFile",targetFile,1);
            if("true".equalsIgnoreCase(errors.getSafeSetting("CheckInArchive.ignoreEditChanges")))
                mpreq.addParam("cIgnoreEditChanges","true",0);
            String protocol = secure ? "https" : "http";
            String serverport = secure? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
            int port = -1;
            // An unset or non-numeric port leaves -1, which is passed on to getMultipartURL as it
            // is.
            try { port = Integer.parseInt(serverport); } catch(Throwable e) {}
            String result = Dotcom.getMultipartURL(protocol,
                                                   nextHost,
                                                   port,
                                                   "/checkintegrity/checkInArchive.jsp",
                                                   mpreq.getMultipartBody(),
                                                   prop,
                                                   null);
            // A null reply means no answer was obtained, so the check counts as failed.
            if(result == null)
            {
                DEBUG(out, "getMultipartURL RESULT==null");
                return false;
            }
            DEBUG(out, "the check in archive result : "+result);
            BufferedReader br = new BufferedReader(new StringReader(result));
            String s = null;
            // The first reply line containing OK or ERROR decides; a reply with neither ends the
            // loop and falls through to true.
            while( null != (s= br.readLine()) )
            {
                if(s.indexOf("OK") != -1)
                {
                    // The checkInArchive was successfull
                    if(checkOnly)
                        return true;
                    // removereference deletes the task and reference and ignore keeps them; both
                    // return true, and any other value of CheckInArchive.archived returns false.
                    if("removereference".equalsIgnoreCase(errors.getSetting("CheckInArchive.archived")))
                    {
                        removeObject(out);
                        return true;
                    }
                    else if("ignore".equalsIgnoreCase(errors.getSetting("CheckInArchive.archived")))
                    {
                        DEBUG(out, "Configsetting is ignore. Doing nothing");
                        return true;
                    }
                    else
                    {
                        DEBUG(out, "No valid setting found for \"CheckInArchive.archived\", doing nothing. "
                              +"Valid setting is: 'removereference\"");
                        return false;
                    }
                }
                else if(s.indexOf("ERROR") != -1)
                {
                    if(checkOnly)
                        return false;
                    // add an error and don't delete the reference
                    errors.add(new UnhandledIntegrityError("Could not handle commit reference may be objects differs("+
                                                           " studyUID: "+m_studyUID+
                                                           ", object: "+m_object));
                    return true;
                }


            }
        }
        else
        {
            // Here are some more chances. we should try to find that object in the external archive
            DEBUG(out, "Commit_dev_ reference.");
            // In check-only mode the external check's result is returned; otherwise it runs for
            // its side effects and true is returned whatever it finds.
            if(checkOnly)
                return checkInExternalArchive(errors, out, true);
            checkInExternalArchive(errors, out, false);
            return true;
        }

        return true;
    }

    /**
     * Checks the object in the archive and handles
     * the result according to the settings.
     */
    public boolean recover(ErrorList errors, int method, Writer out)
        throws ClassCastException, IOException, IMException
    {
        DEBUG(out, "CheckIn Archive Recover started");
        // Only the RECOVER method is handled.
        if(method != RECOVER)
        {
            DEBUG(out, "returned false");
            return false;
        }
        // Recovery is the same check with checkOnly false, so the settings decide whether
        // references and tasks are removed.
        return archiveChecker(errors, out, false);
    }

    /**
     * Method for comparing two errors
     * used to remove duplicates
     */
    public int compareTo(Object obj) throws ClassCastException
    {
        // Orders by the base comparison, then host, study UID, object and reference; an error for a
        // task (no reference) sorts first, and two of them by task name. Type is not compared.
        int x = super.compareTo(obj);
        if (x != 0) {
            return x;
        }
        CheckInArchive err = (CheckInArchive)obj;
        if(!m_hostID.equals(err.m_hostID))
            return m_hostID.compareTo(err.m_hostID);

        if(!this.m_studyUID.equals(err.m_studyUID))
            return m_studyUID.compareTo(err.m_studyUID);

        if(!this.m_object.equals(err.m_object))
            return m_object.compareTo(err.m_object);

        // Example: a reference error compared with a task error returns 1, so task errors sort
        // first.
        if(m_reference == null || err.m_reference == null)
            return (m_reference != null) ? 1 : (err.m_reference != null) ? -1 : m_taskName.compareTo(err.m_taskName);
        if(!m_reference.equals(err.m_reference))
            return this.m_reference.compareTo(err.m_reference);
        return 0;
    }
}
