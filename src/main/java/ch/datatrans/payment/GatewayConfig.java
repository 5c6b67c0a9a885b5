/*
 * Holds the state of one payment process and runs its steps as tasks on a single worker thread, in
 * the order they were queued. The static methods give the task classes access to its private
 * fields and moves. A state change reaches the listener only through fireStateChanged. end() moves
 * the process into one of its final states only once and then closes the view and the indicator.
 * Subclasses supply the device's data before the gateway is created and carry out showing, loading
 * and closing on the device.
 */
package ch.datatrans.payment;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The payment process.
 * <p>
 * It runs its tasks one after the other off the caller's thread, talks to the gateway and tells its listener of
 * every state change. Subclasses show the payment page and give the device's data through the protected hooks.
 */
public abstract class GatewayConfig {
    /** The base address of the gateway's test system. */
    static final String TEST_URL = "https://test.payment.invalid/";
    /** The base address of the gateway's production system. */
    static final String PRODUCTION_URL = "https://payment.invalid/";
    /** The address that the payment page returns to; its success, cancel and error addresses begin with it. */
    static final String RETURN_URL = "https://return.payment.invalid/";

    static boolean verbose;

    private final Payment payment;
    private final Collection<PaymentMethod> paymentMethods;
    private final PaymentMethod paymentMethod;
    private final PaymentOptions options = new PaymentOptions();
    /**
     * With no core threads, at most one thread and an unbounded queue, ThreadPoolExecutor queues
     * every task and keeps a single thread working through them in the order they were submitted.
     * That thread ends after 1 s without work and is started again for the next task.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private PaymentListener listener;
    private PaymentGateway gateway;
    /**
     * Written on the worker and read by callers on other threads, hence volatile.
     */
    private volatile PaymentProcessState state = PaymentProcessState.NOT_STARTED;
    private volatile Exception exception;
    private AliasPaymentMethod alias;
    private String result;
    private String transactionId;
    private String signature;
    private boolean testing;
    private boolean manualCompletion;

    /**
     * Creates a process that offers the given payment methods, or all if the collection is <code>null</code>.
     */
    protected GatewayConfig(Payment payment, Collection<PaymentMethod> paymentMethods) {
        this(payment, paymentMethods, null);
    }

    /**
     * Creates a process that pays with the given payment method.
     */
    protected GatewayConfig(Payment payment, PaymentMethod paymentMethod) {
        this(payment, null, paymentMethod);
    }

    /**
     * Creates a process that only registers payment data.
     */
    protected GatewayConfig(AliasRequest request) {
        this(request.getPayment(), PaymentMethod.createMethod(request.getType()));
        // The alias-only flag is set after delegating, because the delegated constructors never
        // touch options.
        options.setAliasOnly(true);
    }

