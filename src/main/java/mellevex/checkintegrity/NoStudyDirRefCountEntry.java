package mellevex.checkintegrity;

import java.io.Writer;

public class NoStudyDirRefCountEntry extends IntegrityError {

    public NoStudyDirRefCountEntry(String study, String object, String processMode) {
        super(0, 0);
    }

    public void print(Writer w) {
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) {
        return false;
    }
}
