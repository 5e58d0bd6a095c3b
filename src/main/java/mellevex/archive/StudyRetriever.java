package mellevex.archive;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class exists to support the Retrieve Study functionality
 *
 */

class StudyRetriever {
    String m_study;
    String m_device;  // Name of parent device
    String m_user;    // User requesting the study

    // storestate helper
    Vector m_modStorestate;
    StoreState m_storestate;
    String m_stagedReference;
    String m_ownerReference;
    boolean m_isOwnerReferenceCreated;
    String m_getReference;

    boolean m_isStoreStateLocked;
    boolean m_isCompleted;


    /**
     * Expected order: initRetrieve takes the storestate lock and backup, peerDependentSettings
     * queues per-peer changes, createOrUpdateStoreState applies them and releases the lock, and
     * cleanup rolls back on error. All references start null and are set only by the step that
     * needs them.
     */
    StudyRetriever(String study, String parent, String user) {
        this.m_study = study;
        this.m_device = parent;
        this.m_user = user;
        this.m_storestate = new StoreState(study);
        this.m_getReference = null;
        this.m_isStoreStateLocked = false;
        // Holds flag/value pairs in order, such as "--stagestate","Staged". Entries are always
        // added two at a time and passed together to modify().
        this.m_modStorestate = new Vector();
        this.m_stagedReference = null;
        this.m_ownerReference = null;
        this.m_isOwnerReferenceCreated = false;
        this.m_isCompleted = false;
    }
    String getStudy() {
        return this.m_study;
    }
    String getDevice() {
        return this.m_device;
    }
    void initRetrieve() throws IMException {
        IMEnv.debugLog("StudyRetriever:initRetrieve() Study: "+this.m_study+" Device: "+this.m_device);
        try {
            // The lock flag is set only after lock() succeeds, so cleanup never unlocks a lock it
            // did not take. Any Throwable from lock() becomes the same IMException.
            if(this.m_storestate.lock() == false) {
                IMEnv.debugLog("StudyRetriever: storestate.rec file of study "+this.m_study+" cannot be locked");
                throw new IMException("Could not get lock for study "+this.m_study);
            }
            this.m_isStoreStateLocked = true;
        } catch(Throwable e) {
            IMEnv.debugLog("StudyRetriever: storestate.rec file of study "+this.m_study+" cannot be locked");
            throw new IMException("Could not get lock for study "+this.m_study);
        }

        this.m_storestate.load();
        // The backup is taken before any modify(), so cleanup(true) can restore the state from
        // before this retrieve.
        this.m_storestate.backup();

        // handle action=get
        this.m_getReference = "archive_"+this.m_device+"_get";
        // For device A the reference is "archive_A_get". If it cannot be created, the field is
        // nulled so no later step removes a reference this object does not own.
        if(ReferenceCounter.createReference("STUDYDIR", this.m_study, this.m_getReference) == true) {
            IMEnv.debugLog("createReference(\"STUDYDIR\","+this.m_study+",\""+this.m_getReference+"\") returned: true");
        } else {
            IMEnv.debugLog("createReference(\"STUDYDIR\","+this.m_study+",\""+this.m_getReference+"\") returned: false");
            this.m_getReference = null;
        }
    }

    /** Adds a request to parent peer to modify m_storestate of current study. If request isn't from
     *  the owner archive it is added to this.m_modStorestate and study is marked as should be sent
     *  to requester.
     *   @param properties Parent peer device properties
     */
    void peerDependentSettings(Properties properties) {
        // Missing properties or a missing ID leave the queue unchanged.
        if(properties == null) {
            return;
        }
        String peerName = properties.getProperty("ID");
        if(peerName == null) {
            return;
        }
        IMEnv.debugLog("StudyRetriever: Request from  "+peerName);

        // Settings for CWL functionality
        if(peerName.equals(this.m_storestate.getAttribute("OwnerDevice")) == false) {
            this.m_modStorestate.add("--setstaged");
            this.m_modStorestate.add(peerName);

            // create reference to peer device if it is an archive and does not forward to worklist
            DotcomDevice device = IMEnv.getDotcomConfig().getDevice(peerName);
            if(device!= null && device.isDbOnly() == false) {
                this.m_stagedReference = "child_"+peerName;
            }
        }
    }

