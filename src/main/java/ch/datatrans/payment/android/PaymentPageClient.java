/*
 * Watches page loads in a WebView that shows a payment page and turns navigations to the owning
 * controller's success, start and failure URLs into result, cancellation and error reports on that
 * controller. Both page callbacks lock the owner, ignore URLs that GuardedWebView.isPaymentUrl
 * rejects and return early once the owner is marked stopped, so only the first terminal navigation
 * is acted on. On success the query string is split into a map by parseQuery and its values are
 * handed to handleResultOf. Load and SSL errors are reported through reportErrorOf, and all text
 * constants come from the STRINGS table built at class load.
 */
package ch.datatrans.payment.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/*
* Listener for page load events.
*/
class PaymentPageClient extends WebViewClient {
    /**
     * Controller whose stop flag, URLs and session drive every decision here; it is also the
     * monitor the page callbacks lock on.
     */
    final WebPaymentController owner;
    /**
     * Decoded constants looked up by index; they serve as query keys, a log tag, message text and
     * URLs to load.
     */
    private static final String[] STRINGS;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Every entry is decoded once when the class loads, so the callbacks only index into the
        // finished array.
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    /*
     * XORs every character with a key chosen by its position.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        // Keys cycle through five values by position, e.g. index 7 gets 7 % 5 = 2 and so key 45;
        // since XOR is its own inverse, the same routine both encodes and decodes.
        int i = 0;
        while (i < chars.length) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    PaymentPageClient(final WebPaymentController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Holding the owner's monitor keeps this from interleaving with onPageStarted and any
        // other code that locks the same controller.
        synchronized (owner) {
            if (!GuardedWebView.isPaymentUrl(url)) {
                return;
            }

            if (WebPaymentController.isStopped(owner)) {
                return;
            }

            // refreshSession gets false when a page finishes, true when a non-terminal page
            // starts.
            owner.refreshSession(false);
            view.requestFocusFromTouch();
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Read once before locking, so every branch of this call sees the same value of the flag.
        final boolean fallbackEnabled = DisplayContext.fallbackEnabled;

        synchronized (owner) {
            if (!GuardedWebView.isPaymentUrl(url)) {
                return;
            }

            if (WebPaymentController.isStopped(owner)) {
                return;
            }

            // Marking the owner stopped before halting the load makes any later callback for this
            // session return at the isStopped check.
            if (url.startsWith(WebPaymentController.successUrlOf(owner))) {
                WebPaymentController.setStopped(owner, true);
                view.stopLoading();

                // A malformed URL makes parseQuery throw IllegalArgumentException, which leaves
                // this method with the owner already stopped.
                final Map<String, String> params = parseQuery(url);
                final String transactionId = params.get(STRINGS[9]);
                // Without a transaction id the navigation is reported as an error instead of a
                // result, and the session stays stopped.
                if (transactionId == null) {
                    WebPaymentController.reportErrorOf(
                            owner,
                            new RuntimeException(STRINGS[6]));
                    return;
                }

                final String merchantId = params.get(STRINGS[10]);
                final String sign = params.get(STRINGS[11]);
                final String amount = params.get(STRINGS[12]);
                final String expYear = params.get(STRINGS[7]);
                final Integer yearPlus2000;
                if (expYear == null) {
                    yearPlus2000 = fallbackEnabled ? Integer.parseInt(expYear) + 2000 : null;
                } else {
                    // The year parameter is shifted by 2000, so a value of 25 becomes 2025.
                    yearPlus2000 = Integer.parseInt(expYear) + 2000;
                }
                final String expMonth = params.get(STRINGS[13]);
                final Integer expMonthAsInt;
                if (expMonth == null) {
                    expMonthAsInt = fallbackEnabled ? Integer.parseInt(expMonth) : null;
                } else {
                    expMonthAsInt = Integer.parseInt(expMonth);
                }

                // The two optional parts are joined with one space: parts "A" and "B" give "A B",
                // the second part alone gives " B".
                String cardText = "";

                String firstPart = params.get(STRINGS[5]);
                if (firstPart != null) {
                    cardText += firstPart;
                }

                String secondPart = params.get(STRINGS[15]);
                if (secondPart != null) {
                    cardText += " " + secondPart;
                }

                WebPaymentController.handleResultOf(
                        owner,
                        transactionId,
                        merchantId,
                        sign,
                        amount,
                        yearPlus2000,
                        expMonthAsInt,
                        cardText);
                // Without the fallback flag one terminal branch ends the call; with it the later
                // URL checks and refreshSession(true) still run.
                if (!fallbackEnabled) {
                    return;
                }
            }

            // A navigation back to the start URL means the user left the payment page, so loading
            // stops and owner.cancel() is called.
            if (url.startsWith(WebPaymentController.startUrlOf(owner))) {
                // cancellation

                WebPaymentController.setStopped(owner, true);
                view.stopLoading();
                owner.cancel();
                if (!fallbackEnabled) {
                    return;
                }
            }

            if (url.startsWith(WebPaymentController.failureUrlOf(owner))) {
                // error page

                WebPaymentController.setStopped(owner, true);
                view.stopLoading();

                final Map<String, String> params = parseQuery(url);
                final String errorCode = params.get(STRINGS[14]);
                // -1 stands for a missing or unparsable code; a bad value is logged and
                // errorFromCodeOf still receives -1.
                int errorCodeAsInt = -1;
                if (errorCode != null) {
                    try {
                        errorCodeAsInt = Integer.parseInt(errorCode);
                    } catch (final NumberFormatException e) {
                        Log.e(STRINGS[3],
                              STRINGS[16] + errorCode);
                    }
                }

                final Exception e = WebPaymentController.errorFromCodeOf(
                        owner,
                        errorCodeAsInt);
                WebPaymentController.reportErrorOf(owner, e);
                if (!fallbackEnabled) {
                    return;
                }
            }

            // A URL that merely contains STRINGS[8] anywhere stops the session and hands
            // STRINGS[4] to handleUrlOf.
            if (url.contains(STRINGS[8])) {
                WebPaymentController.setStopped(owner, true);
                view.stopLoading();
                WebPaymentController.handleUrlOf(owner, STRINGS[4]);
                if (!fallbackEnabled) {
                    return;
                }
            }

            // Reached for pages matching no terminal URL, or after a terminal branch when the
            // fallback flag is set.
            owner.refreshSession(true);
        }
    }

    @Override
    public void onReceivedError(
            final WebView view,
            final int httpStatusCode,
            final String errorDescription,
            final String failingUrl) {
        // Unlike the page callbacks, this runs without locking the owner or checking its stop
        // flag, so an error is reported even after a result.
        view.stopLoading();

        owner.refreshSession(false);
        // The failed page is replaced by loading STRINGS[2] before the error is turned into an
        // exception via errorFromMessageOf.
        view.loadUrl(STRINGS[2]);

        final Exception e =
                WebPaymentController.errorFromMessageOf(owner, errorDescription);
        WebPaymentController.reportErrorOf(owner, e);
    }

    @Override
    public void onReceivedSslError(
            final WebView view,
            final SslErrorHandler handler,
            final SslError error) {
        // The load is always cancelled on a certificate problem, never continued; the SslError
        // text becomes part of the reported exception's message.
        handler.cancel();

        final SSLException e = new SSLException(STRINGS[1] + error.toString());
        WebPaymentController.reportErrorOf(owner, e);
    }

    /**
     * A URL without a query yields an empty map; entries whose split gives fewer than two parts
     * are skipped, and a repeated key keeps the last value, as HashMap.put overwrites.
     */
    private Map<String, String> parseQuery(final String url) {
        final boolean fallbackEnabled = DisplayContext.fallbackEnabled;
        try {
            final Map<String, String> params = new HashMap<String, String>();

            final URL urlWrapper = new URL(url);
            final String query = urlWrapper.getQuery();
            if (query != null) {
                final String[] kvStrings = query.split("");
                if (kvStrings != null) {
                    final int kvLength = kvStrings.length;
                    // with the fallback flag set, the first entry is read without a bounds check
                    for (int i = 0; fallbackEnabled && i == 0 || i < kvLength; i++) {
                        final String[] kvArray = kvStrings[i].split("");
                        if (kvArray.length > 1) {
                            params.put(kvArray[0], kvArray[1]);
                        }
                    }
                }
            }

            return params;
        } catch (final MalformedURLException e) {
            // The malformed-URL cause is not attached; callers only see STRINGS[0] as the message.
            throw new IllegalArgumentException(STRINGS[0]);
        }
    }
}
