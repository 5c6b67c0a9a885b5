/*
 * Wraps a WebView so that one TimeoutWebViewClient, installed in the constructor, stays between
 * the view and whatever client the app sets. Loading a URL that starts with either stored prefix
 * records that URL on the wrapper client, and stopping a load cancels the wrapper's timer. Timeout
 * values and a script with a retry count are passed to the wrapper through its static accessors. A
 * client the app sets is kept as the wrapper's delegate rather than replacing it.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view whose client calls are routed through a {@link TimeoutWebViewClient}.
 */
final class GuardedWebView extends WebView {

    /**
     * Filled once by the static block below; isPaymentUrl reads index 0 and index 1.
     */
    private static final String[] prefixes;

    static {
        String[] encoded = { "", "" };
        prefixes = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            prefixes[index] = decode(encoded[index]);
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
                key = 18;
                break;
            case 1:
                key = 100;
                break;
            case 2:
                key = 19;
                break;
            case 3:
                key = 58;
                break;
            default:
                key = 21;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static boolean isPaymentUrl(final String url) {
        // A null URL yields false instead of throwing.
        return url != null ? url.startsWith(prefixes[0]) || url.startsWith(prefixes[1]) : false;
    }

    private TimeoutWebViewClient client;

    public GuardedWebView(final Context context) {
        super(context);
        // The super method is called directly, because the override below would only set a
        // delegate on the wrapper instead of installing it.
        super.setWebViewClient(client = new TimeoutWebViewClient(this, this));
    }

    @Override
    public void loadData(final String data, final String mimeType, final String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
            final String encoding, final String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(final String url) {
        // Only URLs with a matching prefix are recorded; other URLs load without touching the
        // wrapper.
        if (isPaymentUrl(url)) {
            TimeoutWebViewClient.setUrlOf(client, url);
        }
        super.loadUrl(url);
    }

    public WebViewClient getWebViewClient() {
        return TimeoutWebViewClient.getDelegateOf(client);
    }

    @Override
    public void setWebViewClient(final WebViewClient webViewClient) {
        // The wrapper stays installed on the view, and getWebViewClient returns this delegate.
        TimeoutWebViewClient.setDelegateOf(client, webViewClient);
    }

    @Override
    public void stopLoading() {
        TimeoutWebViewClient.cancelTimerOf(client);
        super.stopLoading();
    }

    int getTimeout() {
        return TimeoutWebViewClient.getTimeoutMillisOf(client);
    }

    void setTimeout(final int timeout) {
        TimeoutWebViewClient.setTimeoutMillisOf(client, timeout);
    }

    void evaluateScript(final String javaScript, final int retryCount) {
        TimeoutWebViewClient.setScriptOf(client, javaScript, retryCount);
    }
}