    private GatewayConfig(Payment payment, Collection<PaymentMethod> paymentMethods, PaymentMethod paymentMethod) {
        this.payment = payment;
        this.paymentMethods = paymentMethods;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Like setProcessing, this only shows or hides the loading indicator through refreshSession.
     */
    static void setBusy(GatewayConfig process, boolean busy) {
        process.refreshSession(busy);
    }

    static PaymentGateway getGateway(GatewayConfig process) {
        return process.gateway;
    }

    static Payment getPayment(GatewayConfig process) {
        return process.payment;
    }

    static PaymentOptions getOptions(GatewayConfig process) {
        return process.options;
    }

    /**
     * Keeps the address that onAuthorized later hands to handleUrl, so it has to be set before
     * onAuthorized runs.
     */
    static void setResult(GatewayConfig process, String result) {
        process.result = result;
    }

    static void setError(GatewayConfig process, Exception exception) {
        process.exception = exception;
        reportError(process);
    }

    static Exception getError(GatewayConfig process) {
        return process.exception;
    }

    /**
     * true ends the process as CANCELLED; false does nothing.
     */
    static void setFinished(GatewayConfig process, boolean finished) {
        if (finished) {
            process.end(PaymentProcessState.CANCELLED);
        }
    }

    static boolean isCompletionPending(GatewayConfig process) {
        return process.manualCompletion;
    }

    /**
     * Changes the state without telling the listener; a caller that wants the change heard follows
     * it with fireStateChanged.
     */
    static void setState(GatewayConfig process, PaymentProcessState state) {
        process.state = state;
    }

    static PaymentProcessState getState(GatewayConfig process) {
        return process.state;
    }

    /**
     * Reports the current state, not the state of a particular change, so two quick changes can
     * both be reported as the later one.
     */
    static void fireStateChanged(GatewayConfig process) {
        process.logDebug("State changed to " + process.state);
        if (process.listener != null) {
            process.listener.onEvent(process);
        }
    }

    static void completeTransaction(GatewayConfig process) {
        process.end(PaymentProcessState.COMPLETED);
    }

    /**
     * Sends the authorization for the stored transaction id and signature. A reply with no error
     * code ends the process as COMPLETED. An error code, or a BusinessException from the gateway,
     * ends it as ERROR.
     */
    static void settle(GatewayConfig process) {
        try {
            process.finishWith(process.gateway.sendAuthorization(process.options, process.transactionId,
                    process.signature));
        } catch (BusinessException e) {
            setError(process, e);
        }
    }

    /**
     * onError runs even if the process has already ended; end() then leaves the final state
     * unchanged.
     */
    static void reportError(GatewayConfig process) {
        process.onError(process.exception);
        process.end(PaymentProcessState.ERROR);
    }

    static PaymentMethod getPaymentMethod(GatewayConfig process) {
        return process.paymentMethod;
    }

    static Collection<PaymentMethod> getPaymentMethods(GatewayConfig process) {
        return process.paymentMethods;
    }

    static String getReturnUrl(GatewayConfig process) {
        return RETURN_URL;
    }

    static void setProcessing(GatewayConfig process, boolean processing) {
        process.refreshSession(processing);
    }

    /**
     * Shows the request as a page whose form the web view posts to the gateway.
     */
    static void setRequest(GatewayConfig process, PaymentRequest request) {
        byte[] page = MessageBuilder.buildForm(request).getBytes(Charset.forName("UTF-8"));
        process.showContent(request.getUrl(), page, 0, "text/html");
    }

    static void registerCard(GatewayConfig process, Payment payment, PaymentMethodCreditCard card) {
        try {
            // The registration gives the transaction id as its first value and the signature as
            // its second. Both go with the card's expiry to handleResult, which keeps an alias and
            // queues the completion.
            NamePair registration = process.gateway.registerCard(card);
            process.handleResult(registration.getFirst(), payment.getMerchantId(), registration.getSecond(),
                    Integer.toString(payment.getAmount()), card.getExpiryDateYear(), card.getExpiryDateMonth(),
                    card.getCardHolder());
        } catch (BusinessException e) {
            setError(process, e);
        }
    }

    static void setAlias(GatewayConfig process, AliasPaymentMethod alias) {
        process.alias = alias;
    }

    static void registerAlias(GatewayConfig process, Payment payment, AliasPaymentMethodCreditCard card) {
        // The indicator is shown before the page loads the alias request; refresh() hides it
        // again.
        PaymentRequest request = process.gateway.buildAliasRequest(payment, card, RETURN_URL);
        setProcessing(process, true);
        setRequest(process, request);
    }

    static AliasPaymentMethod getAliasCard(GatewayConfig process) {
        return process.alias;
    }

    static void finishAlias(GatewayConfig process) {
        try {
            // Sends the alias with the payment data; the result decides between COMPLETED and
            // ERROR, as in settle.
            process.finishWith(process.gateway.sendAliasAuthorization(process.options, process.payment.getMerchantId(),
                    process.payment, process.alias, PaymentGateway.signature));
        } catch (BusinessException e) {
            setError(process, e);
        }
    }

    static void handleTwint(GatewayConfig process) {
        // Runs AuthorizeTask directly on the calling thread instead of queueing it on the worker.
        new AuthorizeTask(process).run();
    }

    /**
     * Sets the listener that hears every state change.
     */
    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the process: the payment request is built and shown off the caller's thread.
     *
     * @throws IllegalStateException If the process has been started before.
     */
    public synchronized void startFlow() throws IllegalStateException {
        // Because the method is synchronized, two concurrent starts cannot both pass this check;
        // the second one throws.
        if (state != PaymentProcessState.NOT_STARTED) {
            throw new IllegalStateException("The payment process has already been started");
        }
        // The map is a copy of the device data, so the four keys put next replace any keys of the
        // same name that came from getDeviceInfo.
        Map<String, String> params = new HashMap<String, String>(getDeviceInfo());
        params.put("platform", getPlatform());
        params.put("userAgent", buildUserAgent());
        params.put("deviceLanguage", getDeviceLanguage());
        // testing is read only here, so setTestingEnabled has an effect only before startFlow;
        // likewise, certificate pinning has to be enabled in the options before this call.
        gateway = new PaymentGateway(params, payment.getMerchantId(), testing ? TEST_URL : PRODUCTION_URL, false);
        state = PaymentProcessState.STARTED;
        fireStateChanged(this);
        if (options.isCertificatePinning()) {
            // Queued before the transaction task, so the single worker finishes setting up SSL
            // before the transaction starts. A failure is only stored in exception and does not
            // end the process.
            run(new Runnable() {
                @Override
                public void run() {
                    try {
                        gateway.initSsl();
                    } catch (Exception e) {
                        exception = e;
                    }
                }
            });
        }
        run(new TransactionTask(this));
    }

    /**
     * Stops the payment page and cancels the process.
     */
    public void cancel() {
        // abort() stops the page right away on the caller's thread. The cancel task waits on the
        // worker behind any tasks queued before it.
        abort();
        run(new CancelTask(this));
    }

    /**
     * Settles a transaction that waits for its manual completion.
     *
     * @throws IllegalStateException If the process is not in {@link PaymentProcessState#BEFORE_COMPLETION}.
     */
    public void complete() throws IllegalStateException {
        // The check runs on the caller's thread, and the worker can still change the state before
        // SettlementTask runs.
        if (state != PaymentProcessState.BEFORE_COMPLETION) {
            throw new IllegalStateException("The payment process is not waiting for its completion");
        }
        run(new SettlementTask(this));
    }

    public PaymentProcessState getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }

