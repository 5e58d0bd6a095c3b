package mellevex.jsputil;

public class PriorToolbox {

    public static boolean isStagedArchive(String study) {
        return false;
    }
}
