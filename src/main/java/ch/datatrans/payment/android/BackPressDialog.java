package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

/**
 * Handles back press on an (extended) dialog by cancelling the payment session.
 *
 */
class BackPressDialog extends Dialog {

    final DisplayContext context;
    private final WebPaymentController process;

    BackPressDialog(final DisplayContext context, final Context dialogContext, final int style,
            final WebPaymentController process) {
        super(dialogContext, style);
        this.context = context;
        this.process = process;
    }

    @Override
    public void onBackPressed() {
        process.cancel();
    }
}
