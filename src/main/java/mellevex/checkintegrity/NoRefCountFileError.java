package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
 * A study (STUDYDB) or an object file (OBJECTFILE) has no reference counter file.
 */
public class NoRefCountFileError extends IntegrityError {

    String m_type;
    String m_study;
    String m_object;  // null for the study's own counters

    public NoRefCountFileError(String type, String study, String object) {
        super(NO_REFCOUNT_FILE_ERROR, RECOVER);
        m_type = type;
        m_study = study;
        m_object = object;
    }

    public void print(Writer w) throws IOException {
        w.write("No " + m_type + " reference counter file for " + m_study + (m_object == null ? "" : "/" + m_object) + "\n");
    }

    /**
     * The setting is looked up per type, e.g. "NoRefCountFile.OBJECTFILE". createDatabaseReference
     * creates the counter with its 'database' referrer; ignore does nothing; any other value
     * returns false.
     */
    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }
        String configKey = "NoRefCountFile." + m_type;
        String action = configErrors.getSetting(configKey);
        DEBUG(debugWriter, "Config setting for " + configKey + " is: " + action);
        if ("createDatabaseReference".equalsIgnoreCase(action)) {
            return ReferenceCounter.createReference(m_type, m_object == null ? m_study : m_study + "/" + m_object, "database");
        }
        if ("ignore".equalsIgnoreCase(action)) {
            return true;
        }
        DEBUG(debugWriter, "No valid config setting found for " + configKey + ", valid settings are: 'createDatabaseReference'/'ignore'");
        return false;
    }

    /**
     * Equal priorities are ordered by type, study, then object; a null object sorts first.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        NoRefCountFileError e = (NoRefCountFileError) other;
        if (!m_type.equals(e.m_type)) return m_type.compareTo(e.m_type);
        if (!m_study.equals(e.m_study)) return m_study.compareTo(e.m_study);
        if (m_object == null || e.m_object == null) return (m_object == null ? 0 : 1) - (e.m_object == null ? 0 : 1);
        return m_object.compareTo(e.m_object);
    }
}
