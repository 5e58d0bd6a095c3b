/*
 * Represents a child reference from a study to a device that breaks a placement rule, with the
 * rule given as one of six type codes. print describes it through errorCode2String, recover maps
 * the type to a configuration key and either removes the reference from the study directory
 * counter or ignores it, and compareTo orders errors after the base comparison.
 */
package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
* Class to handle all kind of children reference errors.
*  Errors can be referencing a device that is
* - a non-dotcom device
* - a not neighbour device
* - not in OWNER+STAGED queues
* - the study TOP server
* - the DB server domain
*/
public class ChildReferenceError extends IntegrityError {
    String m_study;
    int m_errorType;
    String m_reference;

    /**
     * Type codes used by errorCode2String and recover; any other value prints as an unhandled
     * error.
     */
    public static final int NON_DOTCOM = 0;
    public static final int NON_NEIGHBOR = 1;
    public static final int NO_RELATION = 2;
    public static final int TO_STUDY_TOP = 3;
    public static final int TO_DB_ONLY = 4;
    public static final int MISSING_REFERENCE_ERROR = 5;

    /**
     * Maps a type code to its message; codes outside 0 to 5 fall to the generic text.
     */
    public static String errorCode2String(int errorcode) {
        if(errorcode == NON_DOTCOM) {
            return "Reference to a non dotcom device";
        } else if(errorcode == NON_NEIGHBOR) {
            return "Reference to a device neither parent nor child";
        } else if(errorcode == NO_RELATION) {
            return "Reference to a device neither Owner nor Staged";
        } else if(errorcode == TO_STUDY_TOP) {
            return "Reference toward study top (archive) server";
        } else if(errorcode == TO_DB_ONLY) {
            return "Reference toward consolidation worklist (database only) server";
        } else if(errorcode == MISSING_REFERENCE_ERROR) {
            return "Reference is missing toward non study top server";
        }
        else {
            return "Unhandled child_ reference error";
        }
    }

    /*
     * Errortype
     *               NON_DOTCOM
     *               NON_NEIGHBOR
     *               NO_RELATION
     *               TO_STUDY_TOP
     *               TO_DB_ONLY
     */
    public ChildReferenceError(String study, String reference, int errorType)  {
        // Every child reference error is built with the RECOVER setting passed to the base class.
        super(CHILD_REFERENCE_ERROR, RECOVER);
        m_study = study;
        m_errorType = errorType;
        m_reference = reference;

    }

    public void print(Writer writer) throws IOException {
        writer.write("Child reference error: " + m_reference + " (" +
                     errorCode2String(m_errorType) + ") on " + m_study + "\n");
    }

    /**
     * @return true, if handleError was successful
     */
     public boolean recover(ErrorList handler, int mode,Writer writer)
             throws ClassCastException,IOException{
       // Recovery only acts in RECOVER mode; in any other mode the error stays unhandled.
       if(mode != RECOVER) {
            DEBUG(writer,"not in recovery mode, returned false");
            return false;
       }
       DEBUG(writer,"ChildReferenceError recover started");
       String configSetting="";

       // Only four types have a configuration key; TO_DB_ONLY and MISSING_REFERENCE_ERROR fall to
       // the else branch and are never recovered here.
       if (m_errorType==ChildReferenceError.NON_DOTCOM) {
           configSetting="StudyDir.ChildReference.NonDotcom";
       } else if (m_errorType==ChildReferenceError.NON_NEIGHBOR) {
           configSetting="StudyDir.ChildReference.NonNeighbor";
       } else if (m_errorType==ChildReferenceError.NO_RELATION) {
           configSetting="StudyDir.ChildReference.NoRelation";
       } else if (m_errorType==ChildReferenceError.TO_STUDY_TOP) {
           configSetting="StudyDir.ChildReference.ToStudyTop";
       } else {
           DEBUG(writer,"Cannot recover this type of error, unknown error type");
           return false;
       }

       // The setting is read through the ErrorList, e.g. a NON_NEIGHBOR error looks up
       // StudyDir.ChildReference.NonNeighbor.
       String configSettingResult = handler.getSetting(configSetting);
       DEBUG(writer,"Configsetting is: " + configSettingResult);

       // Values are matched ignoring case; removeReference deletes the reference from the STUDYDIR
       // counter of this study, ignore just reports success, and anything else leaves the error
       // unrecovered.
       if (configSettingResult.equalsIgnoreCase("removeReference")){
         ReferenceCounter.removeReference("STUDYDIR",m_study,m_reference);
         DEBUG(writer,"Removing reference: " + m_reference +
                "from study: " + m_study);
         return true;
       } else if (configSettingResult.equalsIgnoreCase("ignore")) {
         DEBUG(writer,"Config setting is ignore, ignoring error");
         return true;
       } else {
         DEBUG(writer,"No valid configsetting found for " +
                 configSetting + ", valid settings are: 'removeReference'/'ignore'");
         return false;
       }
    }

    public int compareTo(Object o)
            throws ClassCastException
    {
        // Errors of a different kind are ordered by the base comparison; the cast below is only
        // reached when that gives 0.
        int result = super.compareTo(o);
        if(result != 0){
            return result;
        }
        ChildReferenceError other = (ChildReferenceError) o;
        // Orders by study, then reference, then type code, so two errors compare equal only when
        // all three match.
        if(m_study.equals(other.m_study)){
            if(m_reference.equals(other.m_reference)){
                if(m_errorType == other.m_errorType){
                    return 0;
                }else{
                    return (m_errorType - other.m_errorType);
                }
            }else{
                return (m_reference.compareTo(other.m_reference));
            }
        }else{
            return (m_study.compareTo(other.m_study));
        }
    }
}
