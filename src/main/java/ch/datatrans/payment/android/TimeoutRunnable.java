/*
 * Runs when a page's idle timer expires and feeds a timeout error into the web view client that
 * owns the timer, with the client's current address, so a slow page ends the same way as any load
 * error.
 */
package ch.datatrans.payment.android;

import android.webkit.WebViewClient;

/**
 * Reports a page that did not finish in time as a load error of the page.
 */
class TimeoutRunnable implements Runnable {
    private final IdleTimerTask task;

    TimeoutRunnable(final IdleTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final TimeoutWebViewClient client = IdleTimerTask.ownerOf(task);
        client.onReceivedError(client.owner, WebViewClient.ERROR_TIMEOUT, "The page did not load in time",
                TimeoutWebViewClient.currentUrlOf(client));
    }
}
