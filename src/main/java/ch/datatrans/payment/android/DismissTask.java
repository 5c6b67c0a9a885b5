/*
 * When run, takes the payment page's view off screen through the controller's display context,
 * which decides between dialog and container. A null view means none was ever made, so the task
 * then does nothing; with stop set it first halts any page still loading.
 */
package ch.datatrans.payment.android;

/**
 * Closes the payment page's view on the main thread: the dialog is dismissed, or the view leaves the container.
 */
class DismissTask implements Runnable {
    private final WebPaymentController controller;
    private final boolean stop;

    DismissTask(final WebPaymentController controller, final boolean stop) {
        this.controller = controller;
        this.stop = stop;
    }

    @Override
    public void run() {
        GuardedWebView view = WebPaymentController.webViewOf(controller);
        if (view == null) {
            return;
        }
        if (stop) {
            view.stopLoading();
        }
        WebPaymentController.displayContextOf(controller).hideView(view);
    }
}
