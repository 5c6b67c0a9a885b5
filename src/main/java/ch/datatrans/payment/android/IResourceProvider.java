package ch.datatrans.payment.android;

import android.content.Context;

/**
 * Gives the texts that the payment process shows; the app implements it.
 */
public interface IResourceProvider {

    /**
     * Gets the message of the loading indicator that shows while a page of the payment loads.
     *
     * @param context
     *            The context the indicator is shown in.
     * @return The message.
     */
    String getNWIndicatorMessageText(Context context);
}
