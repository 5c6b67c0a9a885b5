/*
 * Drives whole payment processes as an app would and checks the states listeners hear, the
 * exceptions recorded and what stays on screen. Most tests show the page in a dialog through
 * dialogProcess, start and load it with the base class's helpers, then push an event in through
 * the controller's static hooks or the web view client, and wait for the final state before
 * checking heard, the exception or the view. backPressDialog picks the process's dialog out of all
 * dialogs Robolectric recorded.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;

import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.ConnectionException;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The payment process' jobs as an app runs them: start, cancel, errors, success and completion, test system, listeners.
 */
public class PaymentProcessTest extends ProcessTestBase {

    /**
     * Two brands in a dialog on the test activity, with the base class's listener registered so
     * heard records each state change.
     */
    private PaymentProcessAndroid dialogProcess() {
        return listened(new PaymentProcessAndroid(new DisplayContext(provider, activity), payment(),
                PaymentMethod.createMethods(PaymentMethodType.VISA, PaymentMethodType.MASTERCARD)));
    }

    @Test
    public void startShowsTheRequestForTheOfferedMethods() throws Exception {
        PaymentProcessAndroid process = dialogProcess();
        String page = loadedPage(startAndLoad(process));
        // Only STARTED is heard at this point, since nothing has come back from the page yet.
        assertEquals(Arrays.asList(PaymentProcessState.STARTED), heard);
        assertTrue(page.contains("value=\"VISA\"") && page.contains("value=\"MASTERCARD\""));

        String given = loadedPage(startAndLoad(new PaymentProcessAndroid(new DisplayContext(provider, activity), payment(),
                PaymentMethod.createMethod(PaymentMethodType.MASTERCARD))));
        assertTrue(given.contains("value=\"MASTERCARD\"") && !given.contains("value=\"VISA\""));

        // A second start of the same process is refused, and so is a start whose context is the
        // application rather than an activity; the refused process never leaves NOT_STARTED.
        assertThrows(IllegalStateException.class, process::start);
        PaymentProcessAndroid noActivity = new PaymentProcessAndroid(
                new DisplayContext(provider, activity.getApplicationContext()), payment());
        assertThrows(IllegalStateException.class, noActivity::start);
        assertEquals(PaymentProcessState.NOT_STARTED, noActivity.getState());
    }

    @Test
    public void appBackPressAndCancelAddressEachCancel() throws Exception {
        // Repeats the same checks for each way to cancel: cancel on the process, a back press on
        // the dialog, and the web view starting to load the controller's start address.
        for (int way = 0; way < 3; way++) {
            // heard lives across iterations, so it is emptied before each new process.
            heard.clear();
            PaymentProcessAndroid process = dialogProcess();
            GuardedWebView view = startAndLoad(process);
            WebPaymentController controller = controllerOf(process);
            Dialog dialog = backPressDialog();
            if (way == 0) {
                process.cancel();
            } else if (way == 1) {
                dialog.onBackPressed();
            } else {
                clientOf(view).onPageStarted(view, WebPaymentController.startUrlOf(controller), null);
            }
            // Every way must end in CANCELLED, close the dialog, polled because closing is posted,
            // let listeners hear exactly STARTED then CANCELLED, and leave the controller stopped.
            awaitState(process, PaymentProcessState.CANCELLED);
            await(() -> !dialog.isShowing());
            assertEquals(Arrays.asList(PaymentProcessState.STARTED, PaymentProcessState.CANCELLED), heard);
            assertTrue(WebPaymentController.isStopped(controller));
        }

        // A cancel right after start, before any content arrives, still cancels, and because the
        // controller is then stopped the view is never made.
        PaymentProcessAndroid early = dialogProcess();
        early.start();
        early.cancel();
        awaitState(early, PaymentProcessState.CANCELLED);
        assertNull(WebPaymentController.webViewOf(controllerOf(early)));
    }

