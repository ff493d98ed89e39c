/*
 * Keeps the user's saved places as a single JSON array string in the app preferences. Every read
 * parses that string again, and every change reads the list, edits it and writes the whole array
 * back with store(). The methods that change or read the list are synchronized on this manager so
 * that one read-modify-write cannot lose another's change. getName and getRouteLocations build on
 * getSavedLocations.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.location.Location;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's saved places, kept as a JSON array in the preferences.
 */
public class LocationManager {
    private static final String SAVED = "saved_locations";

    private final MoveCellar cellar;

    public LocationManager(MoveCellar cellar) {
        this.cellar = cellar;
    }

    public synchronized List<SavedLocation> getSavedLocations() {
        String json = cellar.getPreferences().getString(SAVED, null);
        // Arrays.asList is wrapped in an ArrayList so callers such as saveLocation can remove and
        // add. With nothing stored yet, an empty list is returned.
        return json == null ? new ArrayList<SavedLocation>()
                : new ArrayList<>(Arrays.asList(MoveCellar.GSON.fromJson(json, SavedLocation[].class)));
    }

    public List<RouteLocation> getRouteLocations() {
        List<RouteLocation> locations = new ArrayList<>();
        for (SavedLocation saved : getSavedLocations()) {
            locations.add(saved.getRouteLocation());
        }
        return locations;
    }

    /**
     * The name of the nearest saved place whose radius holds the position, else null.
     */
    public String getName(LatLng position) {
        String name = null;
        float nearest = Float.MAX_VALUE;
        // Location.distanceBetween writes the distance in metres into element 0 of this array.
        float[] distance = new float[1];
        for (SavedLocation saved : getSavedLocations()) {
            if (saved.center != null) {
                Location.distanceBetween(position.latitude, position.longitude,
                        saved.center.latitude, saved.center.longitude, distance);
                // A place must hold the position within its radius and be strictly nearer than the
                // best so far. For places with radius 500 at 300 m and 200 m, the second wins; on
                // a tie the one found first stays.
                if (distance[0] <= saved.radius && distance[0] < nearest) {
                    nearest = distance[0];
                    name = saved.toString();
                }
            }
        }
        return name;
    }

    /**
     * Adds the place, replacing one of the same name.
     */
    public synchronized boolean saveLocation(SavedLocation location) {
        List<SavedLocation> saved = getSavedLocations();
        // Walks backwards so a removal does not shift the next element under the index. Every
        // entry with the same identifier goes, not just the first.
        for (int i = saved.size() - 1; i >= 0; i--) {
            if (saved.get(i).identifier.equals(location.identifier)) {
                saved.remove(i);
            }
        }
        saved.add(location);
        return store(saved);
    }

    public synchronized boolean deleteLocation(SavedLocation location) {
        List<SavedLocation> saved = getSavedLocations();
        // When nothing is equal to location, remove returns false and store is never called, so
        // the preferences are not written.
        return saved.remove(location) && store(saved);
    }

    private boolean store(List<SavedLocation> saved) {
        // commit writes synchronously and returns whether the write succeeded, which becomes the
        // result of saveLocation and deleteLocation.
        return cellar.getPreferences().edit().putString(SAVED, MoveCellar.GSON.toJson(saved)).commit();
    }
}
