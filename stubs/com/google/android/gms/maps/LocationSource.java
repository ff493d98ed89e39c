// Stand-in for the Google Maps Android API's LocationSource: the listener type the app implements.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
