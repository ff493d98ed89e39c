/*
 * Menu row backed by any layout resource plus an array of child view ids reported as clickable;
 * the resource and the id array are parcelled after the base class fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;

public class ViewMenuItem extends AbstractMenuItem {
	public static final Parcelable.Creator<ViewMenuItem> CREATOR = new SimpleCreator<>(ViewMenuItem.class);

	protected final int viewResource;

	private final int[] clickable;

	public ViewMenuItem(int id, int viewResource, int... clickable) {
		super(id, false);
		this.viewResource = viewResource;
		this.clickable = clickable != null ? clickable : new int[0];
	}

	public ViewMenuItem(Parcel source) {
		super(source);
		viewResource = source.readInt();
		clickable = source.createIntArray();
	}

	@Override
	protected int getViewResource() {
		return viewResource;
	}

	@Override
	public int[] getClickable() {
		return clickable;
	}

	public View createView(View view, ViewGroup parent) {
		int id = getId();
		// A passed-in view is reused only when its id equals this item's id. Otherwise a new one
		// is inflated, or a blank View is made when the resource is 0, and it is given the item's
		// id so the next call can reuse it.
		if (view == null || view.getId() != id) {
			int resource = getViewResource();

			if (resource != 0) {
				view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
			} else {
				view = new View(parent.getContext());
			}

			view.setId(id);
		}

		ContentDescriber.use(view, clickable);

		return view;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(viewResource);
		dest.writeIntArray(clickable);
	}
}
