package mellevex.jsputil;

public class LocalIp {

    public static boolean isLocal(String ip) {
        return true;
    }

    public static boolean isLocal(String ip, String patternFile) {
        return true;
    }
}
