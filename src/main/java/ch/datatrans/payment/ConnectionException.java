/*
 * Unchecked, so it passes through the worker's catch of RuntimeException; errorFromMessage creates
 * one without a cause.
 */
package ch.datatrans.payment;

/**
 * Thrown if the gateway could not be reached.
 */
public class ConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message An explaining text of the problem.
     * @param cause   The cause.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
