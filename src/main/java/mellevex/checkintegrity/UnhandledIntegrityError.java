package mellevex.checkintegrity;

import java.io.Writer;

public class UnhandledIntegrityError extends IntegrityError {

    public UnhandledIntegrityError(String message) {
        super(0, 0);
    }

    public void print(Writer w) {
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) {
        return false;
    }
}
