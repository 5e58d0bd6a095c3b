package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Neither the hashed nor the legacy directory of a study exists, but reference counters or table
 * rows of the study are left.
 */
public class StudyDirEmptyError extends IntegrityError {

    String m_study;
    String m_hashedStudy;
    StringBuffer m_leftovers;

    public StudyDirEmptyError(String study, String hashedStudy) {
        super(STUDYDIR_EMPTY_ERROR, RECOVER);
        m_study = study;
        m_hashedStudy = hashedStudy;
    }

    /**
     * Looks for the study's STUDYDIR and STUDYDB counter files, its OBJECTFILE counter folders
     * (plain and hashed) and its study, object and report table rows. Returns what is left, or
     * null when nothing is.
     */
    public StringBuffer check() throws SQLException {
        StringBuffer left = new StringBuffer();
        String refcount = IMEnv.getEnv("REFCOUNT_VAR");
        String[] files = {refcount + "/STUDYDIR/" + m_study, refcount + "/STUDYDB/" + m_study,
                          refcount + "/OBJECTFILE/" + m_study, refcount + "/OBJECTFILE/" + m_hashedStudy};
        for (int i = 0; i < files.length; i++) {
            if (new File(files[i]).exists()) left.append(" " + files[i]);
        }
        String[] tables = {IMEnv.getEnv("STUDYTBL"), IMEnv.getEnv("OBJECTTBL"), IMEnv.getEnv("REPORTTBL")};
        for (int i = 0; i < tables.length; i++) {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) as N from " + tables[i] + " where STYIUID=?");
            ps.setString(1, m_study);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getInt("N") > 0) left.append(" " + tables[i] + " table rows: " + rs.getInt("N"));
            ps.close();
        }
        m_leftovers = (left.length() == 0) ? null : left;
        return m_leftovers;
    }

    public void print(Writer w) throws IOException {
        w.write("No study directory for " + m_study + ", but left:" + m_leftovers + "\n");
    }

    /**
     * Only the setting "StudyDirEmpty" = ignore handles this error; any other value returns false.
     */
    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }
        String action = configErrors.getSetting("StudyDirEmpty");
        DEBUG(debugWriter, "Config setting for StudyDirEmpty is: " + action);
        return "ignore".equalsIgnoreCase(action);
    }

    /**
     * Equal priorities are ordered by study.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        return m_study.compareTo(((StudyDirEmptyError) other).m_study);
    }
}
