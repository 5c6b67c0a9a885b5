/*
 * On the main thread, loads one piece of content into the controller's web view. On the first run
 * the view is made, stored in the controller and attached to the screen; later runs reuse the
 * stored view, so the page keeps a single view. A stopped controller ends the task before anything
 * is made, so content that arrives after a cancel never brings a view up.
 */
package ch.datatrans.payment.android;

import java.nio.charset.Charset;

/**
 * Loads content into the payment page's web view on the main thread, making and showing the view the first time.
 */
class ShowContentTask implements Runnable {
    private final WebPaymentController controller;
    private final String type;
    private final String url;
    private final byte[] data;

    /**
     * @param type
     *            The content's MIME type.
     * @param code
     *            The content's status; the web view does not need it.
     * @param url
     *            The address the content belongs to.
     * @param data
     *            The content, in UTF-8.
     */
    ShowContentTask(final WebPaymentController controller, final String type, final int code, final String url,
            final byte[] data) {
        this.controller = controller;
        this.type = type;
        this.url = url;
        this.data = data;
    }

    @Override
    public void run() {
        if (WebPaymentController.isStopped(controller)) {
            return;
        }
        GuardedWebView view = WebPaymentController.webViewOf(controller);
        if (view == null) {
            view = WebPaymentController.createWebViewOf(controller);
            WebPaymentController.setWebView(controller, view);
            controller.attachWebView();
        }
        // The bytes are decoded as UTF-8 and given with the address as base URL, so relative links
        // on the page resolve against that address; the last argument leaves the history URL
        // unset.
        view.loadDataWithBaseURL(url, new String(data, Charset.forName("UTF-8")), type, "UTF-8", null);
    }
}
