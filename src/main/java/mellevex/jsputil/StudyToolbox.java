package mellevex.jsputil;

public class StudyToolbox {

    public static String getDICOMTag(String file, String tag) {
        return null;
    }

    public static String getStudyDir(String study) {
        return null;
    }
}
