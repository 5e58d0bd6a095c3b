package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The device tree of this installation, read from dotcom.rec: Self="ID", Devices="ID ID ..." and
 * per device ID.Parent="ID", ID.DbOnly="yes" and the ID.Archive* settings.
 */
public class DotcomConfig {

    private String m_selfId;
    private Vector m_deviceIds = new Vector();
    private Hashtable m_devices = new Hashtable();

    /** Reads the device tree from a .rec file; null when the file is missing. */
    public static DotcomConfig load(String file) {
        if (!new File(file).exists()) {
            return null;
        }
        IMProperties props = new IMProperties();
        props.recRead(file);
        DotcomConfig config = new DotcomConfig();
        config.m_selfId = props.getProperty("Self");
        StringTokenizer tok = new StringTokenizer(props.getProperty("Devices", ""));
        while (tok.hasMoreTokens()) {
            config.m_deviceIds.add(tok.nextToken());
        }
        for (int i = 0; i < config.m_deviceIds.size(); i++) {
            String id = (String) config.m_deviceIds.get(i);
            Vector children = new Vector();
            for (int j = 0; j < config.m_deviceIds.size(); j++) {
                String other = (String) config.m_deviceIds.get(j);
                if (id.equals(props.getProperty(other + ".Parent"))) {
                    children.add(other);
                }
            }
            Properties archiveSettings = null;
            for (Enumeration keys = props.propertyNames(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                if (key.startsWith(id + ".Archive")) {
                    if (archiveSettings == null) {
                        archiveSettings = new Properties();
                    }
                    archiveSettings.setProperty(key.substring(id.length() + 1), props.getProperty(key));
                }
            }
            config.m_devices.put(id, new DotcomDevice(id, props.getProperty(id + ".Parent"),
                    (String[]) children.toArray(new String[children.size()]),
                    "yes".equals(props.getProperty(id + ".DbOnly")), archiveSettings));
        }
        return config;
    }

    public DotcomDevice getSelfDevice() throws IMException {
        DotcomDevice self = getDevice(m_selfId);
        if (self == null) {
            throw new IMException("Device " + m_selfId + " is not in the dotcom configuration");
        }
        return self;
    }

    public String getSelfId() {
        return m_selfId;
    }

    /**
     * The neighbour of this device on the way to the given device: the child whose subtree holds
     * it, else the parent. The own ID for this device itself, null for an unknown device.
     */
    public String getServerNameTowards(String id) {
        if (id == null || getDevice(id) == null) {
            return null;
        }
        if (id.equals(m_selfId)) {
            return m_selfId;
        }
        String current = id;
        for (int i = 0; i < m_deviceIds.size() && getDevice(current) != null; i++) {
            String parent = getDevice(current).getParent();
            if (m_selfId.equals(parent)) {
                return current;
            }
            current = parent;
        }
        return getDevice(m_selfId) == null ? null : getDevice(m_selfId).getParent();
    }

    /** The device with the given ID; null when it is not configured. */
    public DotcomDevice getDevice(String id) {
        return id == null ? null : (DotcomDevice) m_devices.get(id);
    }

    /** Whether this installation's device has a parent that is DbOnly. */
    public static boolean isParentDbOnly() {
        DotcomConfig config = IMEnv.getDotcomConfig();
        if (config == null || config.getDevice(config.m_selfId) == null) {
            return false;
        }
        DotcomDevice parent = config.getDevice(config.getDevice(config.m_selfId).getParent());
        return parent != null && parent.isDbOnly();
    }

    /**
     * Whether this installation's tree has more than one cluster top: a device that is not DbOnly
     * and whose parent is missing or DbOnly.
     */
    public static boolean hasMultipleClusters() {
        DotcomConfig config = IMEnv.getDotcomConfig();
        if (config == null) {
            return false;
        }
        int tops = 0;
        for (int i = 0; i < config.m_deviceIds.size(); i++) {
            DotcomDevice device = config.getDevice((String) config.m_deviceIds.get(i));
            DotcomDevice parent = config.getDevice(device.getParent());
            if (!device.isDbOnly() && (parent == null || parent.isDbOnly())) {
                tops++;
            }
        }
        return tops > 1;
    }
}