    @Test
    public void errorAddressLoadErrorAndSslErrorEndInError() throws Exception {
        List<Exception> exceptions = new ArrayList<Exception>();
        for (int way = 0; way < 3; way++) {
            FrameLayout container = new FrameLayout(activity);
            PaymentProcessAndroid process = new PaymentProcessAndroid(new DisplayContext(provider, container), payment());
            GuardedWebView view = startAndLoad(process);
            // Loading the failure address with an error code appended counts as the page reporting
            // a failure.
            String failure = WebPaymentController.failureUrlOf(controllerOf(process)) + "?code=1403";
            if (way == 0) {
                clientOf(view).onPageStarted(view, failure, null);
            } else if (way == 1) {
                // The exception's message must be the description passed here, whatever the error
                // code.
                clientOf(view).onReceivedError(view, -2, "host not found", "https://payment.invalid/");
            } else {
                // SslErrorHandler is built through Robolectric's reflection helper; the error
                // reports an untrusted certificate.
                clientOf(view).onReceivedSslError(view, ReflectionHelpers.callConstructor(SslErrorHandler.class),
                        new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), failure));
            }
            awaitState(process, PaymentProcessState.ERROR);
            // Each way must also take the web view out of its container; polled because the
            // removal is posted.
            await(() -> container.getChildCount() == 0);
            exceptions.add(process.getException());
        }
        // the page's error code is read through blank hidden strings, so none is found
        assertEquals(-1, ((BusinessException) exceptions.get(0)).getErrorCode());
        assertEquals("host not found", ((ConnectionException) exceptions.get(1)).getMessage());
        assertTrue(exceptions.get(2) instanceof SSLException);
    }

    @Test
    public void resultCompletesOrWaitsForManualCompletion() throws Exception {
        PaymentProcessAndroid process = dialogProcess();
        startAndLoad(process);
        // Feeds a successful result into the controller; without manual completion the process
        // goes straight to COMPLETED.
        WebPaymentController.handleResultOf(controllerOf(process), "tx-1", "1100", "sig", "1500", 2027, 11, "A B");
        awaitState(process, PaymentProcessState.COMPLETED);
        assertEquals(Arrays.asList(PaymentProcessState.STARTED, PaymentProcessState.COMPLETED), heard);

        heard.clear();
        PaymentProcessAndroid manual = dialogProcess();
        manual.setManualCompletionEnabled(true);
        startAndLoad(manual);
        // complete is refused while the process has not yet reached BEFORE_COMPLETION.
        assertThrows(IllegalStateException.class, manual::complete);
        // A result with null expiry year and month is still accepted and stops at
        // BEFORE_COMPLETION, because manual completion is on.
        WebPaymentController.handleResultOf(controllerOf(manual), "tx-2", "1100", "sig", "1500", null, null, "");
        awaitState(manual, PaymentProcessState.BEFORE_COMPLETION);
        // Completing moves the process through IN_COMPLETION, and heard must list every state in
        // order, ending in ERROR.
        manual.complete();
        awaitState(manual, PaymentProcessState.ERROR);
        // the settlement stops at the gateway's blank hidden charset
        assertTrue(manual.getException() instanceof ConnectionException);
        assertEquals(Arrays.asList(PaymentProcessState.STARTED, PaymentProcessState.BEFORE_COMPLETION,
                PaymentProcessState.IN_COMPLETION, PaymentProcessState.ERROR), heard);
    }

    @Test
    public void successAddressFindsNoTransactionIdBehindBlankStrings() throws Exception {
        PaymentProcessAndroid process = dialogProcess();
        GuardedWebView view = startAndLoad(process);
        // Even with a transaction id on the success address, the process must end in ERROR, not
        // COMPLETED.
        String success = WebPaymentController.successUrlOf(controllerOf(process)) + "?transactionId=1";
        clientOf(view).onPageStarted(view, success, null);
        awaitState(process, PaymentProcessState.ERROR);
    }

    @Test
    public void testingSwitchesTheGatewayToTheTestSystem() throws Exception {
        PaymentProcessAndroid testing = dialogProcess();
        testing.setTestingEnabled(true);
        // With testing on, the first loaded address is on the test host; a default process loads
        // from the live host.
        assertTrue(loadedUrl(startAndLoad(testing)).startsWith("https://test.payment.invalid/"));
        assertTrue(loadedUrl(startAndLoad(dialogProcess())).startsWith("https://payment.invalid/"));
    }

    @Test
    public void removedListenerHearsNothingAndNullIsRefused() throws Exception {
        PaymentProcessAndroid process = dialogProcess();
        List<PaymentProcessState> removedHeard = new ArrayList<PaymentProcessState>();
        IPaymentProcessStateListener removed = p -> removedHeard.add(p.getState());
        process.addStateListener(removed);
        // Adding null throws IllegalArgumentException; a listener removed before start hears
        // nothing while the base listener still hears STARTED.
        assertThrows(IllegalArgumentException.class, () -> process.addStateListener(null));
        process.removeStateListener(removed);
        startAndLoad(process);
        assertEquals(Arrays.asList(PaymentProcessState.STARTED), heard);
        assertTrue(removedHeard.isEmpty());
    }

    /** The latest dialog of a process. */
    static Dialog backPressDialog() {
        // Keeps the last BackPressDialog in the order dialogs were shown, or null when none was,
        // as in the container case.
        Dialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            latest = dialog instanceof BackPressDialog ? dialog : latest;
        }
        return latest;
    }
}
