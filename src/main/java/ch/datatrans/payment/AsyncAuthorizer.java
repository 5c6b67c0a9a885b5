/*
 * Sends one authorization on a separate thread, so the caller does not wait for the gateway.
 */
package ch.datatrans.payment;

/**
 * Sends the authorization of a transaction in its own thread.
 */
final class AsyncAuthorizer extends Thread {
    private final PaymentGateway gateway;
    private final String transactionId;

    /**
     * Constructor.
     *
     * @param gateway       The gateway to send the authorization to.
     * @param payment       The payment.
     * @param transactionId The transaction id.
     */
    AsyncAuthorizer(PaymentGateway gateway, Payment payment, String transactionId) {
        this.gateway = gateway;
        this.transactionId = transactionId;
    }

    @Override
    public void run() {
        // Any exception is only printed, so whoever started the thread never learns whether the
        // authorization succeeded.
        try {
            gateway.sendAuthorization(new PaymentOptions(), transactionId, PaymentGateway.signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
