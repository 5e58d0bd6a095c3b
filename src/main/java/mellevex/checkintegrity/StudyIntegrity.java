/*
 * Checks one study on this server for consistency and appends each problem it finds to a shared
 * ErrorList. It compares the study's data directory, the STUDYDIR and STUDYDB reference counters,
 * the study, object and report tables, the storestate attributes for ownership and staging, and
 * the answers of neighbouring devices fetched over HTTP. check() runs the full pass: it loads the
 * storestate, checks the directory (returning early if neither directory exists), then the
 * database references, then the neighbour devices, then the local ownership attributes.
 * getOwnershipStatus() loads the storestate, does only the shallow directory check and derives
 * this device's ownership status. Reference tables are loaded lazily once and entries are removed
 * as they are matched, so a second deep check on the same instance sees the reduced STUDYDIR
 * table.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class StudyIntegrity
{
    /**
     * Ownership codes shared by the local calculation, the peer's reply and the expected status
     * passed in. UNKNOWN (0) also means that no status could be determined or that no expected
     * status was supplied.
     */
    public static final int OWNER_STATUS_UNKNOWN  = 0;
    public static final int OWNER_STATUS_OWNER    = 1;
    public static final int OWNER_STATUS_STAGED   = 2;
    public static final int OWNER_STATUS_NONE     = 3;

    String       m_study;
    /**
     * Directory name of the study under the HASHED_DICOM_DATA root, computed once in the
     * constructor.
     */
    String       m_hashedStudy;
    /**
     * Maps each STUDYDIR referrer to an Integer count. It stays null until
     * checkAndLoadStudyDirRefs runs, and matched entries are removed during the Process-mode
     * directory check.
     */
    Hashtable    m_studyDirRefs;
    /**
     * Maps each STUDYDB referrer to an Integer count. It stays null while the counter file is
     * missing or fails to load.
     */
    Hashtable    m_studyDbRefs;
    /**
     * Receives every finding; it also supplies settings such as NoLinkInDataDicom.
     */
    ErrorList    m_errors;
    /**
     * May be null, in which case DEBUG writes nothing.
     */
    Writer       m_debugOutput;
    StoreState   m_storestate;
    /**
     * Device that asked for this check. It is skipped when neighbours are queried and compared
     * against OwnerDevice; when it is null, ownership is UNKNOWN and the peer comparison is
     * skipped.
     */
    String       m_peer;
    String       m_selfID;
    /**
     * Status the peer expects this device to hold; UNKNOWN disables the comparison in
     * checkOwnership.
     */
    int          m_ownerStatus;
    /**
     * "partial" queries neighbours for ownership only; any other value takes the full remote
     * check, which throws unless the value is "full".
     */
    String       m_mode;

    /**
     * The storestate is created here but not read until getOwnershipStatus or check calls load().
     */
    public StudyIntegrity(String study, ErrorList errors, Writer debugOutput, String peer, int ownerStatus, String mode)
    {
        m_study = study;
        m_hashedStudy = DirHash.getHashed(m_study);
        m_studyDirRefs = null;
        m_studyDbRefs = null;
        m_errors = errors;
        m_debugOutput = debugOutput;
        m_storestate = new StoreState(m_study);
        m_peer = peer;
        m_ownerStatus = ownerStatus;
        m_mode = mode;

        m_selfID = IMEnv.getDotcomConfig().getSelfId();
    }

    /**
     * With no debug output, UNKNOWN expected status and partial mode, this instance asks
     * neighbours only for ownership and never compares its own status with the peer's.
     */
    public StudyIntegrity(String study, ErrorList errors, String peer)
    {
        m_study = study;
        m_hashedStudy = DirHash.getHashed(m_study);
        m_studyDirRefs = null;
        m_studyDbRefs = null;
        m_errors = errors;
        m_debugOutput = null;
        m_storestate = new StoreState(m_study);
        m_peer = peer;
        m_ownerStatus = OWNER_STATUS_UNKNOWN;
        m_mode = "partial";

        m_selfID = IMEnv.getDotcomConfig().getSelfId();
    }

    /**
     * Flushes after each line, so the log already written is kept if a later step throws.
     */
    void DEBUG(String msg)
        throws IOException
    {
        if (m_debugOutput != null) {
            m_debugOutput.write(msg);
            m_debugOutput.write("\n");
            m_debugOutput.flush();
        }
    }

    /**
     * Uses the shallow directory check, which still records directory errors and may create the
     * legacy link. It returns NONE when neither study directory exists.
     */
    public int getOwnershipStatus()
        throws IMException, IOException, SQLException
    {
        m_storestate.load();
        if (!checkStudyDirectory(false)) {
            DEBUG("STUDY does not exist on this server");
            return OWNER_STATUS_NONE;
        }

        return calcOwnershipStatus();
    }

    /**
     * Derives ownership from StudyOwner and OwnerDevice as seen by the peer. If OwnerDevice equals
     * the peer, this device is STAGED. If OwnerDevice is unset and StudyOwner is "yes", it is
     * OWNER. If OwnerDevice is another device and StudyOwner is not "yes", the final else gives
     * OWNER. If both or neither are set, it is UNKNOWN. A missing StudyOwner compares safely
     * because "yes".equals is called on the literal.
     */
    int calcOwnershipStatus()
    {
        if (m_peer == null) {
            return OWNER_STATUS_UNKNOWN;
        }

        String isOwner = m_storestate.getAttribute("StudyOwner");
        String owner = m_storestate.getAttribute("OwnerDevice", "NULL");

        if (m_peer.equals(owner)) {
            return OWNER_STATUS_STAGED;
        } else {
            if ("NULL".equals(owner) && "yes".equals(isOwner)) {
                return OWNER_STATUS_OWNER;
            } else if (!"NULL".equals(owner) && "yes".equals(isOwner)) {
                return OWNER_STATUS_UNKNOWN;
            } else if ("NULL".equals(owner) && !"yes".equals(isOwner)) {
                return OWNER_STATUS_UNKNOWN;
            } else {
                return OWNER_STATUS_OWNER;
            }
        }
    }
    /**
     * The storestate must be loaded before the directory check, because that check reads
     * ProcessMode, staged devices and OwnerDevice from it.
     */
    public void check()
        throws IOException, SQLException, IMException
    {
        DEBUG("Check " + m_study + " started. Mode: " + m_mode + " Hashed study: " + m_hashedStudy);
        DEBUG("Peer ID:" + m_peer);
        m_storestate.load();
        if (!checkStudyDirectory(true)) {
            DEBUG("STUDY does not exist on this server");
            return;
        }

        checkStudyDatabase();
        checkStudyOnDotcomDevices();
        checkOwnership();

        DEBUG("Check " + m_study + " finished.");
    }

    /**
     * Cross-checks STUDYDB referrers against the study table rows for this study, where each
     * referrer consumes at most one row. Rows left over, or referrers without a row, become
     * errors.
     */
    void checkStudyDatabase()
        throws IOException, SQLException, IMException
    {
        DEBUG("checkStudyDatabase started");

        // A missing counter file is acceptable only when self.rec declares ProcessMode "Database";
        // otherwise it is a NoRefCountFileError. In both cases the rest of the check is skipped.
        if (!checkAndLoadStudyDbRefs()) {
            if ("Database".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF") + "/self.rec", "ProcessMode"))) {
                DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
            } else {
                m_errors.add(new NoRefCountFileError("STUDYDB", m_study, null));
            }
            DEBUG("checkStudyDatabase finished (reference counter file does not exist)");
            return;
        }

        // A study whose own ProcessMode is "Database" must carry no STUDYDB referrers at all; each
        // one found is reported, and the table comparison does not run.
        if (m_storestate.getAttribute("ProcessMode", "Process").equalsIgnoreCase("Database")) {
            if (m_studyDbRefs.isEmpty() == false)
            {
                Enumeration studyDbRefsKeys = m_studyDbRefs.keys();
                while (studyDbRefsKeys.hasMoreElements()) {
                    String referrer = (String)studyDbRefsKeys.nextElement();
                    DEBUG("ERROR added: STUDYDB reference" + referrer + " found on 'Database' study " + m_study);
                    m_errors.add(new UnhandledIntegrityError("STUDYDB reference" + referrer + " found on 'Database' study " + m_study));
                }
            }
            return;
        }

        // Collects the FOLDER values of this study's rows. A repeated folder throws IMException,
        // which aborts the whole check instead of adding an error.
        HashSet studyTableEntries = new HashSet();
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select FOLDER from " +
                IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
        try {
            ps.setString(1, m_study);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String folder = rs.getString("FOLDER");
                if (studyTableEntries.contains(folder)) {
                    throw new IMException("Multiple entries for study/folder pairs in Study table - the MySQL database should be checked");
                }
                DEBUG("  Study table entry with folder: " + folder);
                studyTableEntries.add(folder);
            }
            rs.close();
        } finally {
            ps.close();
        }

        // A non-empty Folder attribute marks this study as a copy, and the row for that folder
        // must exist.
        String copiedInFolder = m_storestate.getAttribute("Folder", "");
        if (!"".equals(copiedInFolder)) {
            DEBUG("  Study is a copy in folder " + copiedInFolder);
            if (!studyTableEntries.contains(copiedInFolder)) {
                m_errors.add(new UnhandledIntegrityError("Study copied to folder (" + copiedInFolder + ") has no proper study table entry"));
            }
        }

        DEBUG("Check references");
        // Records whether the original "database" referrer and any folder referrers were matched,
        // for the ProcessMode comparison below. Example: rows {"", "A"} with referrers
        // {database:1, A:1} remove both rows, leaving nothing to report.
        boolean hasOriginalRef = false;
        boolean hasCopiedRefs = false;
        Enumeration studyDbRefsKeys = m_studyDbRefs.keys();
        while (studyDbRefsKeys.hasMoreElements()) {
            String referrer = (String)studyDbRefsKeys.nextElement();
            int numRefs = ((Integer)m_studyDbRefs.get(referrer)).intValue();
            DEBUG("REFERRER: " + referrer + " (" + numRefs + ")");

            // The "database" referrer consumes the copy's folder row when Folder is set. Otherwise
            // it consumes the "" row, or reports 1 reference against 0 rows if that row is absent.
            if ("database".equals(referrer)) {
                hasOriginalRef = true;
                if (numRefs > 1) {
                    DEBUG("ERROR added: more than one 'database' reference");
                    m_errors.add(new UnhandledIntegrityError("Multiple (=" + numRefs + ") 'database' references on STUDYDB reference counter"));
                }

                if (!"".equals(copiedInFolder)) {
                    studyTableEntries.remove(copiedInFolder);
                } else if (!studyTableEntries.contains("")) {
                    m_errors.add(new DBAndStudyTableReferencesDiff(m_selfID, m_study, 1, 0));
                } else {
                    studyTableEntries.remove("");
                }

            } else if ("autoretrieve".equals(referrer)) {
                m_errors.add(new UnhandledIntegrityError("Autoretrieve reference for study"));

            } else {
                DEBUG("   Folder reference");
                if (!studyTableEntries.contains(referrer)) {
                    m_errors.add(new UnknownReferenceError(m_study, "STUDYDB", referrer, null));
                } else {
                    hasCopiedRefs = true;
                    studyTableEntries.remove(referrer);
                }
            }
        }

        // A "database" referrer on a Deleted study, or none on a non-Deleted study, is reported as
        // a ProcessMode mismatch.
        boolean isDeleted = ("Deleted".equals(m_storestate.getAttribute("ProcessMode", "Process")));

        if (hasOriginalRef) {
            if (isDeleted) {
                m_errors.add(new ProcessModeStudyDBMismatch(m_study, isDeleted, hasOriginalRef, hasCopiedRefs));
            }
        } else {
            if (!isDeleted) {
                m_errors.add(new ProcessModeStudyDBMismatch(m_study, isDeleted, hasOriginalRef, hasCopiedRefs));
            }
        }

        // Rows left here had no referrer. The "" row is reported as 0 references against 1 row,
        // and any other folder row as a folder entry without a reference.
        for (Iterator it = studyTableEntries.iterator(); it.hasNext(); ) {
            String folder = (String)it.next();
            DEBUG("Study table entry without reference [" + folder + "]");
            if ("".equals(folder)) {
                m_errors.add(new DBAndStudyTableReferencesDiff(m_selfID, m_study, 0, 1));
            } else {
                m_errors.add(new FolderEntryWithoutReference(m_study, folder));
            }
        }

        DEBUG("checkStudyDatabase finished");
    }

    /**
     * Returns false only when neither the hashed nor the legacy directory exists. The legacy path
     * under DICOM_DATA must resolve to the same canonical path as the hashed one, so a symlink
     * passes. When doDeepCheck is true, the contents of whichever directory exists are checked,
     * with the hashed one preferred.
     */
    boolean checkStudyDirectory(boolean doDeepCheck)
        throws IOException, SQLException, IMException
    {
        DEBUG("checkStudyDirectory started");
        String hashedStudyDirName = IMEnv.getEnv("HASHED_DICOM_DATA") + "/" + m_hashedStudy;
        String studyDirName = IMEnv.getEnv("DICOM_DATA") + "/" + m_study;
        File hashedStudyDir = new File(hashedStudyDirName);
        File studyDir = new File(studyDirName);
        // An unhashed study name directly under the hashed root is reported on its own, whatever
        // the other checks find.
        File unhashedStudyDir = new File(IMEnv.getEnv("HASHED_DICOM_DATA") + "/" + m_study);
        if (unhashedStudyDir.exists()) {
            m_errors.add(new UnhandledIntegrityError("Normal study directory found in data/dicom.hashed for study " + m_study));
        }

        if (hashedStudyDir.exists()) {
            DEBUG("Hashed study directory exists");
            if (studyDir.exists()) {
                DEBUG("Legacy study directory exists");
                if (!hashedStudyDir.getCanonicalPath().equals(studyDir.getCanonicalPath())) {
                    DEBUG("ERROR added: Both hashed and legacy study directory exists and legacy directory is not a link to hashed directory");
                    m_errors.add(new UnhandledIntegrityError("Both hashed and legacy study directory exists and legacy directory is not a link to hashed directory"));
                }
            } else {
                DEBUG("ERROR added: Legacy study directory does not exist");
                // When the setting is "createlink", the missing legacy link is created with ln -s
                // instead of being reported; the command result is only logged.
                if ("createlink".equalsIgnoreCase(m_errors.getSetting("NoLinkInDataDicom"))) {
                    String[] args = {"ln", "-s", hashedStudyDirName, studyDirName};
                    DEBUG("Creating link result: " + Helper.runCommand(args));
                } else {
                    DEBUG("no \"NoLinkInDataDicom=createlink\" setting can be found in config, doing nothing");
                    m_errors.add(new UnhandledIntegrityError("Legacy link to hashed directory does not exist"));
                }
            }
            if (doDeepCheck == true) {
                checkStudyDirectory(hashedStudyDir);
            }
        } else {
            if (studyDir.exists()) {
                DEBUG("Legacy study directory exists");
                if (doDeepCheck == true) {
                    checkStudyDirectory(studyDir);
                }
            } else {
                DEBUG("Neither hashed nor legacy study directory exists");

                // The error is recorded only when its check() returns a buffer; false is returned
                // in either case, so callers stop.
                StudyDirEmptyError err = new StudyDirEmptyError(m_study, m_hashedStudy);
                StringBuffer errbuff = err.check();
                if (errbuff != null) {
                    m_errors.add(err);
                    DEBUG(errbuff.toString());
                } else {
                    DEBUG("Study " + m_study + " does not exist on this server");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the table only on first use. An IOException from load() propagates, unlike the STUDYDB
     * loader.
     */
    void checkAndLoadStudyDirRefs()
        throws IOException
    {
        DEBUG("Check if STUDYDIR references have already been loaded");
        if (m_studyDirRefs == null) {
            DEBUG("Load STUDYDIR references");
            ReferenceCounter rc = new ReferenceCounter("STUDYDIR", m_study);
            rc.load();
            m_studyDirRefs = rc.copyReferrers();
        }
    }

    /**
     * Returns false when the counter file under REFCOUNT_VAR/STUDYDB is absent or fails to load.
     * The map then stays null, so a later call tries again.
     */
    boolean checkAndLoadStudyDbRefs()
        throws IOException
    {
        DEBUG("Check if STUDYDB references have already been loaded");
        if (m_studyDbRefs == null) {
            if (!new File(IMEnv.getEnv("REFCOUNT_VAR") + "/STUDYDB/" + m_study).exists()) {
                return false;
            }
            DEBUG("Load STUDYDB references");
            try {
                ReferenceCounter rc = new ReferenceCounter("STUDYDB", m_study);
                rc.load();
                m_studyDbRefs = rc.copyReferrers();
            } catch (IOException ex) {
                DEBUG("No STUDYDB refcount file exists");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the contents of one existing study directory against its STUDYDIR referrers and the
     * expected neighbour devices. An empty referrer table is reported but does not stop the check.
     */
    void checkStudyDirectory(File studyDir)
        throws IOException, SQLException, IMException
    {
        DEBUG("Check study directory integrity");
        checkAndLoadStudyDirRefs();

        if (m_studyDirRefs.isEmpty()) {
            m_errors.add(new StudyDirReferenceEmpty(m_study, studyDir));
        }

        // list() returns null when the path is not a readable directory; listFiles() is used for
        // the hidden-entry test in Database mode.
        String[] files = studyDir.list();
        File[] islinks = studyDir.listFiles();

        // Check for Devices
        DotcomDevice selfDevice = IMEnv.getDotcomConfig().getSelfDevice();
        HashSet studyDevices = new HashSet();


        // Collects the devices that should have a child_ reference. Each staged device must be
        // configured and be a direct child or parent of this device; failures get NON_DOTCOM and
        // NON_NEIGHBOR errors.
        for (Iterator it = m_storestate.getStagedDevices().iterator(); it.hasNext(); ) {
            String devId = (String)it.next();
            if (IMEnv.getDotcomConfig().getDevice(devId) == null) {
                m_errors.add(new DeviceReferenceError(m_study, devId, DeviceReferenceError.NON_DOTCOM, false));
            } else if ((!selfDevice.isChild(devId)) && (!selfDevice.isParent(devId))) {
                m_errors.add(new DeviceReferenceError(m_study, devId, DeviceReferenceError.NON_NEIGHBOR, false));
            } else {
                studyDevices.add(devId);
            }
        }
        // The owner device follows the same rules and must also not be database-only (TO_DB_ONLY).
        String ownerDevice = m_storestate.getAttribute("OwnerDevice", "NULL");
        if (!"NULL".equals(ownerDevice)) {
            DotcomDevice device = IMEnv.getDotcomConfig().getDevice(ownerDevice);
            if (device == null) {
                m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.NON_DOTCOM, true));
            } else if ((!selfDevice.isChild(ownerDevice)) && (!selfDevice.isParent(ownerDevice))) {
                m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.NON_NEIGHBOR, true));
            } else if (device.isDbOnly()) {
                m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.TO_DB_ONLY, true));
            } else {
                studyDevices.add(ownerDevice);
            }
        }

        // The next device towards the study top is not expected to hold a child_ reference; one
        // found for it is a TO_STUDY_TOP error below.
        String nextToStudyTop = m_storestate.getNextToStudyTop(selfDevice);
        if (nextToStudyTop != null) {
            studyDevices.remove(nextToStudyTop);
        }

        // In Database mode the directory must hold only hidden entries, and the referrers must
        // match object FNAME, study FOLDER and report PBRIUID rows one to one. The referrers are
        // keyed with the prefixes FNAME_, FOLDER_ and PBRIUID_.
        if (m_storestate.getAttribute("ProcessMode", "Process").equalsIgnoreCase("Database")) {
            if (files == null) {
                DEBUG("ERROR added: studyDir is not a Directory or an IO Error occured");
                m_errors.add(new UnhandledIntegrityError(studyDir.getPath() + " is not a directory"));
                return;
            }
            // It stays true only if every entry is hidden, so an empty directory passes and any
            // visible entry makes it false.
            boolean fileFound = true;
            for (int i = 0; i < islinks.length; i++) {
                if (islinks[i].isHidden() == false) {
                    fileFound = false;
                    break;
                }
            }
            if (fileFound == false)
            {
                DEBUG("ERROR added: studyDir is not empty");
                m_errors.add(new UnhandledIntegrityError(studyDir.getPath() + " is not empty for 'Database'"));
            }

            // The TreeSet keeps the referrer names sorted, so leftovers are reported in order.
            // Example: referrers {FNAME_a, FOLDER_} with rows FNAME "a" and FOLDER "" are both
            // removed, leaving no error.
            TreeSet refs = new TreeSet();
            Enumeration studyDirRefsKeys = m_studyDirRefs.keys();
            while (studyDirRefsKeys.hasMoreElements()) {
                refs.add(studyDirRefsKeys.nextElement().toString());
            }

            PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME FROM " + IMEnv.getEnv("OBJECTTBL") +
                    " WHERE STYIUID=?");
            // These start as null, so the finally block closes only the statements that were
            // prepared.
            PreparedStatement ps2 = null;
            PreparedStatement ps3 = null;
            try {
                ps.setString(1, m_study);
                ResultSet rs = ps.executeQuery();
                ps2 = IMEnv.getDB().prepareStatement("SELECT FOLDER FROM " + IMEnv.getEnv("STUDYTBL") +
                        " WHERE STYIUID=?");
                ps2.setString(1, m_study);
                ResultSet rs2 = ps2.executeQuery();
                ps3 = IMEnv.getDB().prepareStatement("SELECT PBRIUID FROM " + IMEnv.getEnv("REPORTTBL") +
                        " WHERE STYIUID=?");
                ps3.setString(1, m_study);
                ResultSet rs3 = ps3.executeQuery();

                while (rs.next()) {
                    if (refs.remove("FNAME_" + rs.getString("FNAME")) == false) {
                        DEBUG("ERROR added, FNAME: " + rs.getString("FNAME") + " exists in sql tables, but has no entry in the studyDirRefs");
                        m_errors.add(new UnhandledIntegrityError("FNAME: " + rs.getString("FNAME") + " exists in sql tables, but has no entry in the studyDirRefs"));
                    }
                }
                while (rs2.next()) {
                    if (refs.remove("FOLDER_" + rs2.getString("FOLDER")) == false) {
                        DEBUG("ERROR added, FOLDER: " + rs2.getString("FOLDER") + " exists in sql tables, but has no entry in the studyDirRefs");
                        m_errors.add(new UnhandledIntegrityError("FOLDER: " + rs2.getString("FOLDER") + " exists in sql tables, but has no entry in the studyDirRefs"));
                    }
                    DEBUG("No errors for " + rs2.getString("FOLDER"));
                }
                while (rs3.next()) {
                    if (refs.remove("PBRIUID_" + rs3.getString("PBRIUID")) == false) {
                        DEBUG("ERROR added, PBRIUID: " + rs3.getString("PBRIUID") + " exists in sql tables, but has no entry in the studyDirRefs");
                        m_errors.add(new UnhandledIntegrityError("PBRIUID: " + rs3.getString("PBRIUID") + " exists in sql tables, but has no entry in the studyDirRefs"));
                    }
                }
            } finally {
                ps.close();
                if (ps2 != null) ps2.close();
                if (ps3 != null) ps3.close();
            }

            // Whatever remains matched no row in any of the three tables.
            while (!refs.isEmpty()) {
                DEBUG("ERROR added, Found reference: " + refs.first() + " has no entry in sql tables");
                m_errors.add(new UnhandledIntegrityError("Found reference: " + refs.first() + " has no entry in sql tables"));
                refs.remove(refs.first());
            }
        } else
        {
            if (files == null) {
                DEBUG("ERROR added: studyDir is not a Directory or an IO Error occured");
                m_errors.add(new UnhandledIntegrityError(studyDir.getPath() + " is not a directory"));
                return;
            }

            // In Process mode each visible entry is an object that needs a STUDYDIR referrer and
            // is checked by ObjectIntegrity. It is then removed from the map, so the next loop
            // sees only the non-file referrers.
            for (int i = 0; i < files.length; i++) {
                if (!files[i].startsWith(".")) {
                    String objectId = files[i];
                    DEBUG("Check object: " + objectId);

                    if (!m_studyDirRefs.containsKey(files[i])) {
                        DEBUG("ERROR added: There is no reference counter entry for " + objectId);
                        m_errors.add(new NoStudyDirRefCountEntry(m_study, objectId, m_storestate.getAttribute("ProcessMode", "Process")));
                    }

                    ObjectIntegrity objectIntegrity = new ObjectIntegrity(m_study, objectId, m_errors, m_debugOutput);
                    objectIntegrity.check();

                    m_studyDirRefs.remove(objectId);
                }
            }

            DEBUG("Check non file or unhandled references");
            Enumeration studyDirRefsKeys = m_studyDirRefs.keys();
            while (studyDirRefsKeys.hasMoreElements()) {
                String referrer = (String)studyDirRefsKeys.nextElement();
                int numRefs = ((Integer)m_studyDirRefs.get(referrer)).intValue();

                DEBUG("REFERRER: " + referrer + " (" + numRefs + ")");

                // Referrers tied to pending work (archive_get, archive_*_get, qr_*_get and
                // storescp_reg) are each reported as needing a task.
                if ("archive_get".equals(referrer) || (referrer.startsWith("archive_") && referrer.endsWith("_get"))) {
                    DEBUG("ERROR added: archive_get referenece requires task(s)");
                    m_errors.add(new ArchiveGetReferenceError(m_selfID, m_study, referrer));
                } else if (referrer.startsWith("qr_") && referrer.endsWith("_get")) {
                    DEBUG("ERROR added: " + referrer + " reference requires task");
                    m_errors.add(new QrGetReferenceError(m_selfID, m_study, referrer));
                } else if ("storescp_reg".equals(referrer)) {
                    DEBUG("ERROR added: storescp_reg reference requires task");
                    m_errors.add(new StorescpRegReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, null, numRefs));
                } else if (referrer.startsWith("child_")) {
                    String devId = referrer.substring("child_".length());
                    DotcomDevice device = IMEnv.getDotcomConfig().getDevice(devId);

                    if (device == null) {
                        m_errors.add(new ChildReferenceError(m_study, referrer, ChildReferenceError.NON_DOTCOM));
                    } else if ((!selfDevice.isChild(devId)) && (!selfDevice.isParent(devId))) {
                        m_errors.add(new ChildReferenceError(m_study, referrer, ChildReferenceError.NON_NEIGHBOR));
                    } else if (device.isDbOnly()) {
                        m_errors.add(new ChildReferenceError(m_study, referrer, ChildReferenceError.TO_DB_ONLY));
                        studyDevices.remove(devId);
                    } else if (devId.equals(nextToStudyTop)) {
                        m_errors.add(new ChildReferenceError(m_study, referrer, ChildReferenceError.TO_STUDY_TOP));
                    } else if (studyDevices.contains(devId)) {
                        studyDevices.remove(devId);
                    } else {
                        m_errors.add(new ChildReferenceError(m_study, referrer, ChildReferenceError.NO_RELATION));
                    }
                } else {
                    DEBUG("ERROR added: unhandled STUDYDIR reference");
                    m_errors.add(new UnhandledIntegrityError("Unhandled STUDYDIR reference " + referrer + " [" + numRefs + "] on " + m_study));
                }
            }
        }

        // Expected devices still left have no child_ reference (MISSING_REFERENCE_ERROR).
        // getDevice cannot return null here, because only configured devices were added. In
        // 'Database' mode no child_ referrers are matched, so every non-database-only expected
        // device is reported.
        if (studyDevices.isEmpty() == false) {
            for (Iterator it = studyDevices.iterator(); it.hasNext(); ) {
                String devId = (String)it.next();
                if (IMEnv.getDotcomConfig().getDevice(devId).isDbOnly()) {
                    continue;
                }
                m_errors.add(new ChildReferenceError(m_study, "child_" + devId, ChildReferenceError.MISSING_REFERENCE_ERROR));
            }
        }

        DEBUG("Check study directory integrity finished");
    }

    /**
     * Checks each neighbour (all children plus the parent, if any) except the peer, against the
     * status this device expects it to have. OwnerDevice is tested first, so a device that is both
     * owner and staged is expected as OWNER; every other neighbour is expected as NONE.
     */
    void checkStudyOnDotcomDevices()
        throws IOException, SQLException, IMException
    {
        HashSet stagedDevices = m_storestate.getStagedDevices();
        String ownerDevice = m_storestate.getAttribute("OwnerDevice", "NULL");

        DEBUG("Staged Devices in checkStudyOnDotcomDevices(): " + stagedDevices.size());

        DotcomDevice selfDevice = IMEnv.getDotcomConfig().getSelfDevice();
        m_storestate.getNextToArchiveDevice(selfDevice);
        Vector children = new Vector(Arrays.asList(selfDevice.getChildren()));
        if (selfDevice.getParent() != null) {
            children.add(selfDevice.getParent());
        }
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            String otherDevice = (String)it.next();

            if (otherDevice.equals(m_peer)) {
                continue;
            }

            DEBUG("Staged Devices: " + stagedDevices.size());
            // This loop only logs the staged-device comparison; it decides nothing.
            for (Iterator staged_it = stagedDevices.iterator(); staged_it.hasNext(); ) {
                String stageDevice = (String)staged_it.next();
                DEBUG("   " + stageDevice + " <-> " + otherDevice + " :: " + stageDevice.equals(otherDevice));
            }

            int otherDeviceStatus = OWNER_STATUS_NONE;
            if (otherDevice.equals(ownerDevice)) {
                DEBUG("Device " + otherDevice + " is the OwnerDevice");
                otherDeviceStatus = OWNER_STATUS_OWNER;
            } else if (stagedDevices.contains(otherDevice)) {
                DEBUG("Device " + otherDevice + " is a StagedDevice");
                otherDeviceStatus = OWNER_STATUS_STAGED;
            }

            // An IMException from a neighbour stops the loop, so the remaining neighbours are not
            // checked.
            if ("partial".equals(m_mode)) {
                DEBUG("Check ownership on " + otherDevice + " for " + ownerStatus2String(otherDeviceStatus));
                checkOwnershipOnDevice(otherDevice, otherDeviceStatus);
            } else {
                DEBUG("Check study and study ownership on " + otherDevice + " for " + ownerStatus2String(otherDeviceStatus));
                checkStudyOnDevice(otherDevice, otherDeviceStatus);
            }
        }
    }

    /**
     * Example: a reply containing "#STUDY_OWNER: STAGED\n" gives the text after the 14-character
     * marker, up to the newline, and maps it to 2. A missing marker or an unrecognised value
     * throws; a valid status that differs from expectedStatus adds an OwnershipConsistencyError.
     */
    void checkOwnershipOnDevice(String device, int expectedStatus)
        throws IOException, SQLException, IMException
    {
        if (!"partial".equals(m_mode)) {
            throw new IMException("checkOwnershipOnDevice() has been called in non partial mode");
        }

        String r = getHttpPage(device, "/checkintegrity/getOwnerStatus.jsp", "cStudy=" + m_study);

        int start = r.indexOf("#STUDY_OWNER: ");
        if (start == -1) {
            throw new IMException("Error getting study ownership information from " + device);
        }
        int end = r.indexOf("\n", start);
        int realStatus = OWNER_STATUS_UNKNOWN;
        if (end == -1) {
            realStatus = string2OwnerStatus(r.substring(start + 14));
        } else {
            realStatus = string2OwnerStatus(r.substring(start + 14, end));
        }
        if (realStatus == OWNER_STATUS_UNKNOWN) {
            throw new IMException("Invalid study ownership information received from " + device);
        }

        if (realStatus == expectedStatus) {
            DEBUG("Study ownership consistency between current device and " + device + " is OK");
        } else {
            m_errors.add(new OwnershipConsistencyError(m_study, device, realStatus, expectedStatus));
        }
    }

    /**
     * Asks the neighbour to run its own full check with the expected status. The reply is only
     * written to the debug output; no errors are taken from it.
     */
    void checkStudyOnDevice(String device, int expectedStatus)
        throws IOException, SQLException, IMException
    {
        if (!"full".equals(m_mode)) {
            throw new IMException("checkStudyOnDevice() has been called in non full mode");
        }

        String r = getHttpPage(device, "/checkintegrity/checkStudy.jsp", "cStudy=" + m_study + "&cOwner=" + ownerStatus2String(expectedStatus) + "&cMode=full");
        DEBUG("BEGIN RESULT of checking study on " + device);
        DEBUG("===================================");
        DEBUG(r);
        DEBUG("===================================");
        DEBUG("END RESULT of checking study on " + device);
    }

    /**
     * Exactly one of StudyOwner="yes" or OwnerDevice must be set in the storestate, and a Database
     * study may never have StudyOwner="yes". Outside Database mode, the locally calculated status
     * is compared with the peer-supplied one when both the peer and that status are known.
     */
    void checkOwnership()
        throws IOException, SQLException
    {
        if ("yes".equals(m_storestate.getAttribute("StudyOwner"))) {
            if (!"NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL"))) {
                m_errors.add(new UnhandledIntegrityError("Ownership inconsistency in storestate.rec: both StudyOwner and OwnerDevice attributes are set"));
            }
        } else {
            if ("NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL"))) {
                m_errors.add(new UnhandledIntegrityError("Ownership inconsistency in storestate.rec: None of the StudyOwner and OwnerDevice attributes is set"));
            }
        }

        if (m_storestate.getAttribute("ProcessMode", "Process").equalsIgnoreCase("Database")) {
            if ("yes".equals(m_storestate.getAttribute("StudyOwner"))) {
                m_errors.add(new UnhandledIntegrityError("When Processmode is 'Database', the StudyOwner attribute cannot be 'yes', for study " + m_study));
            }
        } else {
            if (m_peer == null) {
                return;
            }
            if (m_ownerStatus == OWNER_STATUS_UNKNOWN) {
                return;
            }

            int statusOnThisDevice = calcOwnershipStatus();

            if (statusOnThisDevice != m_ownerStatus) {
                m_errors.add(new UnhandledIntegrityError("Ownership Mismatch: " + ownerStatus2String(m_ownerStatus) + " <==> " + ownerStatus2String(statusOnThisDevice)));
            }
        }
    }

    /**
     * Inverse of ownerStatus2String; null or any other text gives UNKNOWN.
     */
    public static int string2OwnerStatus(String status)
    {
        if ("OWNER".equals(status)) {
            return OWNER_STATUS_OWNER;
        }
        if ("STAGED".equals(status)) {
            return OWNER_STATUS_STAGED;
        }
        if ("NONE".equals(status)) {
            return OWNER_STATUS_NONE;
        }
        return OWNER_STATUS_UNKNOWN;
    }

    /**
     * Produces the text used in the cOwner query parameter and in debug output; any unlisted code
     * gives "UNKNOWN".
     */
    public static String ownerStatus2String(int status)
    {
        if (status == OWNER_STATUS_OWNER) {
            return "OWNER";
        }
        if (status == OWNER_STATUS_STAGED) {
            return "STAGED";
        }
        if (status == OWNER_STATUS_NONE) {
            return "NONE";
        }
        return "UNKNOWN";
    }

    /**
     * Looks up HOST and PROTOCOL for the device in the target table. Protocol "S" selects https on
     * 443, and anything else, including null, selects http on 80; for example, a row with PROTOCOL
     * "S" and HOST h fetches https from h on 443. A missing row or a null reply throws
     * IMException.
     */
    static String getHttpPage(String device, String file, String query)
        throws SQLException, IOException, IMException
    {
        String host = "";
        String protocol = "";
        int port = 0;

        PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from " +
                IMEnv.getEnv("TARGETTBL") + " where ID=?");
        try {
            ps.setString(1, device);
            ResultSet rs = ps.executeQuery();

            if (!rs.next()) {
                throw new IMException("No Target table entry for device: " + device);
            }

            if ("S".equals(rs.getString("PROTOCOL"))) {
                protocol = "https";
                port = 443;
            } else {
                protocol = "http";
                port = 80;
            }
            host = rs.getString("HOST");
            rs.close();
        } finally {
            ps.close();
        }

        String out = Dotcom.getURL(protocol, host, port, file, query, new Properties(), null);
        if (out == null) {
            throw new IMException("HTTP page could not be retrieved from " + device);
        }
        return out;
    }
}
