package mellevex.dotcom;

import java.util.Properties;

/** One device of the device tree in dotcom.rec. */
public class DotcomDevice {

    private String m_id;
    private String m_parent;
    private String[] m_children;
    private boolean m_dbOnly;
    private Properties m_archiveSettings;

    DotcomDevice(String id, String parent, String[] children, boolean dbOnly, Properties archiveSettings) {
        m_id = id;
        m_parent = parent;
        m_children = children;
        m_dbOnly = dbOnly;
        m_archiveSettings = archiveSettings;
    }

    public String getId() {
        return m_id;
    }

    /** The parent's ID; null for a device at the top of the tree. */
    public String getParent() {
        return m_parent;
    }

    /** The IDs of the devices whose parent is this device. */
    public String[] getChildren() {
        return m_children;
    }

    public boolean isChild(String id) {
        for (int i = 0; i < m_children.length; i++) {
            if (m_children[i].equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isParent(String id) {
        return m_parent != null && m_parent.equals(id);
    }

    public boolean isDbOnly() {
        return m_dbOnly;
    }

    /** The device's ID.Archive* settings, keyed without the "ID." prefix; null when it has none. */
    public Object getArchiveSettings() {
        return m_archiveSettings;
    }
}
