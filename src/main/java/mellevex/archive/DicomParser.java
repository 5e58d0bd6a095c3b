package mellevex.archive;

public class DicomParser {

    public DicomParser(String path) {
    }

    public String getValue(String tag) {
        return null;
    }
}
