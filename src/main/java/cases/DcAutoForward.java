/*
 * Decides where one DICOM object of a study must go next, and queues the tasks that send, archive
 * or confirm it. runCommand reads the study's StoreState record, this device's place in the dotcom
 * topology and the study table row. From these it gathers a set of target device ids and decides
 * whether this device archives the object or sends a storage commitment back. It then queues one
 * ObjectForward task per target that is left. Before each task is queued, reference counters are
 * added on the object file, and on a PbR tracking object, so the files stay until those references
 * are released. parseArguments fills the Properties under the keys study, file and hostid, which
 * runCommand, cleanup, toPrintString and getWatsonMessage all read back.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.DrWatson;
import mellevex.util.FilterNames;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class DcAutoForward extends IMScript {

    /**
     * Operator-facing log, used here only for the missing-file line; its facility comes from
     * LOG_OPER_FACILITY, while genLogger carries all other messages.
     */
    static Syslog operLogger = new Syslog("DcAutoForward", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new Syslog("DcAutoForward", 0, IMEnv.getEnv("LOG_FACILITY"));

    /**
     * Returns false on null argv, on an unknown option, on any GetOpt error or on any Throwable.
     * Each of -s, -f and -H takes a value, and a repeated option overwrites the earlier value.
     * Whether study and file are present is checked later, in runCommand.
     */
    protected boolean parseArguments(String[] argv, Properties props) {
        if (argv == null) {
            return false;
        }
        // Parse arguments
        boolean rc = true;
        try {
            GetOpt getOpt = new GetOpt(argv, "s:f:H:");
            String next = null;
            // getNextOption returns null once every option has been read.
            while (null != (next = getOpt.getNextOption())) {
                if ("s".equals(next)) {
                    props.setProperty("study", getOpt.getArgument());
                } else if ("f".equals(next)) {
                    props.setProperty("file", getOpt.getArgument());
                } else if ("H".equals(next)) {
                    props.setProperty("hostid", getOpt.getArgument());
                } else {
                    rc = false;
                }
            }
            // A parse problem that GetOpt records but does not throw still makes the whole parse
            // fail.
            if (0 != getOpt.getError()) {
                rc = false;
            }
        } catch (Throwable t) {
            rc = false;
        }
        return rc;
    }

    /**
     * Execute the actual autoforward.
     */
    protected int runCommand(Properties props, int retry) {

        // Return codes: -3 when study or file is missing, -1 when the object file is absent, 1
        // when state, configuration or task setup fails, and 0 on success or when the study is
        // deliberately skipped. The hostid (fromHostId) may be null, and every later comparison
        // tolerates that.
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String fromHostId = props.getProperty("hostid");

        // check if study and file not null
        if (study == null || file == null) {
            // A missing value prints as "null" inside the brackets, so both values show in one log
            // line.
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "]");
            return -3;
        }

        genLogger.syslog(7, "Auto Forward " + study + " " + file + " " + fromHostId);

        // Declare host ids
        String sourceId = "";

        StoreState storeState = new StoreState(study);

        storeState.setMode(1);

        // Check whether the study is copied to a folder, if so then ignore
        try {
            // A study whose record loads and carries a Folder attribute counts as a copy and
            // returns 0 with nothing sent. A load that throws returns 1.
            if (storeState.load()) {
                String folderName = storeState.getAttribute("Folder");
                if (folderName != null) {
                    genLogger.syslog(3, "The study is a copy in the '" + folderName + "' folder");
                    return 0;
                }
            }
        } catch (IMException e2) {
            genLogger.syslog(3, "Error converting storestate.rec file of " + study);
            return 1;
        }

        //check if study is nuked or obsolete
        File nukedFile = new File(IMEnv.getEnv("TMP") + "/nuked." + study);
        // A marker file nuked.<study> under TMP stops the forward with 0.
        if (nukedFile.exists()) {
            genLogger.syslog(3, "The study " + study + " is nuked/obsoleted");
            return 0;
        }
        // Initial declarations
        DotcomConfig config = null;
        DotcomDevice selfDevice = null;
        boolean parentDbOnly;
        boolean multiCluster;

        // Get configuration
        try {
            // Any IMException while reading the configuration ends with 1. parentDbOnly and
            // multiCluster are read once here and decide later whether the parent is dropped from
            // the targets.
            config = IMEnv.getDotcomConfig();
            selfDevice = config.getSelfDevice();
            parentDbOnly = DotcomConfig.isParentDbOnly();
            multiCluster = DotcomConfig.hasMultipleClusters();
        } catch (IMException ime) {
            genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
            return 1;
        }
        // Get the study patient name & modality
        String study_pname = "";
        String study_modality = "";
        PreparedStatement stmt = null;
        try {
            // The table name comes from STUDYTBL and only the first matching row is read. An SQL
            // error is only written to the debug output and leaves both values as "", and the
            // finally block closes the statement on every path.
            stmt = IMEnv.getDB().prepareStatement("select * from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
            stmt.setString(1, study);
            ResultSet rs = stmt.executeQuery();
            if (rs.first()) {
                study_pname = rs.getString("PNAME");
                study_modality = rs.getString("MODALITY");
            }
        } catch (SQLException sqle) {
            Helper.DEBUG("DcAutoForward.runCommand", Helper.throwable2String(sqle));
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException sqle) {
            }
        }
        // Normalises the name so it stays a single field in the space-separated operator log line:
        // null or empty becomes "-", and "DOE JOHN" becomes "DOE_JOHN". The modality gets the same
        // treatment below.
        if (study_pname == null || "".equals(study_pname)) {
            study_pname = "-";
        } else {
            study_pname = study_pname.replace(' ', '_');
        }
        if (study_modality == null || "".equals(study_modality)) {
            study_modality = "-";
        } else {
            study_modality = study_modality.replace(' ', '_');
        }

        // Get .dcm file object to forward
        File fObj = new File(IMEnv.getEnv("DICOM_DATA") + "/" + study + "/" + file);
        // The dashes fill the unused fields of the operator line. Returning -1 makes
        // getWatsonMessage report a FAILED message.
        if (!fObj.exists()) {
            operLogger.syslog(3, "ERROR OBJECT fwd system " + file + " " + study + " " + study_pname + " " + study_modality + " - - - - - - - missing_file");
            return -1;
        }
        String file_absolute = fObj.getAbsolutePath();
        boolean isDummy = false;
        boolean isPbR = false;
        // check if this is a dummy file
        if (file.startsWith("PbR")) {
            isPbR = true;
            String status_code = StudyToolbox.getDICOMTag(file_absolute, "(f215,ba02)");
            if (status_code != null) {
                if (status_code.startsWith("-")) {
                    isDummy = true;
                }
            }
        }

        /*
         * Get necessary params
         */
        String storestate_ownerdevice = storeState.getAttribute("OwnerDevice");
        // These values are read once. The staged set is read again only after the dummy branch has
        // changed it.
        HashSet storestate_staged = storeState.getStagedDevices();
        String storestate_sourcedevice = storeState.getAttribute("SourceDevice", "");
        String storestate_forward = storeState.getAttribute("ForwardDevices", "");
        String storestate_archive = storeState.getArchiveDevice();

        /*
         * Initialize set of devices to which the study has to be forwarded
         */
        Set forwardTo = new HashSet();

        /*
         * First load towards ArchiveDevice into set if any.
         */
        try {
            // The next hop toward the archive device comes first. An IMException here returns 1
            // before anything else has been changed.
            String tmpToArc = storeState.getNextToArchiveDevice(selfDevice);
            if (tmpToArc != null) {
                forwardTo.add(tmpToArc);
            }
        } catch (IMException e1) {
            genLogger.syslog(3, "Could not find root toward archive device " + storestate_archive);
            return 1;
        }

        /*
         * Now differentiate whether we're a dummy file or not
         * DUMMY FILES ARE DIFFERENT
         */
        if (isDummy) {

            /*
             * mark all children as staged devices
             */
            String[] children = selfDevice.getChildren();
            // For a dummy object, every child that is neither already staged nor the owner device
            // is marked staged.
            if (children != null) {
                /*
                 * Update StoreState.rec to indicate that we are now in transfer to
                 * clusters.
                 */
                Vector modifications = new Vector();
                // Collects "--setstaged", id pairs. The vector stays empty when no child
                // qualifies.
                for (int i = 0; i < children.length; i++) {

                    genLogger.syslog(7, "Check and add child to stagedDevices: " + children[i]);

                    if (!storestate_staged.contains(children[i]) && (!children[i].equals(storestate_ownerdevice))) {
                        modifications.add("--setstaged");
                        modifications.add(children[i]);
                    }
                }
                try {
                    // All pairs are written in one modify call. On failure no STUDYDIR references
                    // have been created yet.
                    storeState.modify(modifications);
                } catch (IMException e) {
                    genLogger.syslog(3, "Error adding staged device(s) to storestate.rec file of " + study);
                    return 1;
                }

                /*
                 * Add a study directory reference for each newly staged child
                 */
                for (int i = 0; i < children.length; i++) {
                    // The test runs against the staged set read before modify, so only the
                    // children newly staged here get a "child_<id>" STUDYDIR reference, and only
                    // after modify has succeeded.
                    if (!storestate_staged.contains(children[i]) && (!children[i].equals(storestate_ownerdevice))) {
                        ReferenceCounter.createReference("STUDYDIR", study, "child_" + children[i]);
                    }
                }

                // Reloaded so that the staged loop below adds the new children to forwardTo.
                storestate_staged = storeState.getStagedDevices();

            }
            /*
             * Also forward to the parent
             */
            String parent = selfDevice.getParent();
            // A dummy also goes upward to the parent, if there is one.
            if (parent != null) {
                forwardTo.add(parent);
            }
        } /*
         * Otherwise forward to the devices listed as forward devices
         */ else if (storestate_forward.length() > 0) {
            // A normal object goes to each id in ForwardDevices. StringTokenizer splits the list
            // on whitespace, so "a b" gives the targets a and b.
            StringTokenizer tok = new StringTokenizer(storestate_forward);
            while (tok.hasMoreTokens()) {
                forwardTo.add(tok.nextElement());
            }
        }
        /*
         * Forward to the owner device if it is a direct child or parent
         * and not the sender
         */
        if (storestate_ownerdevice != null) {
            // The owner is added only when it did not send the object and is a direct child or
            // parent of this device. A null fromHostId never equals the owner, so the owner then
            // stays.
            if (!storestate_ownerdevice.equals(fromHostId)) {
                if (selfDevice.isChild(storestate_ownerdevice) || selfDevice.isParent(storestate_ownerdevice)) {
                    forwardTo.add(storestate_ownerdevice);
                }
            }
        }

        /*
         * add to forwardTo the  staged device(s) that we need to reach
         */
        if (!storestate_staged.isEmpty()) {
            // Staged devices are added for dummy and normal objects alike.
            for (Iterator it = storestate_staged.iterator(); it.hasNext();) {
                forwardTo.add(it.next());
            }
        }

        String mySelf = selfDevice.getId();
        // Archiving starts enabled only for normal objects. Most branches below can only narrow
        // this, but the branch for an explicit archive device replaces the value outright.
        boolean archive = !isDummy;
        // The Archive setting "yes" means a local archive and "external" means an external store,
        // so at most one of these two flags is true.
        boolean hasArchive = "yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
        boolean hasExternal = "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
        String archive_eStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

        boolean retrievedArchive = false;

        /*
         * Archive related handling
         */
        genLogger.syslog(7, "Start Archive 0 : " + archive + " Has Archive: " + hasArchive + " [ArchiveDevice: " + storestate_archive + "]");
        // Decides archiving for a study that was retrieved earlier.
        if ("yes".equals(storeState.getAttribute("Retrieved"))) {
            genLogger.syslog(7, "Retrieved");
            if (hasArchive) {
                // An object coming back from the archive is not archived again. retrievedArchive
                // makes the parents get staged later, unless the parent is dropped instead.
                if ("archive".equals(fromHostId)) {
                    archive = false;
                    retrievedArchive = true;
                    genLogger.syslog(7, "Host ID is 'archive' " + archive);
                } else if (storestate_archive == null) {
                    archive &= false;
                } else if ("@TOP".equals(storestate_archive)) {
                    // "@TOP" archives only on the topmost device, meaning one with no parent, or
                    // when parentDbOnly is set.
                    archive &= (selfDevice.getParent() == null || parentDbOnly);
                } else {
                    // With a named archive device, this device archives only when it is that
                    // device.
                    archive = storestate_archive.equals(mySelf);
                }
            } else if (hasExternal) {
                String eRetrieve = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalRetrieve");
                if ("@TOP".equals(storestate_archive)) {
                    archive &= (selfDevice.getParent() == null || parentDbOnly);
                    if (archive) {
                        /*
                         *  set archive device
                         */
                        if (!setArchiveDevice(storeState, study, archive_eStore + "@" + mySelf)) {
                            return 1;
                        }
                    }
                } else if (storestate_archive != null && !storestate_archive.equals(archive_eStore + "@" + mySelf)) {
                    archive = false;
                } else if (!storestate_sourcedevice.equals(eRetrieve)) {
                }
                // An object that came from the external retrieve host is not archived, and it is
                // not sent back to the external store.
                if (fromHostId != null && fromHostId.equals(eRetrieve)) {
                    archive = false;
                    retrievedArchive = true;
                    forwardTo.remove(archive_eStore);
                }
            }
        } else {

            genLogger.syslog(7, "NOT Retrieved");

            if (storestate_archive != null) {
                if (storestate_archive.equals("@TOP")) {
                    // The first device that qualifies under "@TOP" claims the archive role and
                    // writes its own id as the archive device.
                    archive &= (selfDevice.getParent() == null || parentDbOnly);
                    if (archive) {
                        if (!setArchiveDevice(storeState, study, mySelf)) {
                            return 1;
                        }
                    }
                } else {
                    // A name containing "@" is an external-store id and is compared to
                    // "<ExternalStore>@<self>"; any other name is compared to the plain device id.
                    if (hasExternal && (storestate_archive.indexOf("@") != -1)) {
                        archive &= storestate_archive.equals(archive_eStore + "@" + mySelf);
                    } else {
                        archive &= storestate_archive.equals(mySelf);
                    }
                }
            } else if (isDummy == false && (hasArchive || hasExternal)) {
                /*
                 * In this case archive device is NOT set. Here is where
                 * we will assign a new archive device for this study.
                 */
                String tmpArchive = (hasExternal) ? IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore") + "@" + mySelf : mySelf;
                if (!setArchiveDevice(storeState, study, tmpArchive)) {
                    return 1;
                }
                retrievedArchive = true;
            }
        }

        /*
         * Drop the parent from the targets, or set the parents staged
         */
        if (parentDbOnly && (!isDummy || multiCluster)) {
            // With a parent-only database, the parent is dropped for normal objects, and for
            // dummies too when there are several clusters. Otherwise a retrieved or newly assigned
            // archive starts recursive staging of the parents, and a failure to start it returns
            // 1.
            forwardTo.remove(selfDevice.getParent());
        } else if (retrievedArchive) {

            try {
                genLogger.syslog(6, "Set parent staged recursively for " + study);
                DotcomToolbox.setParentStaged(study);
            } catch (Throwable t) {
                genLogger.syslog(3, "Could not start setting parent staged recursively for " + study);
                return 1;
            }

        }

        genLogger.syslog(7, "Start Archive 1 : " + archive + " Has Archive: " + hasArchive + " [ArchiveDevice: " + storestate_archive + "]");
        if (archive) {

            if (hasArchive) {
                /*
                 * Put the reference-tag archive to the file which is a to be archived
                 */
                ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "archive");

                /*
                 * Start the archive put task
                 */
                String myCmd =
                        IMEnv.getEnv("ARCHIVE_HOME") + "/put.sh" +
                        " -s " + "\"" + study + "\"" +
                        " -f " + "\"" + file + "\"";
                // -H is passed only when the sender is known and not empty.
                if (fromHostId != null && fromHostId.length() != 0) {
                    myCmd += (" -H " + fromHostId);
                }
                // PbR objects are queued under a different message id than other objects.
                String msgId = "0224";
                if (isPbR) {
                    msgId = "0223";
                }
                // The archive put runs on the network task queue.
                Helper.startTask(myCmd, msgId, IMEnv.getEnv("TASKD_NET_QUEUE"));
            } else if (hasExternal) {
                // When the external store is not already a forward target, a commitment task is
                // queued under a "commit_dev_<store>" reference. When it is a target, only that
                // reference is added.
                if (!forwardTo.contains(archive_eStore)) {
                    /*
                     * here we register referentiecounter for sent file pos
                     */
                    ReferenceCounter.createReference("OBJECTFILE", study + "/" + file, "commit_dev_" + archive_eStore);
                    /*
                     * send the commitment for this object
                     */
                    String myCmd = IMEnv.getEnv("CASES_HOME");
                    // Only the last path segment of CASES_HOME is kept, as the class prefix:
                    // "/opt/app/cases" gives "cases.CommitmentSender". Without a slash the whole
                    // value is used. The same trimming appears wherever a task class name is built
                    // below.
                    int lslash = myCmd.lastIndexOf('/');
                    if (lslash != -1) {
                        myCmd = myCmd.substring(lslash + 1);
                    }
                    myCmd += ".CommitmentSender" +
                            " -f" +
                            " -s " + "\"" + study + "\"" +
                            " -o " + "\"" + file + "\"" +
                            " -H " + "\"" + fromHostId + "\"";
                    Helper.startTask(
                            myCmd,
                            "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                } else {
                    /*
                     * external storage is already a forward target, only add the reference
                     */
                    ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "commit_dev_" + archive_eStore);
                }
            }
        } else if ("yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"))) {
            // This device does not archive, but a local archive exists, so a commitment goes back
            // to the sender unless the sender is unknown or is the archive itself.
            if (fromHostId != null && !"archive".equals(fromHostId)) {
                String myCmd = IMEnv.getEnv("CASES_HOME");
                int lslash = myCmd.lastIndexOf('/');
                if (lslash != -1) {
                    myCmd = myCmd.substring(lslash + 1);
                }
                myCmd += ".CommitmentSender" +
                        " -f" +
                        " -s " + "\"" + study + "\"" +
                        " -o " + "\"" + file + "\"" +
                        " -H " + "\"" + fromHostId + "\"";
                Helper.startTask(
                        myCmd,
                        "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
            }
        } else if (hasExternal && fromHostId != null) {
            // send the commitment back to the sending host
            if (!forwardTo.contains(archive_eStore)) {
                // With an external store that is not a forward target, the sender likewise gets a
                // commitment.
                String myCmd = IMEnv.getEnv("CASES_HOME");
                int lslash = myCmd.lastIndexOf('/');
                if (lslash != -1) {
                    myCmd = myCmd.substring(lslash + 1);
                }
                myCmd += ".CommitmentSender" +
                        " -f" +
                        " -s " + "\"" + study + "\"" +
                        " -o " + "\"" + file + "\"" +
                        " -H " + "\"" + fromHostId + "\"";
                Helper.startTask(
                        myCmd,
                        "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
            }
        }
        /*
         * Do not auto forward to fromHostId;
         */
        forwardTo.remove(fromHostId);

        /*
         * Now, if any destinations left, just autoforward the file pos
         */
        if (!forwardTo.isEmpty()) {

            // rObject and reason stay empty unless a PbR control object is found, and the -r
            // option is then left out of every command.
            String rObject = "";
            String reason = "";
            boolean priohigh = false;

            /*
             * In case this is a FilePos image, directly use it.
             * Otherwise, use the first PbR object of the study
             */
            if ((isPbR == false)) {
                // For a normal object, the first name returned by the filtered listing of the
                // study directory becomes the control object. File.list gives no order, so "first"
                // is simply whichever entry comes first.
                String[] objList = new File(IMEnv.getEnv("DICOM_DATA") + "/" + study).list(new FilterNames("PbR", 1));
                if (objList.length > 0) {

                    // The priority comes from the control object's (0032,000c) tag being exactly
                    // "HIGH".
                    priohigh = ("HIGH".equals(StudyToolbox.getDICOMTag(
                            IMEnv.getEnv("DICOM_DATA") + "/" + study + "/" + objList[0], "(0032,000c)")));

                    // The "startafwd_" reference keeps the control object alive while the
                    // per-target references are added. It is released after the loop.
                    rObject = objList[0];
                    /*
                     * Add reference to avoid removal of tracking object
                     */
                    ReferenceCounter.addReference("OBJECTFILE", study + "/" + rObject, "startafwd_" + file);

                    /*
                     * Generate -r option
                     */
                    reason = " -r " + rObject;
                }
            } else {
                // A PbR object reads the priority tag from itself.
                priohigh = ("HIGH".equals(StudyToolbox.getDICOMTag(
                        IMEnv.getEnv("DICOM_DATA") + "/" + study + "/" + file, "(0032,000c)")));
            }

            String prioTxt;
            String myCmd;

            Iterator iter = forwardTo.iterator();
            while (iter.hasNext()) {
                String target = (String) iter.next();
                // The message id depends on the target and priority: the external store target
                // always gets the archive ids, any other target gets a high or a normal id, and
                // each choice has a PbR and a non-PbR variant.
                prioTxt = "0197";
                if (target.equals(archive_eStore)) {
                    prioTxt = isPbR ? "0223" : "0224";
                } else if (priohigh) {
                    prioTxt = isPbR ? "0077" : "0078";
                } else {
                    prioTxt = isPbR ? "0198" : "0197";
                }

                genLogger.syslog(6, "start autoforward " + study + "/" + file + " to " + target);

                if (rObject.length() > 0) {
                    /*
                     * For each destination, we add a referencecounter to avoid deletion
                     * of control object
                     */
                    ReferenceCounter.addReference("OBJECTFILE", study + "/" + rObject, "fwd_" + file + "_" + target);
                }
                /*
                 * Add desired reference and then launch
                 */
                ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "forward_" + target);

                /*
                 * Build the ObjectForward command for this destination
                 */
                myCmd = IMEnv.getEnv("CASES_HOME");
                // Same CASES_HOME trimming as above, done again for each target.
                int lslash = myCmd.lastIndexOf('/');
                if (lslash != -1) {
                    myCmd = myCmd.substring(lslash + 1);
                }
                // -C passes the sender on, and reason adds "-r <control object>" when one was
                // found.
                myCmd += ".ObjectForward" +
                        " -s " + "\"" + study + "\"" +
                        " -o " + "\"" + file + "\"" +
                        " -u " + "system" +
                        " -H " + target +
                        " -C " + "\"" + fromHostId + "\"" +
                        reason;

                // Each forward task is queued on the network queue with the priority chosen above.
                Helper.startTask(
                        myCmd,
                        prioTxt, "class",
                        IMEnv.getEnv("TASKD_NET_QUEUE"));

            }

            // The start reference is released only after every per-target reference exists, so the
            // control object's count does not drop to zero in between.
            if (rObject.length() > 0) {
                /*
                 * Release the start reference on the control object
                 */
                ReferenceCounter.removeReference("OBJECTFILE", study + "/" + rObject, "startafwd_" + file);
            }
        }
        // Also reached when no target is left after the sender was removed.
        return 0;
    }

    /**
     * Assign the archive device for this study.
     */
    private boolean setArchiveDevice(StoreState storestate, String study, String host_id) {
        /*
         *  set archive device
         */
        Vector modifications = new Vector();
        // Writes "--archive @Archive-<host_id>" into the state record and, only if that succeeds,
        // starts the attribute synchronisation. A failure in either step returns false, and the
        // callers then return 1. The local storestate_archive value in runCommand is not
        // refreshed.
        modifications.add("--archive");
        modifications.add("@Archive-" + host_id);

        try {
            storestate.modify(modifications);
        } catch (IMException ime) {
            genLogger.syslog(3, "Error setting archive device for " + study);
            return false;
        }
        try {
            genLogger.syslog(6, "Start synchronizing study attributes from autoforward for " + study);
            DotcomToolbox.synchronizeAttributes(study, null);
        } catch (Throwable t) {
            genLogger.syslog(3, "could not start synchronizing study attributes from autoforward for " + study);
            return false;
        }
        return true;
    }

    /**
     * Releases the "autofwd" reference on the object. It does nothing when study or file is
     * missing, and it does not look at runCommand's result.
     */
    protected void cleanup(Properties props) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        // check if study and file not null
        if (study == null || file == null) {
            return;
        }
        /*
         * Remove reference autoforward
         */
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "autofwd");
    }

    /**
     * Produces text such as "Autoforwarding S/F [received from: H]". The bracketed part is left
     * out when there is no host, and missing values become UNKNOWN_STUDY and UNKNOWN_OBJECT.
     */
    protected String toPrintString(Properties props) {

        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file = props.getProperty("file", "UNKNOWN_OBJECT");
        String fromHostId = props.getProperty("hostid", "");
        if (!"".equals(fromHostId)) {
            fromHostId = " [received from: " + fromHostId + "]";
        }
        return "Autoforwarding " + study + "/" + file + fromHostId;
    }

    /**
     * Build a Dr. Watson message for a failed run or for every tenth retry.
     */
    protected DrWatson getWatsonMessage(Properties props, int taskCompletions, int rc) {

        // Uses the same defaults and host suffix as toPrintString.
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file = props.getProperty("file", "UNKNOWN_OBJECT");
        String fromHostId = props.getProperty("hostid", "");
        if (!"".equals(fromHostId)) {
            fromHostId = " [received from: " + fromHostId + "]";
        }

        String subjectSuffix = "autofwd." + study;
        String watsonMessage = "Autoforwarding " + study + "/" + file + fromHostId;

        // rc -1, the missing-file case, always gives a FAILED message. A positive rc reports only
        // when taskCompletions is a multiple of ten, including zero: rc 1 at 20 completions gives
        // subject "autofwd.<study>.20" and "[Retry #20]". A result of 0 or -3 gives null.
        if (rc == -1) {
            return new DrWatson(subjectSuffix + ".failed", 1, 0, "FAILED: " + watsonMessage);
        } else if (rc > 0 && (taskCompletions % 10 == 0)) {
            return new DrWatson(subjectSuffix + "." + taskCompletions, 1, 0, "ERROR: " + watsonMessage + " [Retry #" + taskCompletions + "]");
        } else {
            return null;
        }
    }

    /**
     * Main
     */
    public static void main(String[] argv) {
        // Runs the script with the command-line arguments and 0, and prints the resulting code.
        IMScript script = new DcAutoForward();
        int rc = script.run(argv, 0);
        System.out.println("Return: " + rc);
    }
}
