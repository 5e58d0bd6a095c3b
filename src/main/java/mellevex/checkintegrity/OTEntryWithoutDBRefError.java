package mellevex.checkintegrity;

import java.io.Writer;

public class OTEntryWithoutDBRefError extends IntegrityError {

    public OTEntryWithoutDBRefError(String type, String device, String study, String object, String referrer, int tableEntries, int references) {
        super(0, 0);
    }

    public void print(Writer w) {
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) {
        return false;
    }
}
