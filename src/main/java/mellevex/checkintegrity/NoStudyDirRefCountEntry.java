package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
 * A file in the study directory has no referrer of its name in the study's STUDYDIR counter.
 */
public class NoStudyDirRefCountEntry extends IntegrityError {

    String m_study;
    String m_object;
    String m_processMode;

    public NoStudyDirRefCountEntry(String study, String object, String processMode) {
        super(NO_STUDYDIR_REFCOUNT_ENTRY, RECOVER);
        m_study = study;
        m_object = object;
        m_processMode = processMode;
    }

    public void print(Writer w) throws IOException {
        w.write("No STUDYDIR reference counter entry for object " + m_object + " of " + m_study + " (ProcessMode: " + m_processMode + ")\n");
    }

    /**
     * The setting is looked up per process mode, e.g. "NoStudyDirRefCountEntry.Process".
     * createReference adds the object's referrer to STUDYDIR; ignore does nothing; any other value
     * returns false.
     */
    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }
        String configKey = "NoStudyDirRefCountEntry." + m_processMode;
        String action = configErrors.getSetting(configKey);
        DEBUG(debugWriter, "Config setting for " + configKey + " is: " + action);
        if ("createReference".equalsIgnoreCase(action)) {
            return ReferenceCounter.createReference("STUDYDIR", m_study, m_object);
        }
        if ("ignore".equalsIgnoreCase(action)) {
            return true;
        }
        DEBUG(debugWriter, "No valid config setting found for " + configKey + ", valid settings are: 'createReference'/'ignore'");
        return false;
    }

    /**
     * Equal priorities are ordered by study, then object.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        NoStudyDirRefCountEntry e = (NoStudyDirRefCountEntry) other;
        if (!m_study.equals(e.m_study)) return m_study.compareTo(e.m_study);
        return m_object.compareTo(e.m_object);
    }
}
