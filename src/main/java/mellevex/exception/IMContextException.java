/*
 * A checked IMException subtype that carries only a message, so callers can catch it separately.
 */
package mellevex.exception;

public class IMContextException extends IMException {

    public IMContextException(String message) {
        super(message);
    }
}
