/*
 * Reports an object file whose reference counter holds more than one 'database' referrer, and in
 * recovery mode either ignores it or asks ReferenceCounter to remove all but one of them. The
 * removal can be made to wait until the object is confirmed in the archive. Instances carry the
 * count found by the object check and sort at priority 150 among other integrity errors. The
 * inherited handle passes every mode except STOP and IGNORE on to recover.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class MultipleDatabaseReferences extends IntegrityError {
    String m_study;
    String m_object;
    /**
     * Total 'database' referrers counted on the object; ObjectIntegrity creates this error only
     * when the count is above one.
     */
    int m_multiplicity;

    public MultipleDatabaseReferences(String study, String object, int multiplicity) {
        super(MULTIPLE_DATABASE_REFERENCES, RECOVER);
        m_study = study;
        m_object = object;
        m_multiplicity = multiplicity;
    }

    public void print(Writer w) throws IOException {
        w.write("Multiple ["+m_multiplicity+"] 'database' reference found on object " + m_object+"\n");
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException, IMException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }

        String configKey = "ObjectFile.MultipleReference.database";
        // A setting that matches none of the three actions, compared ignoring case, ends in the
        // final false.
        String action = configErrors.getSetting(configKey);

        if ("ignore".equalsIgnoreCase(action)) {
            DEBUG(debugWriter, "Config setting is ignore, ignoring error");
            return true;
        }

        if ("removeExtraReferencesIfArchived".equalsIgnoreCase(action)) {
            CheckInArchive cia = new CheckInArchive(IMEnv.getDotcomConfig().getSelfId(), m_study,
                                                    m_object, m_study + "/" + m_object, "OBJECTFILE");
            boolean checkInArchiveResult = cia.checkArchive(debugWriter);
            if (checkInArchiveResult == false) {
                DEBUG(debugWriter, "Checking object in the archive failed");
                return false;
            }
            // Reassigning action lets a successful archive check fall through to the plain removal
            // branch below.
            action = "removeExtraReferences";
        }


        if ("removeExtraReferences".equalsIgnoreCase(action)) {
            // Example: multiplicity 3 queues two 'database' entries for one REMOVE batch, leaving
            // a single reference.
            Vector refType = new Vector(m_multiplicity-1);
            for (int idx=1; idx < m_multiplicity; idx++) {
                refType.add("database");
            }
            return ReferenceCounter.batch("OBJECTFILE", m_study + "/" + m_object, null, null, refType, ReferenceCounter.REMOVE);
        } else {
            return false;
        }

    }

    /**
     * Orders first by priority, then by study, object and count, so two errors of this type
     * compare as zero only when all of these match.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        MultipleDatabaseReferences mdbr = (MultipleDatabaseReferences) other;
        if (!m_study.equals(mdbr.m_study)) {
            return m_study.compareTo(mdbr.m_study);
        }
        if (!m_object.equals(mdbr.m_object)) {
            return m_object.compareTo(mdbr.m_object);
        }
        return m_multiplicity-mdbr.m_multiplicity;
    }
}
