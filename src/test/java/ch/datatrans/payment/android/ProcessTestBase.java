/*
 * Provides shared fixtures for Robolectric payment-process tests: a fresh Activity per test, a
 * fixed payment, and a listener that appends each reported state to heard. startAndLoad starts a
 * process, reaches its private web controller by reflection and polls the main looper until the
 * web view holds loaded data. Later checks read the page, base URL and client through Robolectric
 * shadows.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentProcessState;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the process tests share: an Activity, a payment, a listener that records the states it hears, and waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProcessTestBase {
    Activity activity;
    /**
     * Filled by the listener that listened attaches, one entry per state it hears, in the order
     * heard.
     */
    final List<PaymentProcessState> heard = new CopyOnWriteArrayList<PaymentProcessState>();
    /**
     * Returns the same loading text whatever context it is given.
     */
    final IResourceProvider provider = context -> "Loading the payment page";

    @Before
    public void setUpActivity() {
        // Built again before each test, so no Activity carries over between tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Payment payment() {
        return new Payment("1100", "order-7", "CHF", 1500, "de", Collections.singletonMap("note", "gift"));
    }

    PaymentProcessAndroid listened(PaymentProcessAndroid process) {
        process.addStateListener(p -> heard.add(p.getState()));
        return process;
    }

    static WebPaymentController controllerOf(PaymentProcessAndroid process) throws Exception {
        // Reads the private session field by name; a renamed field throws NoSuchFieldException,
        // and a session of another type fails the cast.
        Field session = PaymentProcessAndroid.class.getDeclaredField("session");
        session.setAccessible(true);
        return (WebPaymentController) session.get(process);
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            // Idling first runs tasks already posted to the main looper, which the condition may
            // depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Checks once more after the deadline, so a condition met during the last sleep still
        // passes; otherwise the assertion fails.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static void awaitState(PaymentProcessAndroid process, PaymentProcessState state) throws InterruptedException {
        await(() -> process.getState() == state);
    }

    /** Starts the process and waits until its web view has been given the request. */
    static GuardedWebView startAndLoad(PaymentProcessAndroid process) throws Exception {
        process.start();
        WebPaymentController controller = controllerOf(process);
        // Waits for both the view and its loaded data, so a view that has not yet been given data
        // does not end the wait.
        await(() -> WebPaymentController.webViewOf(controller) != null && loadedPage(WebPaymentController.webViewOf(controller)) != null);
        return WebPaymentController.webViewOf(controller);
    }

    static String loadedPage(WebView view) {
        // Null until the view has received loadDataWithBaseURL.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static String loadedUrl(WebView view) {
        // Assumes data has been loaded, as after startAndLoad; otherwise this throws
        // NullPointerException.
        return shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** The client that the web view calls, which hands each call on to the payment page's client. */
    static TimeoutWebViewClient clientOf(WebView view) {
        return (TimeoutWebViewClient) shadowOf(view).getWebViewClient();
    }
}
