/*
 * Finds the postal address at a coordinate with the platform Geocoder. It asks for one result,
 * joins its address lines with ", ", and returns null when nothing comes back. The coordinate and
 * the caller's srcId travel in a Bundle built by getArgs. Both are kept in public fields, so the
 * code that gets the result can tell which request it answers.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the address at a location: its lines joined by ", ", or null when there is none. srcId
 * names what asked for it.
 */
public class ReverseGeocodeLoader extends BasicLoader<String> {
    public static final int ID = R.id.loader_reverse_geocode;
    private static final String LOCATION = "location";
    private static final String SRC_ID = "src_id";
    public final LatLng location;
    public final int srcId;

    public static Bundle getArgs(LatLng location) {
        // Without a source, srcId is 0.
        return getArgs(location, 0);
    }

    public static Bundle getArgs(LatLng location, int srcId) {
        Bundle args = new Bundle();
        args.putParcelable(LOCATION, location);
        args.putInt(SRC_ID, srcId);
        return args;
    }

    public ReverseGeocodeLoader(Context context, Bundle args) {
        super(context, 120);
        location = Config.hack(ReverseGeocodeLoader.class, args).getParcelable(LOCATION);
        srcId = args.getInt(SRC_ID);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected String safeLoadInBackground() throws Exception {
        // Asks for at most one result. An IOException from the Geocoder is not caught here.
        List<Address> addresses = new Geocoder(getContext()).getFromLocation(location.latitude, location.longitude, 1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        Address address = addresses.get(0);
        List<String> lines = new ArrayList<>();
        // The index bound is inclusive. An address with no lines reports -1, so the loop is
        // skipped and the result is an empty string, not null.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        return TextUtils.join(", ", lines);
    }
}
