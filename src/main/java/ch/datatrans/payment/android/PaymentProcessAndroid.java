package ch.datatrans.payment.android;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentListener;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentOptions;
import ch.datatrans.payment.PaymentProcessState;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Processes a payment or alias request on Android and notifies registered state listeners.
 */
public final class PaymentProcessAndroid {

    private PaymentListener callback = new ProcessCallback(this);

    private CopyOnWriteArrayList<IPaymentProcessStateListener> stateListeners = new CopyOnWriteArrayList<IPaymentProcessStateListener>();
    private WebPaymentController session;

    private static final String[] messages;

    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    /**
     * Decodes an obfuscated literal by XOR-ing each character with a repeating five-value key.
     */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 59;
                break;
            case 1:
                key = 93;
                break;
            case 2:
                key = 60;
                break;
            case 3:
                key = 72;
                break;
            default:
                key = 93;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new payment process for the given payment.
     * <p>
     * The payment method selection screen will be limited to the given payment method collection.
     * 
     * @throws IllegalArgumentException
     *             If collection is null.
     * @see #PaymentProcessAndroid(DisplayContext, Payment)
     * @see #PaymentProcessAndroid(DisplayContext, AliasRequest)
     */
    public PaymentProcessAndroid(final DisplayContext displayContext, final Payment payment,
            final Collection<PaymentMethod> collection) throws IllegalArgumentException {
        super();

        if (collection == null) {
            throw new IllegalArgumentException(messages[1]);
        }

        session = new WebPaymentController(displayContext, payment, collection);
        session.setListener(callback);
    }

    /**
     * Creates a new payment process with the given alias request.
     */
    public PaymentProcessAndroid(final DisplayContext context, final AliasRequest request)
            throws IllegalArgumentException {
        super();

        session = new WebPaymentController(context, request);
        session.setListener(callback);
    }

    /**
     * Creates a new payment process for the given payment and payment method.
     * 
     * @see #PaymentProcessAndroid(DisplayContext, Payment, Collection)
     */
    public PaymentProcessAndroid(final DisplayContext displayContext, final Payment payment,
            final PaymentMethod paymentMethod) throws IllegalArgumentException {
        super();

        session = new WebPaymentController(displayContext, payment, paymentMethod);
        session.setListener(callback);
    }

    /**
     * Creates a new payment process for the given payment without restricting the payment methods.
     * 
     * @see #PaymentProcessAndroid(DisplayContext, Payment, Collection)
     */
    public PaymentProcessAndroid(final DisplayContext displayContext, final Payment payment)
            throws IllegalArgumentException {
        super();

        session = new WebPaymentController(displayContext, payment, (Collection<PaymentMethod>) null);
        session.setListener(callback);
    }

    /**
     * Adds a state listener.
     * 
     * @param listener
     *            The listener that should be invoked on state changed.
     * @throws IllegalArgumentException
     *             If listener is null.
     */
    public void addStateListener(final IPaymentProcessStateListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException(messages[0]);
        }

        stateListeners.add(listener);
    }

    /**
     * Cancels this payment process.
     * <p>
     * If the process is in completion, the session is closed instead of cancelled.
     */
    public void cancel() throws IllegalStateException {
        if (session.getState() == PaymentProcessState.IN_COMPLETION) {
            session.closeIfFinishing();
            if (!DisplayContext.fallbackEnabled) {
                return;
            }
        }
        session.cancel();
    }

    /**
     * Completes the transaction.
     */
    public void complete() throws IllegalStateException {
        session.complete();
    }

    /**
     * Removes a state listener.
     * 
     * @param listener
     *            The listener that should no longer be invoked on state changed.
     */
    public void removeStateListener(final IPaymentProcessStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Starts the payment process flow.
     * <p>
     * Invoke this function in order to trigger the payment flow.
     */
    public void start() throws IllegalStateException {
        session.notifyDisplay();
        session.startFlow();
    }

    /**
     * Gets the resulting alias payment method.
     */
    public AliasPaymentMethod getAliasPaymentMethod() throws IllegalStateException {
        return session.getAliasPaymentMethod();
    }

    /**
     * Gets the exception that has occurred during processing the payment.
     * 
     * @see #getState()
     */
    public Exception getException() throws IllegalStateException {
        return session.getException();
    }

    /**
     * Gets the payment options.
     */
    public PaymentOptions getPaymentOptions() {
        return session.getPaymentOptions();
    }

    /**
     * Gets the current process state.
     */
    public PaymentProcessState getState() {
        return session.getState();
    }

    /**
     * Sets whether testing is enabled for this process.
     */
    public void setTestingEnabled(final boolean isTestingEnabled) {
        session.setTestingEnabled(isTestingEnabled);
    }

    /**
     * Sets whether transactions are completable manually.
     */
    public void setManualCompletionEnabled(final boolean isManuallyCompletable) throws IllegalStateException {
        session.setManualCompletionEnabled(isManuallyCompletable);
    }

    /**
     * Gives access to the state listeners of the given process.
     */
    static CopyOnWriteArrayList<IPaymentProcessStateListener> getStateListeners(final PaymentProcessAndroid process) {
        return process.stateListeners;
    }

}