    /** Creates or updates the StoreState file of the retrieved study.
     *  @param ownerDevice  The ownerDevice property of the study
     *  @param checkStageState Indicates that the study only counts as completed when its StageState is None
     *  @return true if retrieve can be finished because study is here or someone has already requested it
     */
    boolean createOrUpdateStoreState(String ownerDevice, boolean checkStageState) throws IMException {
        // ProcessMode does not make sense, or does not exists (maybe study isn't here, and did not asked yet)
        if("Deleted".equals(this.m_storestate.getAttribute("ProcessMode", "Deleted")) == true &&
           "None".equals(this.m_storestate.getAttribute("StageState", "None")) == true) {
            // We have to start the retrieve
            IMEnv.debugLog("StudyRetriever::createStoreState() The study isn't here and didn't get from archive yet");
            // set defaults
            String processMode = IMEnv.getConfigProperty(IMEnv.getEnv("CONF")+"/self.rec", "ProcessMode", "Process");
            // Both defaults apply, so an empty storestate enters this branch. Peer settings queued
            // earlier stay ahead of these entries in the vector.
            this.m_modStorestate.add("--processmode");
            this.m_modStorestate.add(processMode);
            this.m_modStorestate.add("--stagestate");
            this.m_modStorestate.add("Staged");

            IMEnv.debugLog("StudyRetriever::createStoreState() OwnerDevice in the storestate.rec: ["+this.m_storestate.getAttribute("OwnerDevice")+"]");
            IMEnv.debugLog("StudyRetriever::createStoreState() ownerDevice parameter: ["+ownerDevice+"]");
            // If ownerDevice attribute is NULL (not yet defined), then define it as requested
            if(null == this.m_storestate.getAttribute("OwnerDevice")) {
                // mark study with "Retrieved" flag
                // Needs to be "Retrieved" yes even when we are goig to get from owner device
                this.m_modStorestate.add("--retrieved");
                // These flags are queued only while OwnerDevice is unset, so an existing owner is
                // never overwritten here.
                this.m_modStorestate.add("yes");

                // set OwnerDevice
                if(ownerDevice == null) {
                    // should get from parent device; it's the owner device
                    this.m_modStorestate.add("--owner");
                    this.m_modStorestate.add("yes");
                } else {
                    // Should get from owner device
                    this.m_modStorestate.add("--setowner");
                    this.m_modStorestate.add(ownerDevice);

                    // Create reference to the owner device
                    this.m_ownerReference = "child_"+ownerDevice;
                    IMEnv.debugLog("StudyRetriever::createStoreState() ownerReference has been set for "+this.m_study+" :: "+this.m_ownerReference);
                }
            }

            // The modify happens while the lock is held. The flag is cleared after unlocking so
            // cleanup does not unlock a second time.
            this.m_storestate.modify(this.m_modStorestate);
            if(this.m_stagedReference != null) {
                ReferenceCounter.createReference("STUDYDIR", this.m_study, this.m_stagedReference);
            }
            // One already there (e.g. the owner was staged before) is not this object's to remove.
            if(this.m_ownerReference != null) {
                this.m_isOwnerReferenceCreated = ReferenceCounter.createReference("STUDYDIR", this.m_study, this.m_ownerReference);
            }
            this.m_storestate.unlock();
            this.m_isStoreStateLocked = false;

            // write user ID to .info/user
            Helper.writeTextFile(StudyToolbox.getStudyDir(this.m_study)+"/.info/user", this.m_user);

            // We started retrieving
            return false;
        }
        IMEnv.debugLog("StudyRetriever::createStoreState() The study is here, or someone already asked for it");
        // In this branch only the queued peer settings are applied, never the retrieve defaults.
        if(this.m_modStorestate.isEmpty() == false) {
            // apply the peer dependent settings
            this.m_storestate.modify(this.m_modStorestate);
            if(this.m_stagedReference != null)
                ReferenceCounter.createReference("STUDYDIR", this.m_study, this.m_stagedReference);
        }
        this.m_storestate.unlock();
        this.m_isStoreStateLocked = false;
        // With checkStageState false, a present or already requested study always counts as
        // completed. With true, it counts only when StageState is "None", and a missing StageState
        // also counts as "None".
        this.m_isCompleted = (checkStageState == false || "None".equals(this.m_storestate.getAttribute("StageState", "None")) == true);
        return true;
    }

