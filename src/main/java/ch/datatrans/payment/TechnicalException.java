/*
 * Unchecked, so methods can throw it without declaring it; the two-argument constructor keeps the
 * lower-level failure as the cause, which callers read back through getCause, for example an
 * UnsupportedEncodingException.
 */
package ch.datatrans.payment;

/**
 * Thrown if a request to the gateway could not be built or its reply could not be read.
 */
public class TechnicalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message An explaining text of the problem.
     */
    public TechnicalException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message An explaining text of the problem.
     * @param cause   The cause.
     */
    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }
}
