package ch.datatrans.payment.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * This class contains all graphical resources and specifications regarding a {@link WebPaymentController}.
 */
public class DisplayContext {

	public static boolean fallbackEnabled;

	private Context context;
	private ViewGroup container;
	private Activity currentActivity;
	private Dialog dialog;
	private IResourceProvider resourceProvider;

	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index]);
		}
	}

	/**
	 * Decodes an obfuscated literal by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(final String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 17;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 58;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	private DisplayContext(final IResourceProvider resourceProvider) {
		super();

		if (resourceProvider == null) {
			throw new IllegalArgumentException(messages[4]);
		}
		this.resourceProvider = resourceProvider;
	}

	/**
	 * Creates a DisplayContext with its own dialog.
	 * 
	 * @param resourceProvider
	 *        The resource provider used by this display context.
	 * @param context
	 *        The context used by the dialog that is displayed on top of the app's view.
	 * @throws IllegalArgumentException
	 *         If resourceProvider or context is null.
	 */
	public DisplayContext(final IResourceProvider resourceProvider, final Context context) {
		this(resourceProvider);
		if (context == null) {
			throw new IllegalArgumentException(messages[0]);
		}
		this.context = context;
	}

	/**
	 * Creates a DisplayContext that displays the payment in its own container.
	 * 
	 * @param resourceProvider
	 *        The resource provider used by this display context.
	 * @param container
	 *        The container in which the web view component is displayed.
	 * @throws IllegalArgumentException
	 *         If resourceProvider or container is null.
	 */
	public DisplayContext(final IResourceProvider resourceProvider, final ViewGroup container) {
		this(resourceProvider);
		if (container == null) {
			throw new IllegalArgumentException(messages[3]);
		}
		this.container = container;
		context = container.getContext();
	}

	/**
	 * Sets the currently active activity.
	 * 
	 * @param activity
	 *        The currently active activity.
	 */
	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Creates a full screen dialog that cancels the given session on back button presses, unless a container is used.
	 * 
	 * @param session
	 *        The session that shall be canceled on back button press.
	 * @throws IllegalArgumentException
	 *         If session is null.
	 */
	void createDialog(final WebPaymentController session) {
		if (session == null) {
			throw new IllegalArgumentException(messages[1]);
		}

		if (container == null) {
			dialog = new BackPressDialog(this, context, android.R.style.Theme, session);
		}
	}

	/**
	 * Shows the given view.
	 * <p>
	 * If the display context uses a custom dialog, that dialog is used to display the view. Otherwise, the view is added to the configured container.
	 * 
	 * @param view
	 *        The view to add to the container or dialog.
	 */
	void showView(final WebView view) {
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			dialog.show();
			if (!fallbackEnabled) {
				return;
			}
		}
		container.addView(view);
	}

	/**
	 * Version of {@link #showView(WebView)} that passes the given handler on when adding the view to the container.
	 */
	void showViewWithHandler(final WebView view, final Handler handler) {
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			dialog.show();
			if (!fallbackEnabled) {
				return;
			}
		}
		ViewHelper.addView(view, container, handler);
	}

	/**
	 * Closes the given view: the dialog is dismissed, or the view is removed from the container.
	 */
	void hideView(final WebView view) {
		if (dialog != null) {
			dialog.dismiss();
		} else {
			container.removeView(view);
		}
	}

	/**
	 * Gets the context.
	 */
	Context getContext() {
		return context;
	}

	/**
	 * Gets the currently active activity.
	 * <p>
	 * This activity is either set via {@link #setCurrentActivity(Activity)}, or it's the context of this display context, if it's also an activity.
	 * <p>
	 * If none of the prior options was successful, an {@link IllegalStateException} is thrown.
	 * 
	 * @return The currently active activity.
	 */
	Activity getCurrentActivity() {
		if (currentActivity == null) {
			if (context instanceof Activity) {
				currentActivity = (Activity) context;
			}
		}
		if (currentActivity == null) {
			throw new IllegalStateException(messages[2]);
		}
		return currentActivity;
	}

	/**
	 * Gets the resource provider.
	 */
	IResourceProvider getResourceProvider() {
		return resourceProvider;
	}
}
