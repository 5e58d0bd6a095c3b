package mellevex.checkintegrity;

import java.io.Writer;

public class StudyDirEmptyError extends IntegrityError {

    public StudyDirEmptyError(String study, String hashedStudy) {
        super(0, 0);
    }

    public StringBuffer check() {
        return null;
    }

    public void print(Writer w) {
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) {
        return false;
    }
}
