/*
 * Posts every show and hide of one progress dialog to a handler on the main looper, so callers on
 * any thread may open and close it and the calls run in the order they were posted. The dialog is
 * made on the first open and reused for every later one; a close before any open finds no dialog
 * and does nothing.
 */
package ch.datatrans.payment.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The loading indicator; it may be opened and closed from any thread.
 */
final class SessionHelper {
    private final Context context;
    private final String message;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside the posted runnables, so only ever on the main thread.
     */
    private ProgressDialog dialog;

    SessionHelper(final Context context, final String message) {
        this.context = context;
        this.message = message;
    }

    void open() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new ProgressDialog(context);
                    dialog.setMessage(message);
                }
                dialog.show();
            }
        });
    }

    void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
