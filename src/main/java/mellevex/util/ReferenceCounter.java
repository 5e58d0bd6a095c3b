package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Who refers to a study or an object: REFCOUNT_VAR/TYPE/id holds one "referrer=count" line per
 * referrer; the file goes when the last reference is removed.
 */
public class ReferenceCounter {

    public static final int CREATE = 0;
    public static final int ADD = 1;
    public static final int REMOVE = 2;

    private File m_file;
    private Hashtable m_referrers = new Hashtable();

    public ReferenceCounter(String type, String id) {
        m_file = new File(IMEnv.getEnv("REFCOUNT_VAR") + "/" + type + "/" + id);
    }

    /** Reads the counter file; IOException when it is missing. */
    public void load() throws IOException {
        m_referrers = new Hashtable();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), "UTF-8"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int eq = line.lastIndexOf('=');
                if (eq > 0) {
                    m_referrers.put(line.substring(0, eq), Integer.valueOf(line.substring(eq + 1).trim()));
                }
            }
        } finally {
            in.close();
        }
    }

    /** referrer -> Integer count. */
    public Hashtable copyReferrers() {
        return new Hashtable(m_referrers);
    }

    public boolean containsReferrer(String referrer) {
        return m_referrers.containsKey(referrer);
    }

    /** Adds the referrer with count 1; false when it is there already. */
    public static boolean createReference(String type, String id, String referrer) {
        return batch(type, id, null, null, single(referrer), CREATE);
    }

    /** Counts one more reference of the referrer. */
    public static boolean addReference(String type, String id, String referrer) {
        return batch(type, id, null, null, single(referrer), ADD);
    }

    /** Counts one reference less; the referrer goes at zero; false when it is not there. */
    public static boolean removeReference(String type, String id, String referrer) {
        return batch(type, id, null, null, single(referrer), REMOVE);
    }

    /**
     * Applies one operation (CREATE, ADD or REMOVE) for each referrer of the Vector, in one
     * locked update of the file; false when one of them did not apply.
     */
    public static synchronized boolean batch(String type, String id, Object a, Object b, Vector referrers, int mode) {
        ReferenceCounter counter = new ReferenceCounter(type, id);
        File dir = new File(IMEnv.getEnv("REFCOUNT_VAR") + "/" + type);
        try {
            dir.mkdirs();
            // a lock file as StoreState's; not ".lock", which the former channel lock left behind
            File lockFile = new File(dir, ".refcount.lock");
            if (!StoreState.lock(lockFile)) {
                throw new IOException("cannot lock " + lockFile);
            }
            try {
                try {
                    counter.load();
                } catch (FileNotFoundException e) {
                    // no references yet
                }
                boolean result = true;
                for (Iterator it = referrers.iterator(); it.hasNext();) {
                    String referrer = (String) it.next();
                    Integer count = (Integer) counter.m_referrers.get(referrer);
                    if (mode == CREATE && count != null || mode == REMOVE && count == null) {
                        result = false;
                    } else if (mode == REMOVE && count.intValue() <= 1) {
                        counter.m_referrers.remove(referrer);
                    } else {
                        int delta = (mode == REMOVE) ? -1 : 1;
                        counter.m_referrers.put(referrer, Integer.valueOf((count == null ? 0 : count.intValue()) + delta));
                    }
                }
                counter.save();
                return result;
            } finally {
                lockFile.delete();
            }
        } catch (IOException e) {
            IMEnv.debugLog("ReferenceCounter: " + type + " " + id + ": " + e.getMessage());
            return false;
        }
    }

    private void save() throws IOException {
        if (m_referrers.isEmpty()) {
            // the file goes, and its folder with it when that is left empty (OBJECTFILE/<study>)
            m_file.delete();
            m_file.getParentFile().delete();
            return;
        }
        m_file.getParentFile().mkdirs();
        File tmp = File.createTempFile(".refcount", ".tmp", m_file.getParentFile());
        Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            for (Iterator it = new TreeSet(m_referrers.keySet()).iterator(); it.hasNext();) {
                String referrer = (String) it.next();
                out.write(referrer + "=" + m_referrers.get(referrer) + "\n");
            }
        } finally {
            out.close();
        }
        // rename(2) replaces the file in one step
        if (!tmp.renameTo(m_file)) {
            throw new IOException("cannot rename " + tmp + " to " + m_file);
        }
    }

    private static Vector single(String referrer) {
        Vector referrers = new Vector();
        referrers.add(referrer);
        return referrers;
    }
}
