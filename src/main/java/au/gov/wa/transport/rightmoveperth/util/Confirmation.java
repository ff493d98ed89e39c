package au.gov.wa.transport.rightmoveperth.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.gov.wa.transport.rightmoveperth.R;

/**
 * Implementation of an alert dialog that shows a confirmation message and notifies when the user
 * presses yes button.
 * 
 */
public class Confirmation implements DialogInterface.OnClickListener {

	/**
	 * Implementations of this can be registered to be notified when the user presses yes.
	 * 
	 */
	public interface OnConfirmedListener {

		/**
		 * Called when the user confirms their intention.
		 */
		void onConfirmed();
	}

	protected final OnConfirmedListener listener;

	/**
	 * Constructs an instance and sets the behaviour of the confirm button.
	 * 
	 * @param listener
	 *            to notify.
	 */
	private Confirmation(OnConfirmedListener listener) {
		this.listener = listener;
	}

	/**
	 * Displays an alert dialog with a confirmation message.
	 * 
	 * @param context
	 *            of the dialog.
	 * @param action
	 *            that will be confirmed.
	 * @param listener
	 *            to notify.
	 */
	public static void confirm(Context context, int action, OnConfirmedListener listener) {
		// One string supplies both the title and the action text.
		confirm(context, context.getString(action), listener);
	}

	/**
	 * Displays an alert dialog with a confirmation message.
	 * 
	 * @param context
	 *            of the dialog.
	 * @param title
	 *            of the dialog.
	 * @param action
	 *            that will be confirmed.
	 * @param listener
	 *            to notify.
	 */
	public static void confirm(Context context, int title, int action, OnConfirmedListener listener) {
		confirm(context, context.getString(title), context.getString(action), listener);
	}

	/**
	 * Displays an alert dialog with a confirmation message.
	 * 
	 * @param context
	 *            of the dialog.
	 * @param action
	 *            that will be confirmed.
	 * @param listener
	 *            to notify.
	 */
	public static void confirm(Context context, String action, OnConfirmedListener listener) {
		// The action doubles as the title and is lower-cased for the message using the default
		// locale; a null action throws here.
		confirm(context, action, action.toLowerCase(), listener);
	}

	/**
	 * Displays an alert dialog with a confirmation message.
	 * 
	 * @param context
	 *            of the dialog.
	 * @param title
	 *            of the dialog.
	 * @param action
	 *            that will be confirmed.
	 * @param listener
	 *            to notify.
	 */
	public static void confirm(Context context, String title, String action,
			OnConfirmedListener listener) {
		// Only yes gets a listener, so no or cancelling closes the dialog with no callback. Each
		// dialog gets its own Confirmation bound to its listener.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(context.getString(R.string.confirm_message, action))
				.setPositiveButton(R.string.yes, new Confirmation(listener))
				.setNegativeButton(R.string.no, null).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Guards against other buttons, though only the positive one is wired to this listener.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.listener.onConfirmed();
		}
	}

}
