/*
 * The checked base exception holding only a message, which IMContextException and
 * IMGeneralException extend.
 */
package mellevex.exception;

public class IMException extends Exception {

    public IMException(String message) {
        super(message);
    }
}
