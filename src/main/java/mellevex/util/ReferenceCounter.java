package mellevex.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ReferenceCounter {

    public ReferenceCounter(String type, String id) {
    }

    public void load() throws IOException {
    }

    public Hashtable copyReferrers() {
        return new Hashtable();
    }

    public boolean containsReferrer(String referrer) {
        return false;
    }

    public static boolean createReference(String type, String id, String referrer) {
        return true;
    }

    public static boolean addReference(String type, String id, String referrer) {
        return true;
    }

    public static boolean removeReference(String type, String id, String referrer) {
        return true;
    }

    public static boolean batch(String type, String id, Object a, Object b, Vector ops, int mode) {
        return true;
    }
}
