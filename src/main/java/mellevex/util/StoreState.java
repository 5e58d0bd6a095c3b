package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The state of a study on this device: DICOM_DATA/study/.info/storestate.rec, with a lock file
 * beside it.
 */
public class StoreState {

    private static final String ARCHIVE_PREFIX = "@Archive-";

    private File m_file;
    private File m_lockFile;
    private int m_mode = 0;
    private Properties m_attributes = new Properties();
    private Properties m_backup = null;
    private boolean m_backupExisted;

    public StoreState(String study) {
        File info = new File(IMEnv.getEnv("DICOM_DATA") + "/" + study + "/.info");
        m_file = new File(info, "storestate.rec");
        m_lockFile = new File(info, "storestate.lock");
    }

    /** Mode 1: modify() takes and releases the lock itself. */
    public void setMode(int mode) {
        m_mode = mode;
    }

    /** Reads the file; false when there is none. */
    public boolean load() throws IMException {
        m_attributes = new Properties();
        if (!m_file.exists()) {
            return false;
        }
        if (!m_file.canRead()) {
            throw new IMException("Cannot read " + m_file);
        }
        IMProperties props = new IMProperties();
        props.recRead(m_file.getPath());
        m_attributes.putAll(props);
        return true;
    }

    public String getAttribute(String name) {
        return m_attributes.getProperty(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return m_attributes.getProperty(name, defaultValue);
    }

    public HashSet getStagedDevices() {
        HashSet set = new HashSet();
        StringTokenizer tok = new StringTokenizer(getAttribute("StagedDevices", ""));
        while (tok.hasMoreTokens()) {
            set.add(tok.nextToken());
        }
        return set;
    }

    /** ArchiveDevice without its "@Archive-" prefix; "@TOP" as it is; null when unset. */
    public String getArchiveDevice() {
        String archive = getAttribute("ArchiveDevice");
        if (archive != null && archive.startsWith(ARCHIVE_PREFIX)) {
            return archive.substring(ARCHIVE_PREFIX.length());
        }
        return archive;
    }

    /** The device that archives the study: for an external store "store@device" the device. */
    public String getArchiveServer() {
        String archive = getArchiveDevice();
        if (archive == null || "@TOP".equals(archive) || archive.indexOf('@') == -1) {
            return archive;
        }
        return archive.substring(archive.indexOf('@') + 1);
    }

    /** The neighbouring devices that hold the study: the staged devices and the owner device. */
    public String[] getDotcomDevices() {
        HashSet devices = getStagedDevices();
        if (getAttribute("OwnerDevice") != null) {
            devices.add(getAttribute("OwnerDevice"));
        }
        return (String[]) devices.toArray(new String[devices.size()]);
    }

    /** The next device from self toward the archive device; null when self is it or none is set. */
    public String getNextToArchiveDevice(DotcomDevice self) throws IMException {
        if (getArchiveServer() == null) {
            return null;
        }
        String next = getNextToStudyTop(self);
        if (next == null && !"@TOP".equals(getArchiveServer()) && !getArchiveServer().equals(self.getId())) {
            throw new IMException("No route from " + self.getId() + " toward " + getArchiveServer());
        }
        return next;
    }

    /**
     * The next device from self toward the top of the study's tree: toward the archive device,
     * or up to the top of self's cluster when it is "@TOP" or unset. Null when self is the top.
     */
    public String getNextToStudyTop(DotcomDevice self) {
        String top = getArchiveServer();
        DotcomConfig config = IMEnv.getDotcomConfig();
        if (top == null || "@TOP".equals(top)) {
            DotcomDevice parent = config.getDevice(self.getParent());
            return (parent == null || parent.isDbOnly()) ? null : parent.getId();
        }
        if (top.equals(self.getId())) {
            return null;
        }
        return config.getServerNameTowards(top);
    }

    /**
     * Applies flag/value pairs (--setstaged, --removedevice, --archive, --processmode,
     * --stagestate, --retrieved, --owner, --setowner) and saves the file.
     */
    public boolean modify(Vector args) throws IMException {
        if (m_mode == 1) {
            if (!lock()) {
                throw new IMException("Could not lock " + m_file);
            }
        }
        try {
            if (m_mode == 1) {
                load();
            }
            for (int i = 0; i + 1 < args.size(); i += 2) {
                String flag = (String) args.get(i);
                String value = (String) args.get(i + 1);
                if ("--setstaged".equals(flag)) {
                    HashSet staged = getStagedDevices();
                    if (!staged.contains(value)) {
                        String old = getAttribute("StagedDevices", "");
                        m_attributes.setProperty("StagedDevices", old.length() == 0 ? value : old + " " + value);
                    }
                } else if ("--removedevice".equals(flag)) {
                    String rest = "";
                    StringTokenizer tok = new StringTokenizer(getAttribute("StagedDevices", ""));
                    while (tok.hasMoreTokens()) {
                        String device = tok.nextToken();
                        if (!device.equals(value)) {
                            rest += (rest.length() == 0 ? "" : " ") + device;
                        }
                    }
                    if (rest.length() == 0) {
                        m_attributes.remove("StagedDevices");
                    } else {
                        m_attributes.setProperty("StagedDevices", rest);
                    }
                    if (value.equals(getAttribute("OwnerDevice"))) {
                        m_attributes.remove("OwnerDevice");
                    }
                } else if ("--archive".equals(flag)) {
                    m_attributes.setProperty("ArchiveDevice", value);
                } else if ("--processmode".equals(flag)) {
                    m_attributes.setProperty("ProcessMode", value);
                } else if ("--stagestate".equals(flag)) {
                    m_attributes.setProperty("StageState", value);
                } else if ("--retrieved".equals(flag)) {
                    m_attributes.setProperty("Retrieved", value);
                } else if ("--owner".equals(flag)) {
                    m_attributes.setProperty("StudyOwner", value);
                } else if ("--setowner".equals(flag)) {
                    m_attributes.setProperty("OwnerDevice", value);
                } else {
                    throw new IMException("Unknown storestate modification " + flag);
                }
            }
            save(m_attributes);
        } finally {
            if (m_mode == 1) {
                unlock();
            }
        }
        return true;
    }

    /** Takes the lock file; false when another holder keeps it for more than ten seconds. */
    public boolean lock() {
        m_lockFile.getParentFile().mkdirs();
        return lock(m_lockFile);
    }

    /** Takes the lock file (ReferenceCounter's too); false after ten seconds of trying. */
    static boolean lock(File lockFile) {
        try {
            for (int i = 0; i < 100; i++) {
                if (lockFile.createNewFile()) {
                    return true;
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
        return false;
    }

    public void unlock() {
        m_lockFile.delete();
    }

    /** Keeps the state as loaded, for restore(). */
    public void backup() {
        m_backup = (Properties) m_attributes.clone();
        m_backupExisted = m_file.exists();
    }

    /** Puts back the state kept by backup(): the file goes when there was none. */
    public void restore() {
        if (m_backup == null) {
            return;
        }
        m_attributes = (Properties) m_backup.clone();
        if (m_backupExisted) {
            try {
                save(m_attributes);
            } catch (IMException e) {
                IMEnv.debugLog("StoreState.restore: " + e.getMessage());
            }
        } else {
            m_file.delete();
        }
    }

    private void save(Properties attributes) throws IMException {
        try {
            m_file.getParentFile().mkdirs();
            File tmp = File.createTempFile("storestate", ".tmp", m_file.getParentFile());
            Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                for (Iterator it = new TreeSet(attributes.keySet()).iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    out.write(key + "=\"" + attributes.getProperty(key) + "\"\n");
                }
            } finally {
                out.close();
            }
            // rename(2) replaces the file in one step
            if (!tmp.renameTo(m_file)) {
                throw new IOException("cannot rename " + tmp + " to " + m_file);
            }
        } catch (IOException e) {
            throw new IMException("Cannot write " + m_file + ": " + e.getMessage());
        }
    }
}
