/*
 * Holds the three values that MessageBuilder.parseInitResult reads from the gateway's reply to an
 * initialization. A key missing from that reply leaves its field null.
 */
package ch.datatrans.payment;

/**
 * The gateway's reply to a payment initialization.
 */
final class AuthorizationResult {
    private String request;
    private String transactionId;
    private String signature;

    /**
     * Constructor.
     *
     * @param request       The address that continues the payment.
     * @param transactionId The transaction id.
     * @param signature     The signature of the transaction.
     */
    AuthorizationResult(String request, String transactionId, String signature) {
        this.request = request;
        this.transactionId = transactionId;
        this.signature = signature;
    }

    String getRequest() {
        return request;
    }

    String getTransactionId() {
        return transactionId;
    }

    String getSignature() {
        return signature;
    }
}
