/*
 * Menu row holding two toggle buttons, one for driving and one for public transport, whose checked
 * states live in two flags that both start true. createView pushes the flags into the buttons,
 * onClick copies them back from the buttons, and getModes turns them into TransportMode values.
 * The parcel constructor and writeToParcel carry the flags as a two-element boolean array written
 * after the base class fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.util.ButtonTinter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class RouteTypeMenuItem extends AbstractMenuItem {
	public static final Parcelable.Creator<RouteTypeMenuItem> CREATOR = new SimpleCreator<>(RouteTypeMenuItem.class);

	/**
	 * Ids returned by getClickable; they are the same two ids that onClick tests for.
	 */
	private static final int[] clickable = {R.id.btn_route_type_driving, R.id.btn_route_type_public_transport};

	private boolean driving = true;
	private boolean publicTransport = true;

	public RouteTypeMenuItem(int id) {
		super(id, false);
	}

	public RouteTypeMenuItem(Parcel source) {
		super(source);

		boolean[] modeFlags = source.createBooleanArray();

		// Shorter arrays keep the defaults: a one-element array sets only driving, and an empty
		// one leaves both flags true.
		if (modeFlags.length >= 2) {
			driving = modeFlags[0];
			publicTransport = modeFlags[1];
		} else if (modeFlags.length >= 1) {
			driving = modeFlags[0];
		}
	}

	@Override
	protected int getViewResource() {
		return R.layout.list_item_route_type;
	}

	@Override
	public int[] getClickable() {
		return clickable;
	}

	public Collection<TransportMode> getModes() {
		// Both flags on gives [Driving, Transit], driving only gives {Driving}, transit only gives
		// {Transit}, and both off gives an empty set; none of these collections can be added to.
		return driving
				? publicTransport
						? Arrays.asList(TransportMode.Driving, TransportMode.Transit)
						: Collections.singleton(TransportMode.Driving)
				: publicTransport
						? Collections.singleton(TransportMode.Transit)
						: Collections.<TransportMode>emptySet();
	}

	public View createView(View v, ViewGroup parent) {
		View view = super.createView(v, parent);
		setupButton(view.findViewById(R.id.btn_route_type_driving), driving);
		setupButton(view.findViewById(R.id.btn_route_type_public_transport), publicTransport);
		return view;
	}

	/**
	 * Only a CompoundButton gets the helpers, the checked state and VISIBLE; any other view under
	 * the id is set to GONE, and a null view is ignored.
	 */
	private static void setupButton(View v, boolean checked) {
		if (v instanceof CompoundButton) {
			ContentDescriber.use(v);
			ButtonTinter.use(v);
			((CompoundButton)v).setChecked(checked);
			v.setVisibility(View.VISIBLE);
		} else if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeBooleanArray(new boolean[] {driving, publicTransport});
	}

	@Override
	public boolean onClick(Context context, MenuFragment fragment, Menu root, View v) {
		// The flag is copied from the button's current isChecked value; both button ids return
		// true without calling the base class, even when the view is not a CompoundButton.
		if (v.getId() == R.id.btn_route_type_driving) {
			if (v instanceof CompoundButton) {
				driving = ((CompoundButton)v).isChecked();
			}
			return true;
		} else if (v.getId() == R.id.btn_route_type_public_transport) {
			if (v instanceof CompoundButton) {
				publicTransport = ((CompoundButton)v).isChecked();
			}
			return true;
		} else {
			return super.onClick(context, fragment, root, v);
		}
	}
}
