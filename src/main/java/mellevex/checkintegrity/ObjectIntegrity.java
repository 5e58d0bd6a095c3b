/*
 * Checks one object file of a study against its reference-count record and the object table, and
 * adds an IntegrityError to the ErrorList for every inconsistency it finds. check loads the
 * referrer counts once and compares the 'database' count with the object table rows. It then walks
 * every other referrer name and turns each known kind into its matching error. The caller reads
 * the results from the ErrorList it passed in; when it passed null, a private list is created and
 * the findings stay inside this instance.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.DirHash;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectIntegrity {
    String m_study;
    String m_object;
    /**
     * Maps each referrer name to an Integer count and stays null until checkAndLoadRefs succeeds;
     * checkDatabaseRefs and the loop in check both need it loaded.
     */
    Hashtable m_referrers;
    ErrorList m_errors;
    Writer m_debugOutput;


    public ObjectIntegrity(String study, String object, ErrorList errors, Writer debugOutput) {
        m_study = study;
        m_object = object;
        m_referrers = null;
        m_errors = errors;
        if (m_errors == null) m_errors = new ErrorList();
        m_debugOutput = debugOutput;
    }

    void DEBUG(String str) throws IOException {
        if (m_debugOutput != null) {
            m_debugOutput.write(str);
            m_debugOutput.write("\n");
            m_debugOutput.flush();
        }
    }

    /**
     * Returns true at once if counts are already loaded. Otherwise it needs a counter file at
     * either the hashed path (hashed study joined directly to the object name) or the plain
     * study/object path. It returns false if neither exists or if loading throws IOException, and
     * in both cases m_referrers stays null.
     */
    boolean checkAndLoadRefs() throws IOException {
        DEBUG("Check if OBJECTFILE references have already been loaded");
        if (m_referrers == null) {
            String hashedRcFileString = IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + DirHash.getHashed(m_study) + m_object;
            String rcFileString = IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + m_study + "/" + m_object;
            File rcFile = new File(rcFileString);
            File hashedRcFile = new File(hashedRcFileString);

            ReferenceCounter rc = null;
            DEBUG("Referencecounter should be in: " + hashedRcFileString);
            DEBUG("...or in: " + rcFileString);

            if (!hashedRcFile.exists() && !rcFile.exists()) {
                return false; // no tracked references
            }

            DEBUG("Load OBJECTFILE references");
            try {
                // The counter is opened by type and study/object key rather than by the paths
                // probed above, which only decide whether loading is attempted.
                rc = new ReferenceCounter("OBJECTFILE", m_study + "/" + m_object);
                rc.load();
                m_referrers = rc.copyReferrers();
            } catch (IOException e) {
                DEBUG("no OBJECTFILE refCountFile found!");
                return false;
            }
        }
        return true;
    }


    /**
     * Needs m_referrers loaded; compares the 'database' referrer count with the number of object
     * table rows that share this study and file name.
     */
    void checkDatabaseRefs() throws SQLException, IOException {
        // database references
        Integer dbObj = null;
        int databaseRefs = 0;
        int objectTableEntries = 0;

        DEBUG("Check 'database' references");
        if ((dbObj = (Integer) m_referrers.get("database")) != null) {
            databaseRefs = dbObj.intValue();
        }
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) as N from "+
                                                              IMEnv.getEnv("OBJECTTBL")+
                                                              " where STYIUID=? AND FNAME=?");
        try {
            ps.setString(1, m_study);
            ps.setString(2, m_object);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                objectTableEntries = rs.getInt("N");
            }
            rs.close();
        } finally {
            ps.close();
        }

        DEBUG("Number of 'database' references: " + databaseRefs + "; Number of database entries: " + objectTableEntries);
        // More than one reference is reported once, then clamped to one so the row comparison
        // below sees a single logical reference. Example: 3 references and 1 row give only the
        // multiple-reference error, while 2 references and 0 rows add an unregistered-object error
        // as well.
        if (databaseRefs > 1) {
            m_errors.add(new MultipleDatabaseReferences(m_study, m_object, databaseRefs));
            databaseRefs = 1;
        }

        if (databaseRefs == objectTableEntries) return;

        // Example: 0 references and 2 rows record an error carrying both counts, 2 entries and 0
        // references.
        if (databaseRefs < objectTableEntries) {
            // object table entry with missing database ref
            DEBUG("ERROR added: Object table entry/entries without 'database' reference");
            m_errors.add(new OTEntryWithoutDBRefError("OBJECTFILE",
                                                      IMEnv.getDotcomConfig().getSelfId(),
                                                      m_study,
                                                      m_object,
                                                      "database",
                                                      objectTableEntries,
                                                      databaseRefs));
        } else {
            // object without object table entry
            DEBUG("ERROR added: 'database' reference(s) without object table entry");
            m_errors.add(new UnRegisteredObjectError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, "database"));
        }



    }

    public void check() throws IOException, SQLException {
        DEBUG("Check object " +m_study+ "/" + m_object +" started.");
        // Without a loaded counter nothing else can be checked, so only the missing-file error is
        // recorded.
        if (!checkAndLoadRefs()) {
            m_errors.add(new NoRefCountFileError("OBJECTFILE", m_study, m_object));
            return;
        }
        checkDatabaseRefs();

        DEBUG("Check references");

        // Hashtable enumeration order is unspecified, so errors from this loop are added in no
        // fixed order.
        Enumeration enu = m_referrers.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            int refs = ((Integer) m_referrers.get(key)).intValue();

            DEBUG("REFERRER: " + key +" (" + refs + ')');
            // 'database' was already handled by checkDatabaseRefs. The other names must match
            // exactly, except the fwd_, forward_ and commit prefixes and autofwd, whose match
            // ignores case. Each match adds one error whatever its count.
            if ("database".equals(key)) {
                continue;
            } else if ("archive".equals(key)) {
                DEBUG("ERROR added: archive reference error");
                m_errors.add(new ArchiveReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if ("storescp_reg".equals(key)) {
                DEBUG("ERROR added: storescp_reg reference requires task");
                m_errors.add(new StorescpRegReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object,refs));
                continue;
            } else if ("dcreg".equals(key)) {
                DEBUG("ERROR added: dcreg reference requires task");
                m_errors.add(new DcRegReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if (key.startsWith("fwd_")) {
                DEBUG("ERROR added: fwd reference requires task");
                m_errors.add(new FwdReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if (key.startsWith("forward_")) {
                DEBUG("ERROR added: forward reference requires task");
                m_errors.add(new ForwardReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if (key.startsWith("commit_dev_")) {
                DEBUG("ERROR added, commit_dev reference requires task");
                m_errors.add(new CommitReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if (key.startsWith("commit_") && !key.startsWith("commit_dev_")) {
                DEBUG("ERROR added: commit reference requires task");
                m_errors.add(new CommitReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else if ("autofwd".equalsIgnoreCase(key)) {
                DEBUG("ERROR added: autofwd reference requires task");
                m_errors.add(new AutoFwdReferenceError(IMEnv.getDotcomConfig().getSelfId(), m_study, m_object, key));
                continue;
            } else {
                // Any other name is accepted silently when the local self.rec has ProcessMode
                // Database; this property is read again for each unknown name.
                if ("Database".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF")+"/self.rec", "ProcessMode"))) { // This is a consolidation worklist server
                    DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
                    continue;
                }
                DEBUG("ERROR added: unhandled reference");
                m_errors.add(new UnknownReferenceError(m_study, "OBJECTFILE", key, m_object));
            }
        }
        DEBUG("Check object " +m_study+ "/" + m_object +" finished.");
        return;
    }
}
