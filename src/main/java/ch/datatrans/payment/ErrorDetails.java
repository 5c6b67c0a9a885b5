package ch.datatrans.payment;

/**
 * A simple record to store error details.
 */
final class ErrorDetails {
    private int    code;
    private String message;
    private String detail;

    /**
     * Constructor.
     *
     * @param code    The error code.
     * @param message The error message.
     * @param detail  The error details.
     */
    ErrorDetails(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    /**
     * Gets the error code.
     *
     * @return The code.
     */
    int getCode() {
        return code;
    }

    /**
     * Gets the message.
     *
     * @return The message.
     */
    String getMessage() {
        return message;
    }

    /**
     * Gets the detail.
     *
     * @return The detail.
     */
    String getDetail() {
        return detail;
    }
}
