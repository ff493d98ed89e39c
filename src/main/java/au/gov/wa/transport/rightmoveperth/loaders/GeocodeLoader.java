/*
 * Resolves a single address or place reference to a LatLng in the background through the shared
 * GoogleClient. Callers build the arguments with getArgs, whose key records which kind of input
 * was given, and the bundle constructor reads that key back to set fromPlaces.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.GoogleClient;
import au.gov.wa.transport.rightmoveperth.model.google.ApiException;

import com.google.android.gms.maps.model.LatLng;

public class GeocodeLoader extends BasicLoader<LatLng> {
    public static final int ID = R.id.loader_geocode;
    private static final String ADDRESS = "address";
    private static final String REFERENCE = "reference";
    private final String addressOrReference;
    private final boolean fromPlaces;

    /**
     * The choice of key, not any extra flag, carries fromPlaces through the bundle.
     */
    public static Bundle getArgs(String addressOrReference, boolean fromPlaces) {
        Bundle args = new Bundle();
        if (fromPlaces) {
            args.putString(REFERENCE, addressOrReference);
        } else {
            args.putString(ADDRESS, addressOrReference);
        }
        return args;
    }

    @SuppressWarnings("unused")
    public GeocodeLoader(Context context, Bundle args) {
        super(context, 120);
        // ADDRESS is checked first, so it wins if both keys are present. A bundle with neither key
        // falls back to an empty address with fromPlaces false.
        if (args.containsKey(ADDRESS)) {
            this.addressOrReference = args.getString(ADDRESS);
            this.fromPlaces = false;
        } else if (args.containsKey(REFERENCE)) {
            this.addressOrReference = args.getString(REFERENCE);
            this.fromPlaces = true;
        } else {
            this.addressOrReference = "";
            this.fromPlaces = false;
        }
    }

    public GeocodeLoader(Context context, String addressOrReference, boolean fromPlaces) {
        super(context, 120);
        this.addressOrReference = addressOrReference;
        this.fromPlaces = fromPlaces;
    }

    @Override
    public LatLng loadInBackground() {
        GoogleClient googleClient = MoveCellar.getInstance(getContext(), GoogleClient.class);
        LatLng latLng = null;

        try {
            // An ApiException is caught, and the loader then delivers null instead of failing, so
            // callers must handle a null location.
            latLng = googleClient.getLocation(addressOrReference, fromPlaces);
        } catch (ApiException e) {
            CL.e("Error from API", e);
        }

        return latLng;
    }
}
