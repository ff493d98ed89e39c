/*
 * List row showing an optional icon and a title taken from a literal string or from a string
 * resource. Each constructor sets one title source and leaves the other null or 0. The three
 * fields travel through a Parcel after the base class state, in the same order on read and write.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class SimpleMenuItem extends AbstractMenuItem {
	public static final Parcelable.Creator<SimpleMenuItem> CREATOR = new SimpleCreator<>(SimpleMenuItem.class);

	protected final int titleResource;
	protected final int iconResource;
	protected final String title;

	public SimpleMenuItem(Parcel source) {
		super(source);
		// The read order titleResource, iconResource, title must match writeToParcel, and
		// subclasses read their own fields after these three.
		this.titleResource = source.readInt();
		this.iconResource = source.readInt();
		this.title = source.readString();
	}

	public SimpleMenuItem(int id, int iconResource, String title) {
		super(id, true);
		this.title = title;
		titleResource = 0;
		this.iconResource = iconResource;
	}

	public SimpleMenuItem(int id, int iconResource, int titleResource) {
		super(id, true);
		this.title = null;
		this.titleResource = titleResource;
		this.iconResource = iconResource;
	}

	@Override
	protected int getViewResource() {
		return R.layout.list_item_simple;
	}

	@Override
	public View createView(View v, ViewGroup parent) {
		View view = super.createView(v, parent);

		View image = view.findViewById(android.R.id.icon);
		// An icon resource of 0 hides the icon even when the layout has an ImageView.
		if (image instanceof ImageView && iconResource != 0) {
			image.setVisibility(View.VISIBLE);
			((ImageView)image).setImageResource(iconResource);
		} else if (image != null) {
			image.setVisibility(View.GONE);
		}

		assignText(view, android.R.id.text1, title, titleResource);
		return view;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(titleResource);
		dest.writeInt(iconResource);
		dest.writeString(title);
	}
}
