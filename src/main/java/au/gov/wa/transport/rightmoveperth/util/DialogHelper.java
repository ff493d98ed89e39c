package au.gov.wa.transport.rightmoveperth.util;

import android.support.v4.app.DialogFragment;

/**
 * Convenience class for dialog fragment boilerplate.
 * 
 */
public final class DialogHelper {

	/**
	 * Callbacks that can be registered for dialog fragments.
	 */
	public interface DialogFragmentCallbacks {

		/**
		 * Possibility to action the user's selection.
		 * 
		 * @param dialogFragment
		 *            that the user dismissed.
		 * @param selected
		 *            object identifying selected dismiss option.
		 */
		void onDismiss(DialogFragment dialogFragment, Object selected);

		/**
		 * Possibility to action the dialog being cancelled.
		 * 
		 * @param dialogFragment
		 *            that was cancelled.
		 */
		void onCancel(DialogFragment dialogFragment);
	}

	/**
	 * Dummy callback used when the selected activity cannot be notified by the child dialog.
	 */
	private static final DialogFragmentCallbacks dummyCallbacks = new DialogFragmentCallbacks() {

		// One shared stateless instance serves every dialog whose activity lacks the interface.
		@Override
		public void onDismiss(DialogFragment dialogFragment, Object selected) {
			// Do nothing.
		}

		@Override
		public void onCancel(DialogFragment dialogFragment) {
			// Do nothing.
		}

	};

	private DialogHelper() {
	}

	/**
	 * Gets the callbacks object for the supplied dialog.
	 * 
	 * @param dialogFragment
	 *            whose activity should implement the callback interface.
	 * @return the activity if not null and implements the right interface. Otherwise a dummy
	 *         callbacks implementation.
	 */
	public static DialogFragmentCallbacks callbacks(DialogFragment dialogFragment) {
		// getActivity() is null when the fragment is not attached; that case still gets the no-op
		// callbacks.
		return callbacks(dialogFragment.getActivity());
	}

	/**
	 * Gets the callbacks object for the supplied (activity) object.
	 * 
	 * @param activity
	 *            object to be tested.
	 * @return the activity if not null and implements the right interface. Otherwise a dummy
	 *         callbacks implementation.
	 */
	public static DialogFragmentCallbacks callbacks(Object activity) {
		// instanceof is false for null, so callers never need a null check.
		return activity instanceof DialogFragmentCallbacks ? (DialogFragmentCallbacks) activity
				: dummyCallbacks;
	}

}