    /** Checks if study should be retrieved from owner device and initiates the forward procedure on the owner device.
     *  @param session  IMSession object of the requesting servlet
     */
    void checkGetFromOwnerDevice(IMSession session) throws IMException {

        if(this.m_isCompleted == true) {
            IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() "+this.m_study+" has already been completed ");
            return;
        }

        IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() ownerReference for "+this.m_study+" is "+this.m_ownerReference);
        // Do not want to get again if we already set the ownerReference
        if(this.m_ownerReference != null) {
            return;
        }

        // If we got here that means OwnerDevice has already been set
        String ownerDevice = this.m_storestate.getAttribute("OwnerDevice");
        // No OwnerDevice means nothing is forwarded from a child device.
        if(ownerDevice == null) {
            return;
        }

        IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice() ownerDevice in storestate.rec is "+ownerDevice);

        PreparedStatement stmt = null;
        try {
            String ownerDeviceHost = null;
            // Only targets of TYPE 'C' or 'P' qualify, and the first row's HOST is used. An
            // unknown owner ends in an IMException.
            stmt = IMEnv.getDB().prepareStatement("select HOST from "+IMEnv.getEnv("TARGETTBL")+" where ID=? and (TYPE='C' or TYPE='P')");
            stmt.setString(1, ownerDevice);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                ownerDeviceHost  = rs.getString("HOST");
            }
            rs.close();

            if(ownerDeviceHost == null) {
                throw new IMException("Illegal owner device for study "+this.m_study+" ("+ownerDevice+")");
            }
            IMEnv.debugLog("StudyRetriever::checkOwnerDevice() Study exist on child, forward it from there");
            String response = Dotcom.proxyURL(session, ownerDeviceHost, "/archive/fwd2parent.jsp?study="+Helper.URLEncode(this.m_study), false, false);
            // A null response or one not starting with "OK" is a failure. m_isCompleted stays
            // false, so cleanup(true) still rolls back.
            if(response == null || response.startsWith("OK") == false) {
                throw new IMException("Could not start forwarding study "+this.m_study+" from owner device ("+ownerDevice+")");
            }
        } catch (IMException ime) {
            // Rethrown unchanged so the Throwable handler does not wrap its message.
            throw ime;
        } catch (SQLException sqle) {
            throw new IMException("An SQL error occured while determining owner device: "+sqle.getMessage());
        } catch (Throwable th) {
            throw new IMException("An error occured while checking owner device: "+th.getMessage());
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException sqle) {
            }
        }
        this.m_isCompleted = true;
    }

    boolean isCompleted() {
        return this.m_isCompleted;
    }
    void setCompleted(boolean completed) {
        // getReference is resolved
        this.m_getReference = null;
        this.m_isCompleted = completed;
    }

    // Escapes the characters that keep a special meaning inside a double-quoted sh string
    private static String shellEscape(String s) {
        if (s == null) {
            return null;
        }
        // Backslash is replaced first; otherwise the backslashes added for quote, dollar and
        // backtick would be doubled again. Example: a"b becomes a\"b. A null argument stays null
        // and is concatenated as the text "null".
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    void getFromLocalArchive() throws IMException {
        IMEnv.debugLog("StudyRetriever::getFromLocalArchive()");

        try {
            // Text before the first "@" is the QR ID, so "X@Y" gives "X". Without "@" the local
            // get.sh is used.
            int i = m_device.indexOf("@");

            if (i == -1) {
                Helper.startTask(IMEnv.getEnv("ARCHIVE_HOME")+"/get.sh \""+shellEscape(this.m_study)+"\" "+
                                            ">/dev/null 2>/dev/null\n",
                                "0095", "sh", IMEnv.getEnv("TASKD_NET_QUEUE"));
            } else {
                // This is probably a QR device
                String qrID = m_device.substring(0, i);

                if("".equals(qrID))
	            throw new IMException("Invalid QR device ID");

                String command = IMEnv.getEnv("QR_HOME")+"/retrieve.sh -h \""
		    +shellEscape(qrID)+"\" -d \"SELF\" -s \""+shellEscape(this.m_study)+"\"";

                // -u is passed only when a user is known.
                if(m_user != null)
                    command += " -u \""+shellEscape(m_user)+"\"";

                Helper.startTask(command, "0210", "sh", IMEnv.getEnv("TASKD_NET_QUEUE"));
            }
        } catch(Throwable e) {
            IMEnv.debugLog("StudyRetriever::getFromLocalArchive() Error when getting study from archive ["+e.getMessage()+"]");
            throw new IMException("Error when getting study from archive ["+e.getMessage()+"]");
        }
        // Completion is marked once the task is started, not when it ends. Clearing the get
        // reference keeps cleanup from removing it.
        this.m_getReference = null;
        this.m_isCompleted = true;
    }
    // Reindex the existing objects of the study and forward them to the requesting device
    void reindexAndForwardExistingObjects(Properties properties) throws IMException {
        // reindex study objects that are already here
        String dicomDir = IMEnv.getEnv("DICOM_DATA")+"/"+this.m_study;
        // list() returns null when the directory is missing, and reindexing still runs then. An
        // empty listing, or one holding only ".info", returns early.
        String contents[] = (new File(dicomDir)).list();
        if(contents != null) {
            boolean objectsExist = false;
            for(int i=0; i<contents.length; i++) {
                if(".info".equals(contents[i]) == false) {
                    objectsExist = true;
                    break;
                }
            }
            if(objectsExist == false) return; // directory only contains .info files
        }
        try {
            IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Reindex existing objects of "+this.m_study);
            // Arguments are passed as an array, so the study ID is not split or interpreted by a
            // shell. The child environment holds only HOME.
            String[] cmdarray = new String[5];
            String[] envp = new String[1];
            cmdarray[0] = IMEnv.getEnv("CASES_HOME")+"/reindexStudy.sh";
            cmdarray[1] = "-b";
            cmdarray[2] = "-m";
            cmdarray[3] = "-e";
            cmdarray[4] = this.m_study;
            envp[0] = "HOME="+IMEnv.getEnv("HOME");
            IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() start reindexing "+this.m_study+" in the background");
            Helper.runCommand(cmdarray, envp);
            IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() reindex returned");

            // The getReference counts the background reindex. We must remove this reference, since we don't care if the reindex
            // have completed.
            if(this.m_getReference != null) {
                IMEnv.debugLog("removeReference(\"STUDYDIR\","+this.m_study+",\""+this.m_getReference+"\")");
                ReferenceCounter.removeReference("STUDYDIR", this.m_study, this.m_getReference);
            }
        } catch(Throwable e) {
            IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Error when reindexing existing objects ["+e.getMessage()+"]");
            throw new IMException("Error when reindexing existing objects ["+e.getMessage()+"]");
        }
        // forward study to requesting device
        // (a caller without ID has no device to forward to)
        if(properties != null && properties.getProperty("ID") != null) {

            String requestingDevice = properties.getProperty("ID");
            /*
             * If the requesting device is DB-only, the CWL parent will initiate
             * the forwarding of objects. This archive should not forward the existing objects.
             * A device not in the device configuration (e.g. a workstation) is not DB-only.
             */
            DotcomDevice device = IMEnv.getDotcomConfig().getDevice(requestingDevice);
            if(device != null && device.isDbOnly()) {
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Retrieve is initiated from CWL parent; do not forward existing objects of "+this.m_study+" to "+requestingDevice);
                return;
            }

            try {
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Forward existing objects of "+this.m_study+" to "+requestingDevice);
                String[] cmdarray = new String[7];
                String[] envp = new String[1];
                cmdarray[0] = IMEnv.getEnv("CASES_HOME")+"/dcfwd.sh";
                cmdarray[1] = "-s";
                cmdarray[2] = this.m_study;
                cmdarray[3] = "-H";
                cmdarray[4] = requestingDevice;
                cmdarray[5] = "-u";
                // User "bob" gives "retrieve/bob"; with no user the value is "retrieve".
                cmdarray[6] = "retrieve"+(m_user == null ? "" : "/"+m_user);
                envp[0] = "HOME="+IMEnv.getEnv("HOME");
                IMEnv.debugLog("StudyRetriever: start forwarding "+this.m_study+" to "+requestingDevice);
                try {
                    // The process is not waited for, and an IOException is only logged, so a
                    // failed start does not make this method throw.
                    Runtime.getRuntime().exec(cmdarray, envp);
                } catch(IOException e) {
                    IMEnv.debugLog("StudyRetriever: exception when forwarding "+this.m_study+" ["+e.toString()+"]");
                }
                IMEnv.debugLog("StudyRetriever: forward returned");
            } catch(Throwable e) {
                IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects() Error when forward study to "+requestingDevice+" ["+e.getMessage()+"]");
                throw new IMException("Error when forward study to "+requestingDevice+" ["+e.getMessage()+"]");
            }
        }
    }
    void cleanup(boolean bError) {
        // Rollback happens only on error before completion: the backup is restored and the staged,
        // owner (when created here) and unresolved get references are removed. The lock is
        // released in either case if still held.
        if(bError == true && this.m_isCompleted == false) {
            this.m_storestate.restore();
            if(this.m_stagedReference != null) {
                ReferenceCounter.removeReference("STUDYDIR", this.m_study, this.m_stagedReference);
            }
            if(this.m_isOwnerReferenceCreated == true) {
                ReferenceCounter.removeReference("STUDYDIR", this.m_study, this.m_ownerReference);
            }
            // We must remove the getReference if not yet resolved
            if(this.m_getReference != null) {
                IMEnv.debugLog("removeReference(\"STUDYDIR\","+this.m_study+",\""+this.m_getReference+"\")");
                ReferenceCounter.removeReference("STUDYDIR", this.m_study, this.m_getReference);
            }
        }
        if(this.m_isStoreStateLocked == true) {
            this.m_storestate.unlock();
        }
    }
}
