/*
 * Adapts the payment gateway flow to Android by supplying user-agent, platform and device data,
 * logging, a SessionHelper indicator, and the GuardedWebView that shows the payment pages. The
 * Handler and thread id captured in each constructor tie posted work, such as ShowContentTask and
 * DismissTask, to the thread that created the controller. The stopped flag is shared by abort and
 * showContent, both synchronized on the controller, so showContent posts nothing after abort until
 * the flag is reset through setStopped. Static accessors at the end let package helpers reach
 * private state and protected gateway methods.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.GatewayConfig;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class WebPaymentController extends GatewayConfig {
	static final String TAG;
	private static final String[] strings;

	static {
		// The first entry decodes to the log tag, the remaining ones fill the string table.
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// One slot fewer than the encoded table because entry 0 goes to TAG, so strings[n] comes
		// from encoded entry n+1.
		final String[] decoded = new String[12];
		String tag = null;
		for (int entry = 0; entry < encoded.length; entry++) {
			char[] chars = encoded[entry].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int key;
				// The key depends only on the character position modulo 5, so position 5 uses the
				// same key as position 0, and position 7 the same as position 2.
				switch (position % 5) {
					case 0:
						key = 121;
						break;
					case 1:
						key = 108;
						break;
					case 2:
						key = 16;
						break;
					case 3:
						key = 50;
						break;
					default:
						key = 76;
						break;
				}
				// XOR with a fixed key is its own inverse, so a single pass per character restores
				// it.
				chars[position] = (char) (chars[position] ^ key);
				position++;
			}
			// Interned so equal values share one String instance.
			String value = new String(chars).intern();
			if (entry == 0) {
				tag = value;
			} else {
				decoded[entry - 1] = value;
			}
		}
		TAG = tag;
		strings = decoded;
	}

	private boolean stopped;

	private DisplayContext displayContext;
	private Handler handler;
	private GuardedWebView webView;
	private SessionHelper session;
	private long threadId;

	WebPaymentController(DisplayContext displayContext, Payment payment, Collection<PaymentMethod> paymentMethods)
			throws IllegalArgumentException {
		super(payment, paymentMethods);
		// A null display context is rejected before any field is set or the context is used.
		if (displayContext == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		this.displayContext = displayContext;
		this.displayContext.createDialog(this);
		// A Handler created with no arguments binds to the current thread's Looper, so this thread
		// must have one, and every task posted later runs on it.
		this.handler = new Handler();
		// Recorded so attachWebView can tell whether it runs on the constructing thread.
		this.threadId = Thread.currentThread().getId();
		this.session = new SessionHelper(this.displayContext.getContext(), getNetworkMessage());
	}

	/**
	 * Same setup as the collection constructor, for a single payment method.
	 */
	WebPaymentController(DisplayContext displayContext, Payment payment, PaymentMethod paymentMethod)
			throws IllegalArgumentException {
		super(payment, paymentMethod);
		if (displayContext == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		this.displayContext = displayContext;
		this.displayContext.createDialog(this);
		this.handler = new Handler();
		this.threadId = Thread.currentThread().getId();
		this.session = new SessionHelper(this.displayContext.getContext(), getNetworkMessage());
	}

	/**
	 * Same setup again, for an alias request instead of a payment.
	 */
	public WebPaymentController(DisplayContext displayContext, AliasRequest aliasRequest) {
		super(aliasRequest);
		if (displayContext == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		this.displayContext = displayContext;
		this.displayContext.createDialog(this);
		this.handler = new Handler();
		this.threadId = Thread.currentThread().getId();
		this.session = new SessionHelper(this.displayContext.getContext(), getNetworkMessage());
	}

	@Override
	protected String buildUserAgent() {
		// Joins strings[11], the OS release, strings[10] and the target SDK; the last part is
		// empty when the package lookup fails.
		return new StringBuilder(strings[11]).append(Build.VERSION.RELEASE)
				.append(strings[10]).append(this.getTargetSdk()).toString();
	}

	@Override
	protected String getPlatform() {
		return strings[2];
	}

	@Override
	protected Map<String, String> getDeviceInfo() {
		boolean fallbackEnabled = DisplayContext.fallbackEnabled;
		// A fresh map is built on each call, so callers may change it without affecting later
		// results.
		Map<String, String> map = new HashMap<String, String>();

		map.put(strings[8], strings[6]);
		map.put(strings[7], strings[2]);
		map.put(strings[4], Build.MANUFACTURER);
		map.put(strings[3], Build.MODEL);
		map.put(strings[1], Build.VERSION.RELEASE);
		map.put(strings[5], Integer.toString(Build.VERSION.SDK_INT));
		// May be an empty string, as getTargetSdk returns one when the package is not found.
		map.put(strings[9], this.getTargetSdk());
		if (!PaymentMethod.enabled) {
			return map;
		}

		DisplayContext.fallbackEnabled = !fallbackEnabled;
		return map;
	}

	@Override
	protected void logDebug(String message) {
		Log.d(TAG, message);
	}

	@Override
	protected void logWarning(String message, Throwable throwable) {
		if (throwable == null) {
			Log.w(TAG, message);
			if (!DisplayContext.fallbackEnabled) {
				return;
			}
		}
		Log.w(TAG, message, throwable);
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected void closeSession() {
		ViewHelper.dismiss(this.session);
	}

	@Override
	protected void closeIfFinishing() {
		Context context = this.displayContext.getContext();
		// Only an Activity can report that it is finishing; any other context leaves the session
		// untouched.
		if (!(context instanceof Activity)) {
			return;
		}
		if (((Activity) context).isFinishing()) {
			ViewHelper.dismiss(this.session);
		}
	}

	@Override
	protected void scheduleDismiss(boolean stop) {
		// Posted rather than run directly, so the dismissal happens on the Handler's thread
		// whichever thread calls this.
		DismissTask task = new DismissTask(this, stop);
		this.handler.post(task);
	}

	@Override
	protected void refreshSession(boolean open) {
		// With open true the session indicator is opened; with open false it is closed.
		if (open) {
			this.session.open();
			if (!DisplayContext.fallbackEnabled) {
				return;
			}
		}
		this.session.close();
	}

	@Override
	protected synchronized void abort() {
		this.stopped = true;
		// webView stays null until setWebView has stored one.
		if (this.webView != null) {
			this.webView.stopLoading();
		}
	}

	@Override
	protected void attachWebView() {
		// The handler is only passed on when called from another thread than the creating one.
		Handler callbackHandler;
		if (Thread.currentThread().getId() == this.threadId) {
			callbackHandler = null;
		} else {
			callbackHandler = this.handler;
		}
		this.displayContext.showViewWithHandler(this.webView, callbackHandler);
	}

	@Override
	protected synchronized void showContent(String url, byte[] data, int code, String type) {
		// Once abort has set stopped, the content is dropped instead of posted.
		if (!this.stopped) {
			ShowContentTask task = new ShowContentTask(this, type, code, url, data);
			this.handler.post(task);
			// The session indicator is opened right after the content task is queued.
			refreshSession(true);
		}
	}

	@Override
	protected void fetchResult(String url, String unused) {
		new ResultLoader(this).load(this.displayContext.getCurrentActivity(), url);
	}

	@Override
	protected void onClose() {
		super.onClose();
	}

	@Override
	protected void onError(Exception exception) {
		super.onError(exception);
	}

	@Override
	protected String getDeviceLanguage() {
		// Yields the language code of the default locale, for example "de" for a German locale.
		return Locale.getDefault().getLanguage();
	}

	protected void notifyDisplay() {
		this.displayContext.getCurrentActivity();
	}

	@SuppressLint("NewApi")
	private GuardedWebView createWebView() {
		GuardedWebView view = new GuardedWebView(this.displayContext.getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		view.setTimeout(40000);
		WebSettings settings = view.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from Honeycomb on, so older devices skip it; this is
		// why NewApi is suppressed on the method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}

		// Page navigation is handled by PaymentPageClient, which is given this controller.
		view.setWebViewClient(new PaymentPageClient(this));
		view.setWebChromeClient(new WebChromeClient());
		return view;
	}

	private String getNetworkMessage() {
		// Read once per constructor and handed to the SessionHelper created there.
		return this.displayContext.getResourceProvider().getNWIndicatorMessageText(this.displayContext.getContext());
	}

	private String getTargetSdk() {
		String targetSdk;
		try {
			Context context = this.displayContext.getContext();
			targetSdk = Integer.toString(context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0).targetSdkVersion);
		} catch (PackageManager.NameNotFoundException e) {
			targetSdk = "";
		}
		return targetSdk;
	}

	/**
	 * The static accessors below give package helpers access to private fields and protected
	 * GatewayConfig methods and add no checks of their own.
	 */
	static boolean isStopped(WebPaymentController controller) {
		return controller.stopped;
	}

	static String startUrlOf(WebPaymentController controller) {
		return controller.getStartUrl();
	}

	static void setStopped(WebPaymentController controller, boolean stopped) {
		controller.stopped = stopped;
	}

	static void reportErrorOf(WebPaymentController controller, Exception exception) throws IllegalArgumentException {
		controller.reportError(exception);
	}

	static void handleResultOf(WebPaymentController controller, String transactionId, String merchantId, String signature,
			String amount, Integer expiryYear, Integer expiryMonth, String cardText) {
		controller.handleResult(transactionId, merchantId, signature, amount, expiryYear, expiryMonth, cardText);
	}

	static String successUrlOf(WebPaymentController controller) {
		return controller.getSuccessUrl();
	}

	static String failureUrlOf(WebPaymentController controller) {
		return controller.getFailureUrl();
	}

	static Exception errorFromCodeOf(WebPaymentController controller, int code) {
		return controller.errorFromCode(code);
	}

	static void handleUrlOf(WebPaymentController controller, String url) {
		controller.handleUrl(url);
	}

	static Exception errorFromMessageOf(WebPaymentController controller, String message) {
		return controller.errorFromMessage(message);
	}

	static DisplayContext displayContextOf(WebPaymentController controller) {
		return controller.displayContext;
	}

	static void completeOf(WebPaymentController controller) throws IllegalStateException {
		controller.complete();
	}

	/**
	 * Returns null until setWebView has been called.
	 */
	static GuardedWebView webViewOf(WebPaymentController controller) {
		return controller.webView;
	}

	static GuardedWebView createWebViewOf(WebPaymentController controller) {
		return controller.createWebView();
	}

	static void setWebView(WebPaymentController controller, GuardedWebView webView) {
		controller.webView = webView;
	}
}