    public AliasPaymentMethod getAliasPaymentMethod() {
        return alias;
    }

    public PaymentOptions getPaymentOptions() {
        return options;
    }

    public void setTestingEnabled(boolean testing) {
        this.testing = testing;
    }

    public void setManualCompletionEnabled(boolean manualCompletion) {
        this.manualCompletion = manualCompletion;
    }

    /**
     * Hides the loading indicator once the payment page is done.
     */
    void refresh() {
        // Hides the indicator that setBusy or setProcessing showed.
        refreshSession(false);
    }

    /**
     * Keeps the initialized transaction and hands its address on to the app that continues it.
     */
    void onAuthorized(String transactionId, String signature) {
        this.transactionId = transactionId;
        this.signature = signature;
        // result is whatever setResult stored last; if it was never called, handleUrl gets null.
        handleUrl(result);
    }

    boolean isRunnable() {
        // Both must hold: the subclass allows running and the process is not already in a final
        // state.
        return isEnabled() && !isEnded();
    }

    protected void reportError(Exception exception) {
        setError(this, exception);
    }

    /**
     * Keeps the payment page's result and completes the transaction.
     */
    protected void handleResult(String transactionId, String merchantId, String signature, String amount,
            Integer expiryYear, Integer expiryMonth, String cardText) {
        this.transactionId = transactionId;
        this.signature = signature;
        // An alias is kept only when the process was built around a single payment method and both
        // expiry parts are known. For example, year 2027 and month 3 give an alias card whose
        // alias is the transaction id and whose expiry is 3/2027.
        if (paymentMethod != null && expiryYear != null && expiryMonth != null) {
            alias = new AliasPaymentMethodCreditCard(paymentMethod.getType(), transactionId, expiryMonth, expiryYear);
        }
        // The completion is queued on the worker, so it runs after any task that was queued
        // earlier.
        run(new CompletionTask(this));
    }

