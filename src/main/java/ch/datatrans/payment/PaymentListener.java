package ch.datatrans.payment;

/**
 * Handles an update of the state machine.
 */
public interface PaymentListener {
    /**
     * Reacts to an event.
     *
     * @param process The process instance.
     */
    void onEvent(GatewayConfig process);
}
