/*
 * Row showing one line of text, taken from a literal string or a string resource and placed in the
 * list_item_title layout; the resource id and then the string are parcelled after the base class
 * fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class TitleMenuItem extends AbstractMenuItem {
	public static final Parcelable.Creator<TitleMenuItem> CREATOR = new SimpleCreator<>(TitleMenuItem.class);

	private final int titleResource;
	private final String title;

	public TitleMenuItem(Parcel source) {
		super(source);
		titleResource = source.readInt();
		title = source.readString();
	}

	public TitleMenuItem(int id, int titleResource) {
		// The resource constructor leaves title null and the string constructor leaves
		// titleResource 0, so assignText gets only one filled source.
		super(id, false);
		this.titleResource = titleResource;
		this.title = null;
	}

	public TitleMenuItem(int id, String title) {
		super(id, false);
		this.titleResource = 0;
		this.title = title;
	}

	@Override
	protected int getViewResource() {
		return R.layout.list_item_title;
	}

	@Override
	public View createView(View v, ViewGroup parent) {
		View view = super.createView(v, parent);
		assignText(view, android.R.id.text1, title, titleResource);
		return view;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(titleResource);
		dest.writeString(title);
	}
}
