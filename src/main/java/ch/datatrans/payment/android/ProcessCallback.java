/*
 * Bridges the core process's PaymentListener events to the Android process's state listeners: on
 * every event each registered listener is called with the process and reads the new state from it.
 * The event's session argument is not passed on.
 */
package ch.datatrans.payment.android;

import ch.datatrans.payment.GatewayConfig;
import ch.datatrans.payment.PaymentListener;

/**
 * Tells each state listener of a {@link PaymentProcessAndroid} of its process' state changes.
 */
class ProcessCallback implements PaymentListener {
    private final PaymentProcessAndroid process;

    ProcessCallback(final PaymentProcessAndroid process) {
        this.process = process;
    }

    @Override
    public void onEvent(final GatewayConfig session) {
        for (final IPaymentProcessStateListener listener : PaymentProcessAndroid.getStateListeners(process)) {
            listener.paymentProcessStateChanged(process);
        }
    }
}
