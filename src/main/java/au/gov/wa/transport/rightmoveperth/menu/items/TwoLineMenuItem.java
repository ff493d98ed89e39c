/*
 * SimpleMenuItem with a second line of text under the title, filled from a literal subtitle or a
 * subtitle resource. The four constructors cover each pairing of a string or resource title with a
 * string or resource subtitle. The subtitle pair is parcelled after all of SimpleMenuItem's
 * fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class TwoLineMenuItem extends SimpleMenuItem {
	public static final Parcelable.Creator<TwoLineMenuItem> CREATOR = new SimpleCreator<>(TwoLineMenuItem.class);

	protected final String subTitle;
	protected final int subTitleResource;

	public TwoLineMenuItem(Parcel source) {
		super(source);
		// These reads come after SimpleMenuItem has taken its three fields, in the
		// subTitle-then-subTitleResource order that writeToParcel writes.
		subTitle = source.readString();
		subTitleResource = source.readInt();
	}

	public TwoLineMenuItem(int id, int iconResource, String title, String subTitle) {
		super(id, iconResource, title);
		this.subTitle = subTitle;
		subTitleResource = 0;
	}

	public TwoLineMenuItem(int id, int iconResource, int titleResource, String subTitle) {
		super(id, iconResource, titleResource);
		this.subTitle = subTitle;
		subTitleResource = 0;
	}

	public TwoLineMenuItem(int id, int iconResource, int titleResource, int subTitleResource) {
		super(id, iconResource, titleResource);
		subTitle = null;
		this.subTitleResource = subTitleResource;
	}

	public TwoLineMenuItem(int id, int iconResource, String title, int subTitleResource) {
		super(id, iconResource, title);
		subTitle = null;
		this.subTitleResource = subTitleResource;
	}

	@Override
	protected int getViewResource() {
		return R.layout.list_item_simple_2;
	}

	/**
	 * Hook for subclasses that build the subtitle from a Context; this version ignores the context
	 * and returns the stored string, which may be null.
	 */
	protected String getSubTitle(Context context) {
		return subTitle;
	}

	@Override
	public View createView(View v, ViewGroup parent) {
		View view = super.createView(v, parent);

		assignText(view, android.R.id.text2, getSubTitle(parent.getContext()), subTitleResource);

		return view;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(subTitle);
		dest.writeInt(subTitleResource);
	}
}
