/*
 * Keeps the transaction id the gateway gave a refund; the value is set once by the constructor and
 * never changed.
 */
package ch.datatrans.payment;

/**
 * The gateway's reply to a refund.
 */
final class RefundResult {
    private String transactionId;

    /**
     * Constructor.
     *
     * @param transactionId The transaction id of the refund.
     */
    RefundResult(String transactionId) {
        this.transactionId = transactionId;
    }
}
