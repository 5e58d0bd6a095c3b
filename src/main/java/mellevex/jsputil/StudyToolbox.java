package mellevex.jsputil;

import mellevex.archive.DicomParser;
import mellevex.imsession.IMEnv;

public class StudyToolbox {

    /**
     * Value of the element tag, "(gggg,eeee)", of a DICOM file; null when absent.
     */
    public static String getDICOMTag(String file, String tag) {
        return new DicomParser(file).getValue(tag);
    }

    /**
     * The folder of the study under DICOM_DATA.
     */
    public static String getStudyDir(String study) {
        return IMEnv.getEnv("DICOM_DATA") + "/" + study;
    }
}
