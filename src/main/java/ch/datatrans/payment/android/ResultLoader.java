/*
 * Hands an address to whichever app on the device is registered to view it, through an ACTION_VIEW
 * intent. If no app matches, startActivity throws ActivityNotFoundException and the controller
 * ends the payment with the not-installed error instead; any other failure is not caught here.
 */
package ch.datatrans.payment.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ch.datatrans.payment.TWINTNotInstalledException;

/**
 * Starts the app that handles an address of the payment; where none does, the payment ends in an error.
 */
class ResultLoader {
    private final WebPaymentController controller;

    ResultLoader(final WebPaymentController controller) {
        this.controller = controller;
    }

    void load(final Activity activity, final String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (final ActivityNotFoundException e) {
            WebPaymentController.reportErrorOf(controller, new TWINTNotInstalledException());
        }
    }
}
