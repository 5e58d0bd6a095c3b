/*
 * Reports a study whose study database state does not fit the process mode, described by three
 * flags: deleted, has a study table ('database') reference, and has folder references. recover
 * never changes data; it only lets configuration ignore one combination and leaves every other
 * case unresolved. Priority 540 places it after the folder and study table errors and before
 * unknown referrer errors.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;

public class ProcessModeStudyDBMismatch extends IntegrityError {
    String m_study;
    boolean m_isDeleted;
    boolean m_hasDatabaseReference;
    /**
     * Used by recover and compareTo but not by print.
     */
    boolean m_hasFolderReferences;

    public ProcessModeStudyDBMismatch(String study, boolean isDeleted, boolean hasDatabaseReference, boolean hasFolderReferences) {
        super(PROCESSMODE_STUDYDB_MISMATCH , RECOVER);
        m_study = study;
        m_isDeleted = isDeleted;
        m_hasDatabaseReference = hasDatabaseReference;
        m_hasFolderReferences = hasFolderReferences;
    }

    /**
     * The folder flag is not printed, so two errors that differ only in it print the same line.
     */
    public void print(Writer w) throws IOException {
        String deleted = (m_isDeleted) ? "Deleted study" : "Not Deleted study";
        String ref = (m_hasDatabaseReference) ? " has database reference (study table entry)" : " has no database reference (study table entry)";
        w.write("Process Mode - Study DB Mismatch: " + deleted + ref + "\n");
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException, IMException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }

        DEBUG(debugWriter, "ProcessModeStudyDBMismatch::recover() isDeleted: " + m_isDeleted + "; hasDatabaseReferences: "+m_hasDatabaseReference+"; hasFolderReferences: "+  m_hasFolderReferences);
        // Example: folder references true, database reference false and deleted false is the only
        // combination that reads the setting, and only 'ignore' then returns true.
        if (m_hasFolderReferences &&
            !m_hasDatabaseReference &&
            !m_isDeleted) {
            DEBUG(debugWriter, "ProcessModeStudyDBMismatch::recover() get setting for StudyDb.NoDatabaseReference.NotDeleted.LinkedToFolder");
            final String configKey = "StudyDb.NoDatabaseReference.NotDeleted.LinkedToFolder";
            String setting = configErrors.getSetting(configKey);
            DEBUG(debugWriter, "ProcessModeStudyDBMismatch::recover() setting for "+configKey+" is " + setting);
            if ("ignore".equalsIgnoreCase(setting)) {
                DEBUG(debugWriter, "Config setting is ignore, ignoring error");
                return true;
            }
        }
        return false;
    }

    /**
     * Ties on priority sort by study, then by each flag in turn, with false before true.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        ProcessModeStudyDBMismatch pm = (ProcessModeStudyDBMismatch) other;
        if (!m_study.equals(pm.m_study)) {
            return m_study.compareTo(pm.m_study);
        }

        if (m_isDeleted != pm.m_isDeleted) {
            return m_isDeleted ? 1 : -1;
        }

        if (m_hasDatabaseReference != pm.m_hasDatabaseReference) {
            return m_hasDatabaseReference ? 1 : -1;
        }

        if (m_hasFolderReferences != pm.m_hasFolderReferences) {
            return m_hasFolderReferences ? 1 : -1;
        }

        return 0;
    }
}
