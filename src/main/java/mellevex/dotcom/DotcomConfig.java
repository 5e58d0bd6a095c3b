package mellevex.dotcom;

import mellevex.exception.IMException;

public class DotcomConfig {

    public static DotcomConfig load(String file) {
        return null;
    }

    public DotcomDevice getSelfDevice() throws IMException {
        return null;
    }

    public String getSelfId() {
        return null;
    }

    public String getServerNameTowards(String id) {
        return null;
    }

    public DotcomDevice getDevice(String id) {
        return null;
    }

    public static boolean isParentDbOnly() {
        return false;
    }

    public static boolean hasMultipleClusters() {
        return false;
    }
}
