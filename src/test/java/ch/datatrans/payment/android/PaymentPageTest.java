/*
 * Checks how the payment page appears on Android under Robolectric: in a dialog or inside a given
 * container, with one web view configured once, a progress indicator while pages load, an idle
 * timeout and the hand-off of addresses to other apps. Tests start a process with the base class's
 * helpers, then drive the web view client or the controller directly, and run or poll the main
 * looper's queued work before checking, because showing and hiding are posted there.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import ch.datatrans.payment.ConnectionException;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.TWINTNotInstalledException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The payment page on Android: dialog and container, the web view, the loading indicator, the timeout, the app switch.
 */
public class PaymentPageTest extends ProcessTestBase {

    /**
     * A container display context offering two card brands; these processes get no listener, so
     * tests read getState rather than heard.
     */
    private PaymentProcessAndroid containerProcess(FrameLayout container) {
        return new PaymentProcessAndroid(new DisplayContext(provider, container), payment(),
                PaymentMethod.createMethods(PaymentMethodType.VISA, PaymentMethodType.MASTERCARD));
    }

    @Test
    public void dialogShowsTheWebViewAndContainerHoldsIt() throws Exception {
        // A display context on the activity puts the view in a dialog, so the web view's root must
        // be the dialog window's decor view.
        GuardedWebView inDialog = startAndLoad(new PaymentProcessAndroid(new DisplayContext(provider, activity), payment()));
        Dialog dialog = PaymentProcessTest.backPressDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog.getWindow().getDecorView(), inDialog.getRootView());

        // Clears the recorded dialogs so the container case can show that no back-press dialog was
        // opened at all.
        ShadowDialog.reset();
        FrameLayout container = new FrameLayout(activity);
        GuardedWebView inContainer = startAndLoad(containerProcess(container));
        // In a container the web view is added as its first child instead of going into a dialog.
        assertSame(inContainer, container.getChildAt(0));
        assertNull(PaymentProcessTest.backPressDialog());
    }

    @Test
    public void webViewIsMadeOnceAndGivenEveryValueOfTheRequest() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        PaymentProcessAndroid process = containerProcess(container);
        GuardedWebView view = startAndLoad(process);
        // Settings and client are fixed when the view is made, so the first view must already have
        // JavaScript, zoom and the payment page client.
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().supportZoom());
        assertTrue(view.getWebViewClient() instanceof PaymentPageClient);
        String page = loadedPage(view);
        assertTrue(page.contains("action=\"https://payment.invalid/\""));
        assertTrue(page.contains("name=\"note\" value=\"gift\""));
        assertTrue(page.contains("value=\"VISA\"") && page.contains("value=\"MASTERCARD\""));

        WebPaymentController controller = controllerOf(process);
        // A second ShowContentTask must reuse the stored view rather than make and attach another:
        // the same view comes back, the container still has one child, and the view now shows the
        // new content.
        new ShowContentTask(controller, "text/html", 0, "https://payment.invalid/", "<p>next</p>".getBytes("UTF-8")).run();
        assertSame(view, WebPaymentController.webViewOf(controller));
        assertEquals(1, container.getChildCount());
        assertEquals("<p>next</p>", loadedPage(view));
    }

    @Test
    public void indicatorShowsWhileLoadingAndCloses() throws Exception {
        PaymentProcessAndroid process = containerProcess(new FrameLayout(activity));
        GuardedWebView view = startAndLoad(process);
        // The indicator is the latest dialog shown; its message comes from the resource provider.
        ProgressDialog indicator = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(indicator.isShowing());
        assertEquals("Loading the payment page", shadowOf(indicator).getMessage());
        clientOf(view).onPageFinished(view, "https://payment.invalid/");
        // SessionHelper posts the close to the main looper, so the queue is run before the
        // indicator is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!indicator.isShowing());

        PaymentProcessAndroid ending = containerProcess(new FrameLayout(activity));
        startAndLoad(ending);
        ProgressDialog open = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(open.isShowing());
        // Cancelling a process also closes its open indicator; the check polls because the close
        // is posted.
        ending.cancel();
        awaitState(ending, PaymentProcessState.CANCELLED);
        await(() -> !open.isShowing());
    }

    @Test
    public void pageThatDoesNotFinishInTimeEndsInError() throws Exception {
        PaymentProcessAndroid late = containerProcess(new FrameLayout(activity));
        GuardedWebView view = startAndLoad(late);
        // With a 100 ms timeout and no onPageFinished call, the timeout fires and the process must
        // end in ERROR with a ConnectionException carrying TimeoutRunnable's message.
        view.setTimeout(100);
        view.loadUrl("https://payment.invalid/page");
        awaitState(late, PaymentProcessState.ERROR);
        assertEquals("The page did not load in time", ((ConnectionException) late.getException()).getMessage());

        PaymentProcessAndroid inTime = containerProcess(new FrameLayout(activity));
        GuardedWebView finished = startAndLoad(inTime);
        // Finishing the page within its 300 ms keeps the timeout from firing: after twice that
        // time and a drained main looper the process is still STARTED.
        finished.setTimeout(300);
        finished.loadUrl("https://payment.invalid/page");
        clientOf(finished).onPageFinished(finished, "https://payment.invalid/page");
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaymentProcessState.STARTED, inTime.getState());
    }

    @Test
    public void addressGoesToTheAppThatHandlesItOrEndsInError() throws Exception {
        // With activity checking on, Robolectric starts only intents that have a registered
        // resolver, so this scheme resolves while any other address throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent pay = new Intent(Intent.ACTION_VIEW, Uri.parse("payapp://pay?id=1"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pay, new ResolveInfo());
        PaymentProcessAndroid switching = containerProcess(new FrameLayout(activity));
        startAndLoad(switching);
        // An address whose scheme some app handles starts that app with the same data and leaves
        // the process STARTED.
        WebPaymentController.handleUrlOf(controllerOf(switching), "payapp://pay?id=1");
        assertEquals(Uri.parse("payapp://pay?id=1"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(PaymentProcessState.STARTED, switching.getState());

        PaymentProcessAndroid missing = containerProcess(new FrameLayout(activity));
        startAndLoad(missing);
        // No app handles this scheme, so ResultLoader's catch must end the process in ERROR with
        // the not-installed exception.
        WebPaymentController.handleUrlOf(controllerOf(missing), "otherapp://pay");
        awaitState(missing, PaymentProcessState.ERROR);
        assertTrue(missing.getException() instanceof TWINTNotInstalledException);
    }
}
