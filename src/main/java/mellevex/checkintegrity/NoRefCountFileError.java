package mellevex.checkintegrity;

import java.io.Writer;

public class NoRefCountFileError extends IntegrityError {

    public NoRefCountFileError(String type, String study, String object) {
        super(0, 0);
    }

    public void print(Writer w) {
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) {
        return false;
    }
}
