package ch.datatrans.payment.android;

/**
 * Listen for changes of the payment state of a {@link PaymentProcessAndroid}.
 * <p>
 * Access to all relevant data regarding the payment process is given via the payment process' methods.
 */
public interface IPaymentProcessStateListener {

	/**
	 * Occurs if the payment process state changed.
	 * 
	 * @param process
	 *            The payment process.
	 */
	void paymentProcessStateChanged(final PaymentProcessAndroid process);

}
