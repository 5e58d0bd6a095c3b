package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
 * An object table entry whose object file has fewer references of the given referrer (normally
 * 'database') than there are table entries.
 */
public class OTEntryWithoutDBRefError extends IntegrityError {

    String m_type;
    String m_device;
    String m_study;
    String m_object;
    String m_referrer;
    int m_tableEntries;
    int m_references;

    public OTEntryWithoutDBRefError(String type, String device, String study, String object, String referrer, int tableEntries, int references) {
        super(OBJECT_TABLE_ENTRY_WITHOUT_DATABASE_REFERENCE_ERROR, RECOVER);
        m_type = type;
        m_device = device;
        m_study = study;
        m_object = object;
        m_referrer = referrer;
        m_tableEntries = tableEntries;
        m_references = references;
    }

    public void print(Writer w) throws IOException {
        w.write(m_device + ": Object table entries (" + m_tableEntries + ") without '" + m_referrer + "' reference (" + m_references
                + ") on " + m_type + " " + m_study + "/" + m_object + "\n");
    }

    /**
     * The setting is looked up per type and referrer, e.g. "OTEntryWithoutDBRef.OBJECTFILE.database".
     * createReference creates the missing referrer; ignore does nothing; any other value returns
     * false.
     */
    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }
        String configKey = "OTEntryWithoutDBRef." + m_type + "." + m_referrer;
        String action = configErrors.getSetting(configKey);
        DEBUG(debugWriter, "Config setting for " + configKey + " is: " + action);
        if ("createReference".equalsIgnoreCase(action)) {
            return ReferenceCounter.createReference(m_type, m_study + "/" + m_object, m_referrer);
        }
        if ("ignore".equalsIgnoreCase(action)) {
            return true;
        }
        DEBUG(debugWriter, "No valid config setting found for " + configKey + ", valid settings are: 'createReference'/'ignore'");
        return false;
    }

    /**
     * Equal priorities are ordered by device, type, study, object, then referrer.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        OTEntryWithoutDBRefError e = (OTEntryWithoutDBRefError) other;
        if (!m_device.equals(e.m_device)) return m_device.compareTo(e.m_device);
        if (!m_type.equals(e.m_type)) return m_type.compareTo(e.m_type);
        if (!m_study.equals(e.m_study)) return m_study.compareTo(e.m_study);
        if (!m_object.equals(e.m_object)) return m_object.compareTo(e.m_object);
        return m_referrer.compareTo(e.m_referrer);
    }
}
