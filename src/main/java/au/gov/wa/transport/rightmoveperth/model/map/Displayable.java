/*
 * Defines what can be drawn on a Google map: something that adds itself to a map, reports the area
 * the camera should fit and can be shown or hidden, while also fitting in a Parcel. The class list
 * given to ClassLoaderHack supplies the class loader that readers of nested Displayables pass to
 * readParcelable. Util holds shared geometry: small fixed boxes around a single point, and shifts
 * that move the camera target to allow for a menu covering part of the screen. Wrapper carries
 * either one Displayable or a list of them through a Parcel and turns them back into a single
 * Displayable.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ViewIncidentFragment;
import au.gov.wa.transport.rightmoveperth.model.CalendarInstance;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.google.DisplayGoogleRoute;
import au.gov.wa.transport.rightmoveperth.util.ClassLoaderHack;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collection;

public interface Displayable extends Parcelable {

    /**
     * A class loader hack that is initialised with all of the @{code Displayable} classes
     *
     */
    ClassLoaderHack<Displayable> DISPLAYABLE_CLASSES = new ClassLoaderHack<>(
            Displayable.class,
            DisplayableCollection.class,
            IncidentCollection.class,
            SimpleLatLng.class,
            SimpleLine.class,
            MenuFragment.NeedsLoad.class,
            ViewIncidentFragment.ZoomIncident.class,
            Incident.class,
            CalendarInstance.class,
            DisplayGoogleRoute.class,
            DisplayRoute.class,
            SavedLocation.class,
            UserLocation.class
    );

    /**
     * Adds this item's markers or shapes to the given map.
     */
    void addToMap(Context context, GoogleMap map);

    /**
     * May return null; DisplayableCollection skips null bounds when combining its members.
     */
    LatLngBounds getBounds();

    void setVisible(boolean visible);

    /**
     * A utility class to store some generic methods.
     *
     */
    @SuppressWarnings("ConstantConditions")
    final class Util {

        /**
         * Half the height and width, in degrees, of the box that bufferBounds puts around a point;
         * the large box uses four times each.
         */
        private static final float BUFFER_LAT = 0.0023f;
        private static final float BUFFER_LNG = 0.0026f;

        private Util() {
        }

        /**
         * Grows the bounds northwards only when the dynamic menu is on and the layout is not
         * horizontal. If the context is the main activity, its menu must also be showing; in every
         * other case the bounds come back unchanged.
         */
        public static LatLngBounds adjustForMenu(Context context, LatLngBounds bounds) {
            Resources res = context.getResources();
            if (Config.DYNAMIC_MENU && (bounds != null) && !res.getBoolean(R.bool.horizontal)
                    && (!(context instanceof MainActivity) || ((MainActivity) context).isMenuShown())) {
                // adjust the centre slightly upwards by extending the northern edge of the bounds
                float f = 100f / (100 - res.getInteger(R.integer.menu_exposed_height));
                // f = 100 / (100 - exposed height), so an exposed height of 50 gives f = 2. Bounds
                // 0.01 degrees tall then get their north edge moved 0.02 north, making them 0.03
                // tall with the original area in their southern third.
                double shift = -f * (bounds.southwest.latitude - bounds.northeast.latitude);
                bounds = new LatLngBounds(bounds.southwest, new LatLng(bounds.northeast.latitude + shift, bounds.northeast.longitude));
            }
            return bounds;
        }

        /**
         * Moves a camera target toward the far edge of the visible region, or back again when undo
         * is true. Unlike the bounds version, it does not check whether the menu is shown. A null
         * focus, a horizontal layout or the dynamic menu being off returns focus unchanged.
         */
        public static LatLng adjustForMenu(Context context, VisibleRegion region, LatLng focus, boolean undo) {
            Resources res = context.getResources();
            if (Config.DYNAMIC_MENU && (focus != null) && !res.getBoolean(R.bool.horizontal)) {
                // near and far are the midpoints of the region's near and far edges, so far minus
                // near spans the visible region from its near side to its far side.
                LatLng near = new LatLng(
                        (region.nearLeft.latitude + region.nearRight.latitude) / 2,
                        (region.nearLeft.longitude + region.nearRight.longitude) / 2);
                LatLng far = new LatLng(
                        (region.farLeft.latitude + region.farRight.latitude) / 2,
                        (region.farLeft.longitude + region.farRight.longitude) / 2);

                // move the centre up slightly
                float f = res.getInteger(R.integer.menu_exposed_height) / 200f;
                // f is the exposed height divided by 200. An exposed height of 40 gives f = 0.2,
                // moving focus a fifth of the way along the near-to-far span. undo negates f, so a
                // second call with true and the same region restores the earlier target.
                if (undo) {
                    f = -f;
                }
                focus = new LatLng(
                        focus.latitude + f * (far.latitude - near.latitude),
                        focus.longitude + f * (far.longitude - near.longitude));
            }
            return focus;
        }

        /**
         * large gives a box four times as tall and wide as the plain one: 0.0092 by 0.0104 degrees
         * on each side of loc instead of 0.0023 by 0.0026. A null loc gives null either way.
         */
        public static LatLngBounds bufferBounds(LatLng loc, boolean large) {
            if (large) {
                return (loc == null) ? null : new LatLngBounds(
                        new LatLng(loc.latitude - 4 * BUFFER_LAT, loc.longitude - 4 * BUFFER_LNG),
                        new LatLng(loc.latitude + 4 * BUFFER_LAT, loc.longitude + 4 * BUFFER_LNG));
            } else {
                return bufferBounds(loc);
            }
        }

        public static LatLngBounds bufferBounds(LatLng loc) {
            return (loc == null) ? null : new LatLngBounds(
                    new LatLng(loc.latitude - BUFFER_LAT, loc.longitude - BUFFER_LNG),
                    new LatLng(loc.latitude + BUFFER_LAT, loc.longitude + BUFFER_LNG));
        }
    }

    /**
     * A wrapper for storing single or multiple @{code Displayable} objects.
     *
     */
    final class Wrapper implements Parcelable {

        public static final Parcelable.Creator<Wrapper> CREATOR = new SimpleCreator<>(Wrapper.class);

        /**
         * The public constructors set at most one of wrapped and wrappedList; the other stays
         * null.
         */
        public final Displayable wrapped;
        public final Collection<Displayable> wrappedList;

        public Wrapper(Displayable wrapped) {
            this.wrapped = wrapped;
            wrappedList = null;
        }

        public Wrapper(Collection<? extends Displayable> wrappedList) {
            this.wrapped = null;
            // The collection is copied, so later changes to the caller's collection do not reach
            // the wrapper.
            this.wrappedList = new ArrayList<>(wrappedList);
        }

        /**
         * Reads the single item first, then a count where -1 means no list, mirroring
         * writeToParcel. Nested items are read with the class loader from DISPLAYABLE_CLASSES.
         */
        public Wrapper(Parcel parcel) {
            ClassLoader loader = Displayable.DISPLAYABLE_CLASSES.classLoader;
            wrapped = parcel.readParcelable(loader);
            int count = parcel.readInt();
            if (count >= 0) {
                wrappedList = new ArrayList<>(count);
                for (int i = 0; i < count; i ++) {
                    wrappedList.add((Displayable) parcel.readParcelable(loader));
                }
            } else {
                wrappedList = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(wrapped, flags);
            if (wrappedList != null) {
                dest.writeInt(wrappedList.size());
                for (Displayable s : wrappedList) {
                    dest.writeParcelable(s, flags);
                }
            } else {
                // -1 marks a null list so the reader can tell it apart from an empty one, which is
                // written as 0.
                dest.writeInt(-1);
            }
        }

        /**
         * Prefers the single item; otherwise the list is turned into a DisplayableCollection, so
         * callers get one Displayable either way. A null wrapper, or one holding neither, gives
         * null.
         */
        public static Displayable unwrapDisplayable(Wrapper wrapper) {
            Displayable displayable = null;
            if (wrapper != null) {
                if (wrapper.wrapped != null) {
                    displayable = wrapper.wrapped;
                } else if (wrapper.wrappedList != null) {
                    displayable = new DisplayableCollection<>(wrapper.wrappedList);
                }
            }
            return displayable;
        }

        /**
         * Returns the raw list, which is null when the wrapper holds a single item.
         */
        public static Collection<Displayable> unwrapCollection(Wrapper wrapper) {
            return (wrapper == null) ? null : wrapper.wrappedList;
        }
    }
}
