package ch.datatrans.payment;

/**
 * The states of a payment process.
 */
public enum PaymentProcessState {
    /** The process has not been started yet. */
    NOT_STARTED,
    /** The process has been started and shows the payment page. */
    STARTED,
    /** The transaction is authorized and waits for its manual completion. */
    BEFORE_COMPLETION,
    /** The transaction is being settled. */
    IN_COMPLETION,
    /** The payment has been completed. */
    COMPLETED,
    /** The payment has been cancelled. */
    CANCELLED,
    /** The payment has ended with an error; see the process' exception. */
    ERROR
}
