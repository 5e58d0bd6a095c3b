package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;

/**
 * An error described by its message only. ErrorList.handleErrors sets it aside; it is never
 * recovered.
 */
public class UnhandledIntegrityError extends IntegrityError {

    String m_message;

    public UnhandledIntegrityError(String message) {
        super(UNHANDLED_INTEGRITY_ERROR, STOP);
        m_message = message;
    }

    public void print(Writer w) throws IOException {
        w.write(m_message + "\n");
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException {
        DEBUG(debugWriter, "Unhandled integrity error, not recovered: " + m_message);
        return false;
    }

    /**
     * Equal priorities are ordered by message, so only errors with the same message compare equal.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        return m_message.compareTo(((UnhandledIntegrityError) other).m_message);
    }
}
