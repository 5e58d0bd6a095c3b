package mellevex.jsputil;

public class DotcomToolbox {

    public static void setParentStaged(String study) {
    }

    public static void synchronizeAttributes(String study, String device) {
    }
}
