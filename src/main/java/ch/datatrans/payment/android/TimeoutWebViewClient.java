/*
 * Wraps another WebViewClient, forwarding each overridden callback to an optional delegate while
 * timing page loads. A page start records its URL and arms a one-shot Timer that runs an
 * IdleTimerTask built with this client after timeoutMillis; the finish of that same URL, a load
 * error, an HTTP auth request or an SSL error disarms it. After each finished page an optional
 * script, formatted by RatioFormatter with the view's width in density-independent pixels, is run
 * in the page. Timer changes go through the synchronized cancelTimer and restartTimer, and the
 * static Of helpers give other package classes access to the private state.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;

import app.net.secure.RatioFormatter;

/*
 * Monitors page loads and issues a timeout if not finished correctly.
 */
class TimeoutWebViewClient extends WebViewClient {
    final GuardedWebView owner;

    /**
     * Prefix put before the formatted script when it is run by loading it as a URL on releases
     * older than KitKat.
     */
    private static final String urlPrefix;

    static {
        // Decoded once at class load with the position-keyed XOR in decode below.
        urlPrefix = decode("");
    }

    /*
     * XORs every character with a key chosen by its position.
     */
    private static String decode(final String encoded) {
        // Same scheme as elsewhere in the package but with its own five keys: index 6 uses 6 % 5 =
        // 1, so key 83.
        final char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Receives every forwarded callback; when null the callbacks only drive the timer and script,
     * and the boolean ones return false.
     */
    private WebViewClient delegate;

    /**
     * One-shot timer for the current page load; null whenever no timeout is pending.
     */
    private Timer timer;
    /**
     * Zero, the default, or a negative value makes restartTimer schedule nothing, so timeouts are
     * off until set.
     */
    private int timeoutMillis;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the client must be created
     * on a thread that has one, such as the main thread.
     */
    private Handler handler;

    private WebView webView;

    /**
     * URL whose finish disarms the timer; cleared once that page finishes.
     */
    private String currentUrl;
    private String script;
    /**
     * Passed to RatioFormatter with the script and, on KitKat and later without the fallback flag,
     * also used as the viewport width.
     */
    private int scriptMode;

    TimeoutWebViewClient(
            final GuardedWebView owner,
            final WebView webView) {
        super();
        this.owner = owner;
        this.webView = webView;
        this.handler = new Handler();
    }

    @Override
    public void doUpdateVisitedHistory(
        final WebView view,
        final String url,
        final boolean isReload) {
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(
            final WebView view,
            final Message dontResend,
            final Message resend) {
        if (delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(
            final WebView view,
            final String url) {
        if (delegate != null) {
            delegate.onLoadResource(view, url);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void onPageFinished(final WebView view, final String url) {
        final boolean fallbackEnabled = DisplayContext.fallbackEnabled;

        // Only the finish of the URL that armed the timer, or that URL plus a fragment, cancels
        // it; finishes for other URLs leave it running.
        if (isSameUrl(currentUrl, url)) {
            currentUrl = null;
            cancelTimer();
        }

        if (script != null) {
            // Dividing pixels by density gives density-independent pixels, e.g. a 1080 px wide
            // view at density 3.0 gives 360.
            final float density =
                    webView.getContext().getResources().getDisplayMetrics().density;
            final float viewportWidth =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    (fallbackEnabled ? webView.getWidth() / density : scriptMode) : webView.getWidth() / density;
            final String formattedScript =
                    RatioFormatter.formatRatio(scriptMode, viewportWidth, script);
            // evaluateJavascript exists only from KitKat on, so older releases run the script by
            // loading urlPrefix plus the script as a URL.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl(urlPrefix + formattedScript);

                if (fallbackEnabled) {
                    webView.evaluateJavascript(formattedScript, null);
                }
            } else {
                // The result callback is null, so whatever the script returns is discarded.
                webView.evaluateJavascript(formattedScript, null);
           }
        }

        // The delegate sees the finish only after the timer and script handling.
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    /*
     * Check if both urls point to the same resource. Returns true if URLs are
     * equal or if the second one is the first one followed by a fragment.
     */
    private boolean isSameUrl(final String url1, final String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }

        if (url1.equals(url2)) {
            return true;
        }

        // url2 is longer than url1 here, since equal strings returned above, so
        // charAt(url1.length()) stays in range.
        if (url2.startsWith(url1) && url2.charAt(url1.length()) == '#') {
            return true;
        }

        return false;
    }

    @Override
    public synchronized void onPageStarted(
            final WebView view,
            final String url,
            final Bitmap favicon) {
        // Each start replaces the tracked URL and rearms the timer, so only the latest page load
        // is timed.
        currentUrl = url;
        restartTimer();
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(
            final WebView view,
            final int errorCode,
            final String description,
            final String failingUrl) {
        // The timer is cancelled and loading stopped before the delegate sees the error, so no
        // timeout fires for a load already reported as failed.
        cancelTimer();
        webView.stopLoading();
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(
            final WebView view,
            final HttpAuthHandler handler,
            final String host,
            final String realm) {
        // Waiting for credentials is not counted against the load timeout.
        cancelTimer();
        if (delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(
            final WebView view,
            final SslErrorHandler handler,
            final SslError error) {
        cancelTimer();
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(
            final WebView view,
            final float oldScale,
            final float newScale) {
        if (delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(
            final WebView view,
            final Message cancelMsg,
            final Message continueMsg) {
        if (delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(
            final WebView view,
            final KeyEvent event) {
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(
            final WebView view,
            final KeyEvent event) {
        // Without a delegate, false leaves the key event and the URL load to the WebView's default
        // handling.
        if (delegate != null) {
            return delegate.shouldOverrideKeyEvent(view, event);
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(
            final WebView view,
            final String url) {
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        } else {
            return false;
        }
    }

    /**
     * Stops the timer.
     */
    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private synchronized void restartTimer() {
        // Cancelling first keeps at most one timer pending; a new Timer is made each time because
        // a cancelled java.util.Timer accepts no further tasks.
        cancelTimer();
        if (timeoutMillis > 0) {
            timer = new Timer();
            timer.schedule(new IdleTimerTask(this), timeoutMillis);
        }
    }

    /**
     * Gets the delegate that receives the forwarded callbacks.
     *
     * @return the delegate
     */
    private WebViewClient getDelegate() {
        return delegate;
    }

    /**
     * Sets the delegate that receives the forwarded callbacks.
     *
     * @param delegate the delegate to set
     */
    private void setDelegate(final WebViewClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Setting the URL rearms the timer exactly as a page start does.
     */
    private void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
        restartTimer();
    }

    /**
     * Gets the timeout in milliseconds used for the page load timer.
     *
     * @return the timeout
     */
    private synchronized int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets the timeout in milliseconds used for the page load timer.
     *
     * @param timeout the timeout to set
     */
    private synchronized void setTimeoutMillis(int timeout) {
        this.timeoutMillis = timeout;
    }

    /**
     * Not synchronized; the new values take effect at the next onPageFinished.
     */
    private void setScript(final String script, final int scriptMode) {
        this.script = script;
        this.scriptMode = scriptMode;
    }

    /**
     * Static helpers let other classes in the package reach the private members without widening
     * their access.
     */
    static void setUrlOf(final TimeoutWebViewClient client, final String url) {
        client.setCurrentUrl(url);
    }

    static WebViewClient getDelegateOf(final TimeoutWebViewClient client) {
        return client.getDelegate();
    }

    static void setDelegateOf(final TimeoutWebViewClient client, final WebViewClient delegate) {
        client.setDelegate(delegate);
    }

    static void cancelTimerOf(final TimeoutWebViewClient client) {
        client.cancelTimer();
    }

    static int getTimeoutMillisOf(final TimeoutWebViewClient client) {
        return client.getTimeoutMillis();
    }

    static void setTimeoutMillisOf(final TimeoutWebViewClient client, final int timeout) {
        client.setTimeoutMillis(timeout);
    }

    static void setScriptOf(final TimeoutWebViewClient client, final String script, final int scriptMode) {
        client.setScript(script, scriptMode);
    }

    static String currentUrlOf(final TimeoutWebViewClient client) {
        return client.currentUrl;
    }

    /**
     * The handler is bound to the thread that built this client, so work posted through it runs on
     * that thread.
     */
    static Handler handlerOf(final TimeoutWebViewClient client) {
        return client.handler;
    }
}