    /** The address that the payment page goes to when the customer cancels. */
    protected String getStartUrl() {
        // The cancel address; the overriding methods and RETURN_URL together set the three return
        // addresses.
        return RETURN_URL + "cancel";
    }

    /** The address that the payment page goes to when the payment is authorized. */
    protected String getSuccessUrl() {
        return RETURN_URL + "success";
    }

    /** The address that the payment page goes to when the payment fails. */
    protected String getFailureUrl() {
        return RETURN_URL + "error";
    }

    protected Exception errorFromCode(int code) {
        return new BusinessException("The payment page reported error " + code, code);
    }

    protected Exception errorFromMessage(String message) {
        return new ConnectionException(message, null);
    }

    /**
     * Hands the address on to the app that handles it.
     */
    protected void handleUrl(String url) {
        fetchResult(url, transactionId);
    }

    protected void onError(Exception exception) {
        logWarning("The payment process failed", exception);
    }

    protected void onClose() {
        logDebug("The payment process has ended");
    }

    protected abstract Map<String, String> getDeviceInfo();

    protected abstract String getPlatform();

    protected abstract String buildUserAgent();

    protected abstract String getDeviceLanguage();

    /** Shows the content, a page of the given type, in the payment page's view. */
    protected abstract void showContent(String url, byte[] data, int code, String type);

    /** Shows or hides the loading indicator. */
    protected abstract void refreshSession(boolean open);

    /** Puts the payment page's view on screen. */
    protected abstract void attachWebView();

    /** Starts the app that handles the given address. */
    protected abstract void fetchResult(String url, String transactionId);

    /** Stops the payment page. */
    protected abstract void abort();

    /** Closes the payment page's view, stopping it first if asked to. */
    protected abstract void scheduleDismiss(boolean stop);

    /** Closes the loading indicator for good. */
    protected abstract void closeSession();

    /** Closes the loading indicator if the app is finishing. */
    protected abstract void closeIfFinishing();

    protected abstract void logDebug(String message);

    protected abstract void logWarning(String message, Throwable throwable);

    /** Tells whether the process may run. */
    protected abstract boolean isEnabled();

    /**
     * These three are the final states; end() stops at any of them, and isRunnable is false once
     * one is reached.
     */
    private boolean isEnded() {
        return state == PaymentProcessState.COMPLETED || state == PaymentProcessState.CANCELLED
                || state == PaymentProcessState.ERROR;
    }

    /**
     * Ends the process in the given state, once, and closes its page and indicator.
     */
    private void end(PaymentProcessState end) {
        // The check and the write happen together under the lock, so when a cancel and an error
        // race, only the first one sets the final state and the other returns here.
        synchronized (this) {
            if (isEnded()) {
                return;
            }
            state = end;
        }
        // The listener and the closing steps run outside the lock, so a listener that calls back
        // into the process does not hold it.
        fireStateChanged(this);
        scheduleDismiss(true);
        closeSession();
        onClose();
    }

    private void finishWith(ErrorDetails error) {
        // A reply with no error comes back as null and completes the process; an error becomes a
        // BusinessException carrying its code and message.
        if (error != null) {
            setError(this, new BusinessException(error.getMessage(), error.getCode()));
        } else {
            completeTransaction(this);
        }
    }

    /**
     * Runs the task on the process' worker thread; a task that fails ends the process in an error.
     */
    private void run(final Runnable task) {
        // Every task goes through this wrapper, so a RuntimeException never escapes to the pool.
        // It becomes setError instead, which logs it and ends the process as ERROR unless the
        // process has already ended.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    setError(GatewayConfig.this, e);
                }
            }
        });
    }
}
