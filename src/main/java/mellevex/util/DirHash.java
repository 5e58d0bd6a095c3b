package mellevex.util;

public class DirHash {

    public static String getHashed(String study) {
        return study + "/";
    }
}
