package ch.datatrans.payment;

/**
 * Used to inform the application about business exceptions that have been caught by the library.
 */
public class BusinessException extends Exception {
    private static final long serialVersionUID = 20110126L;
    private int errorCode;

    /**
     * Constructor.
     *
     * @param message   An explaining text of the problem.
     * @param errorCode The error code.
     */
    public BusinessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
