package au.gov.wa.transport.rightmoveperth.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.GoogleClient;
import au.gov.wa.transport.rightmoveperth.model.google.LocationPrediction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides an adapter for auto-completion that fills its list with location predictions using a
 * provided item view.
 */
public class CompletionAdapter extends ArrayAdapter<LocationPrediction> {

	/**
	 * Implementation of a filter than replaces the in-memory adapter list with ones loaded from a
	 * network client.
	 */
	protected static final class CompletionFilter extends Filter {

		/**
		 * Weak references keep a pending filter from holding a finished activity or adapter in
		 * memory.
		 */
		private final WeakReference<Context> context;
		private final WeakReference<CompletionAdapter> adapter;

		CompletionFilter(Context context, CompletionAdapter adapter) {
			this.context = new WeakReference<Context>(context);
			this.adapter = new WeakReference<CompletionAdapter>(adapter);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// If weak references have been cleared.
			Context context = this.context.get();
			if (context != null && constraint != null) {
				List<LocationPrediction> matches = MoveCellar.getInstance(context,
						GoogleClient.class).getPredictions(constraint.toString());
				results.count = matches.size();
				results.values = matches;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// If weak reference has been cleared.
			CompletionAdapter adapter = this.adapter.get();
			if (adapter != null && results.values instanceof List) {
				// The only values ever set come from performFiltering as a List of
				// LocationPrediction.
				adapter.setList((List<LocationPrediction>) results.values);
			}
		}

	}

	/**
	 * Empty list that we clear and refill.
	 */
	private final List<LocationPrediction> list;

	/**
	 * Our predefined filter that uses network requests to retrieve autocompletion lists.
	 */
	private final CompletionFilter filter;
	/**
	 * Whether to notify even when the new list equals the current one.
	 */
	private final boolean alwaysNotify;

	/**
	 * Convenience method that initialises the internal list.
	 * 
	 * @param context
	 *            the context.
	 */
	public CompletionAdapter(Context context) {
		this(context, new ArrayList<LocationPrediction>());
	}

	/**
	 * Default constructor that saves the list reference and creates an associated filter.
	 * 
	 * @param context
	 *            the context.
	 * @param list
	 *            an empty list that we'll fill in.
	 */
	private CompletionAdapter(Context context, List<LocationPrediction> list) {
		// The superclass shares this same list instance, so setList must clear and refill it
		// rather than replace the reference.
		super(context, R.layout.list_item_dropdown, list);
		this.list = list;
		filter = new CompletionFilter(context, this);
		// Read from resources, so it can differ between device configurations.
		alwaysNotify = context.getResources().getBoolean(R.bool.horizontal);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Replaces the internal list with all the items in the supplied list.
	 * 
	 * @param list
	 *            the new items.
	 */
	public final void setList(List<LocationPrediction> list) {
		// An equal list skips the refresh unless alwaysNotify forces one. A null list throws on
		// addAll.
		if (!this.list.equals(list)) {
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		} else if (alwaysNotify) {
			notifyDataSetChanged();
		}
	}

}
