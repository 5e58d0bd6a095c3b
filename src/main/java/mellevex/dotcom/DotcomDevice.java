package mellevex.dotcom;

public class DotcomDevice {

    public String getId() {
        return null;
    }

    public String getParent() {
        return null;
    }

    public String[] getChildren() {
        return new String[0];
    }

    public boolean isChild(String id) {
        return false;
    }

    public boolean isParent(String id) {
        return false;
    }

    public boolean isDbOnly() {
        return false;
    }

    public Object getArchiveSettings() {
        return null;
    }
}
