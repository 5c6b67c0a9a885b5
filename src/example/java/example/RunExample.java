/*
 * Drives ShopActivity under Robolectric's JUnit runner from a plain main method. The payment
 * process works off the main thread, so runShop alternates between running the main looper and
 * sleeping until the state it waits for shows up. First it waits for the container to get a view,
 * then it clicks cancel and waits for CANCELLED.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import ch.datatrans.payment.PaymentProcessState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example shop under Robolectric, Android's host here: it opens the checkout, prints what the web view is
 * given to load, then presses the shop's cancel button. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    public static void main(String[] args) {
        // Runs this class's tests and exits with 0 if they passed and 1 otherwise; System.exit
        // also ends the JVM while other threads are still alive.
        Result result = JUnitCore.runClasses(RunExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runShop() throws InterruptedException {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Each round takes at least 10 ms, so the 500 rounds cap the wait at roughly 5 s; the next
        // lines expect a WebView to be the container's first child by then.
        for (int wait = 0; wait < 500 && shop.paymentContainer.getChildCount() == 0; wait++) {
            runMainLooper();
        }
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) shop.paymentContainer.getChildAt(0))
                .getLastLoadDataWithBaseURL();
        System.out.println("web view loads, as " + load.mimeType + " for " + load.baseUrl + ":");
        System.out.println(load.data);

        shop.cancelButton.performClick();
        for (int wait = 0; wait < 500 && shop.process.getState() != PaymentProcessState.CANCELLED; wait++) {
            runMainLooper();
        }
        // The process sets CANCELLED before it dismisses its view and closes its indicator, so one
        // more round runs whatever those steps queued on the main looper before the count is
        // printed.
        runMainLooper();
        System.out.println("payment container holds " + shop.paymentContainer.getChildCount() + " views");
    }

    private static void runMainLooper() throws InterruptedException {
        // idle() runs every task queued on the main looper; the sleep gives the process's worker
        // thread time to move on between rounds.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
