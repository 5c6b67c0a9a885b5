/*
 * Static helpers with no instances: addView puts a view into a container at once when no handler
 * is given, else later on the handler's thread; dismiss closes a loading indicator, which
 * SessionHelper itself posts to the main thread.
 */
package ch.datatrans.payment.android;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts views on screen and takes the loading indicator off.
 */
final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Adds the view to the container, through the handler if one is given.
     */
    static void addView(final View view, final ViewGroup container, final Handler handler) {
        if (handler == null) {
            container.addView(view);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.addView(view);
            }
        });
    }

    static void dismiss(final SessionHelper session) {
        session.close();
    }
}
