/*
 * A form that saves a named place: an address field with autocomplete predictions, a name field
 * and a save button. Choosing a prediction yields a reference that `GeocodeLoader` turns into a
 * `LatLng`; picking a point on the map sets the location directly and reverse geocodes it to fill
 * in the address. The fragment's `address`, `name`, `reference` and `location` fields are shared
 * by the input callbacks, both loaders and the save handler, and the save button is enabled only
 * when address, name and location are all non-null. Saving stores a `SavedLocation` through
 * `LocationManager` and pops the fragment. With `HACK_MENU` set, the list view is hidden and each
 * item's view is inflated straight into the layout, with its clicks wired up by hand.
 */
package au.gov.wa.transport.rightmoveperth.fragments.places;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.loaders.GeocodeLoader;
import au.gov.wa.transport.rightmoveperth.loaders.ReverseGeocodeLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.InputMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.ViewMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.model.google.LocationPrediction;
import au.gov.wa.transport.rightmoveperth.model.map.SimpleLatLng;
import au.gov.wa.transport.rightmoveperth.util.ButtonTinter;
import au.gov.wa.transport.rightmoveperth.util.CompletionAdapter;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

/**
 * Fragment to add a location to the app.
 */
public final class AddPlaceFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<LatLng>, View.OnClickListener {
    /**
     * Switches together the constructor flag, the layout chosen in `onCreateView` and the manual
     * view building in `onViewCreated`.
     */
    private static final boolean HACK_MENU = true;

    private static final String PARCEL_REFERENCE = "reference";
    private static final String PARCEL_LATLNG = "location";
    private static final String STRING_NAME = "name";
    private static final String STRING_ADDRESS = "address";

    /**
     * The prediction reference being geocoded; `location` stays null while that lookup is pending.
     */
    private String reference;
    private LatLng location;
    private String name = null;
    private String address = null;

    /**
     * Kept separate because the fragment itself already handles `LatLng` loader results, while
     * reverse geocoding returns a `String`.
     */
    private LoaderManager.LoaderCallbacks<String> reverseGeocodeCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new ReverseGeocodeLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            AddPlaceLocationMenuItem item = Menu.Util.find(getMenu(), R.id.menu_place_address, AddPlaceLocationMenuItem.class);
            // A null or empty address, or a missing address item, leaves the current address
            // untouched, but the button state is still refreshed.
            if ((data != null) && (data.length() > 0) && (item != null)) {
                address = data;
                item.setText(data);
                if (loader instanceof ReverseGeocodeLoader) {
                    // The coordinates are taken from the loader, which holds the point it reverse
                    // geocoded.
                    location = ((ReverseGeocodeLoader)loader).location;
                }
            }
            refreshButton(getView());
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    public AddPlaceFragment() {
        // With `HACK_MENU` true, this passes false to the superclass.
        super(!HACK_MENU);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            name = savedInstanceState.getString(STRING_NAME);
            address = savedInstanceState.getString(STRING_ADDRESS);
            reference = savedInstanceState.getString(PARCEL_REFERENCE);
            location = savedInstanceState.getParcelable(PARCEL_LATLNG);

            // A reference without a location means a geocode was still in flight when the state
            // was saved, so it is restarted to get back the coordinates the save button needs.
            if ((reference != null) && (location == null)) {
                // This restores the completeness of the menu
                BasicLoader.startLoader(getLoaderManager(), R.id.loader_geocode, GeocodeLoader.getArgs(reference, true), this, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STRING_NAME, name);
        outState.putString(STRING_ADDRESS, address);
        outState.putString(PARCEL_REFERENCE, reference);
        outState.putParcelable(PARCEL_LATLNG, location);
    }

    @Override
    protected Menu createMenu(Context context) {

        // Items are address, name, save, in this order; `onViewCreated` relies on the order when
        // it places dividers.
        return new ListMenu(
                new AddPlaceLocationMenuItem(R.id.menu_place_address, R.string.menu_place_address, R.string.menu_place_address_hint)
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS),
                new InputMenuItem(R.id.menu_place_name, R.string.menu_place_name, R.string.menu_place_name_hint).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS),
                new ViewMenuItem(R.id.menu_save, R.layout.list_item_save, R.id.btn_save));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                HACK_MENU ? R.layout.fragment_add_place : R.layout.fragment_menu,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (HACK_MENU) {
            // Hide the menu
            View list = view.findViewById(android.R.id.list);
            // The real list is hidden, and each item's view is appended to the list's parent
            // instead.
            list.setVisibility(View.GONE);

            // Create a fake menu in the layout
            ViewGroup parent = (ViewGroup)list.getParent();
            boolean divider = false;
            LayoutInflater inflater = LayoutInflater.from(view.getContext());

            for (MenuItem item: getListAdapter().getMenu()) {
                // A divider goes only between two consecutive selectable items; for selectable A,
                // selectable B, non-selectable C and selectable D, only B gets one.
                if (item.isSelectable()) {
                    if (divider) inflater.inflate(R.layout.view_fake_divider, parent, true);
                    divider = true;
                } else {
                    divider = false;
                }

                // A fresh view is built with no recycled view, and its height is forced to wrap
                // its content inside the plain layout.
                View menuView = item.createView(null, parent);
                ViewGroup.LayoutParams params = menuView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                menuView.setLayoutParams(params);
                parent.addView(menuView);

                switch (item.getId()) {
                    case R.id.menu_back:
                        // Each click target carries a weak reference to its item under
                        // `key_menu_item`, with the fragment as listener.
                        menuView.setTag(R.id.key_menu_item, new WeakReference<>(item));
                        menuView.setOnClickListener(this);
                        break;
                    case R.id.menu_save:
                        View saveView = menuView.findViewById(R.id.btn_save);
                        if (saveView != null) {
                            saveView.setTag(R.id.key_menu_item, new WeakReference<>(item));
                            saveView.setOnClickListener(this);
                        }
                        // The save button's enabled state is set as soon as its view exists.
                        refreshButton(view);
                        break;
                    case R.id.menu_place_address:
                        View mapView = menuView.findViewById(R.id.btn_select_map);
                        if (mapView != null) {
                            mapView.setTag(R.id.key_menu_item, new WeakReference<>(item));
                            mapView.setOnClickListener(this);
                        }
                        break;
                }
            }
        }

    }

    @Override
    public boolean onModified(Observable observable) {
        if (observable instanceof InputMenuItem) {
            InputMenuItem input = (InputMenuItem)observable;
            // Input is trimmed and empty becomes null, so whitespace alone does not count toward
            // enabling save.
            String value = input.getText().trim();
            if (value.length() == 0) value = null;
            switch (input.getId()) {
                case R.id.menu_place_address:
                    address = value;
                    if (input instanceof AddPlaceLocationMenuItem) {
                        // Any address edit re-syncs the prediction reference, which clears
                        // `location` and restarts or cancels the geocode.
                        setPredictionReference( ((AddPlaceLocationMenuItem)input).getReference() );
                    }
                    break;
                case R.id.menu_place_name:
                    name = value;
                    break;
            }
        }

        refreshButton(getView());

        super.onModified(observable);
        return true;
    }

    private void refreshButton(View view) {
        // Save is enabled only when address, name and location are all non-null; a null view or a
        // missing button is ignored.
        if (view == null) return;
        View saveView = view.findViewById(R.id.btn_save);
        if (saveView != null) {
            saveView.setEnabled((address != null) && (name != null) && (location != null));
        }
    }

    private void setPredictionReference(String reference) {
        this.reference = reference;
        // The old location is cleared and any pending geocode destroyed, so a stale result cannot
        // land after the reference changes; a null reference starts no new lookup.
        this.location = null;
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            loaderManager.destroyLoader(R.id.loader_geocode);
            if (reference != null) {
                BasicLoader.startLoader(loaderManager, R.id.loader_geocode, GeocodeLoader.getArgs(reference, true), this, false);
            }
        }
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        if (item.getId() == R.id.menu_save) {
            // The same three fields are checked again, so an incomplete form shows an error
            // instead of saving; a failed store keeps the fragment open.
            if ((address != null) && (name != null) && (location != null)) {
                LocationManager manager = MoveCellar.getInstance(context, LocationManager.class);
                if (manager.saveLocation(new SavedLocation(address, name, location))) {
                    this.getCallbacks().popFragment(AddPlaceFragment.this);
                } else {
                    Toast.makeText(context, R.string.error_save_location, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.error_incomplete, Toast.LENGTH_SHORT).show();
            }

        } else if (view.getId() == R.id.btn_select_map) {
            getCallbacks().toggleSelectLocation();
        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    @Override
    public void onItemViewCreated(MenuItem item, View view) {
        switch (item.getId()) {
            case R.id.menu_save:
                // Covers save-button views created through the item-view callback, so they start
                // with the right enabled state.
                refreshButton(view);
                break;
            default:
                super.onItemViewCreated(item, view);
                break;
        }
    }

    @Override
    public Loader<LatLng> onCreateLoader(int id, Bundle bundle) {
        Activity context = getActivity();
        return ((context != null) && (id == R.id.loader_geocode)) ? new GeocodeLoader(context, bundle) : null;
    }

    @Override
    public void onLoadFinished(Loader<LatLng> latLngLoader, LatLng latLng) {
        // A null result clears the location and keeps save disabled; only a found point is pinned
        // on the map.
        location = latLng;
        if (latLng != null) {
            setMapContent(new SimpleLatLng(latLng).setCustomImage(R.drawable.pin_favourite));
        }
        refreshButton(getView());
    }

    @Override
    public void onLoaderReset(Loader<LatLng> latLngLoader) {
        // Nothing to do
    }

    @Override
    public void onMapLocationSelected(LatLng latLng) {
        // The location is set at once so save can be enabled, while the reverse geocode fills in
        // the address later through `reverseGeocodeCallbacks`.
        this.location = latLng;
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_reverse_geocode, ReverseGeocodeLoader.getArgs(latLng), reverseGeocodeCallbacks, false);
        super.onMapLocationSelected(latLng);
    }

    /**
     * Address input with autocomplete that remembers the chosen `LocationPrediction`, whose
     * reference the fragment geocodes; the prediction is parcelled after the superclass fields.
     */
    public static final class AddPlaceLocationMenuItem extends InputMenuItem implements AdapterView.OnItemClickListener, View.OnFocusChangeListener {
        public static final Parcelable.Creator<AddPlaceLocationMenuItem> CREATOR = new SimpleCreator<>(AddPlaceLocationMenuItem.class);

        private final static int[] clickable = new int[] { R.id.btn_select_map };

        /**
         * A weak reference, so the item does not keep its view alive.
         */
        private WeakReference<AutoCompleteTextView> textView;
        private LocationPrediction prediction;

        public AddPlaceLocationMenuItem(int id, int labelResource, int hintResource) {
            super(id, labelResource, hintResource);
        }

        public AddPlaceLocationMenuItem(Parcel parcel) {
            super(parcel);
            // Must read in the order `writeToParcel` writes.
            prediction = parcel.readParcelable(AddPlaceLocationMenuItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeParcelable(prediction, flags);
        }

        @Override
        protected int getViewResource() {
            return R.layout.list_item_input_ac;
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            View menuView = super.createView(view, parent);
            View inputView = menuView.findViewById(android.R.id.input);
            // Autocomplete wiring is attached only when the layout's input really is an
            // `AutoCompleteTextView`; the tag lets `onItemClick` confirm that the view is still
            // bound to this item.
            if (inputView instanceof AutoCompleteTextView) {
                AutoCompleteTextView ac = (AutoCompleteTextView)inputView;
                ac.setAdapter(new CompletionAdapter(menuView.getContext()));
                ac.setOnItemClickListener(this);
                ac.setOnFocusChangeListener(this);
                ac.setTag(R.id.key_menu_item, new WeakReference<>(this));
                this.textView = new WeakReference<>(ac);
            }

            ButtonTinter.use(menuView, R.id.btn_select_map);
            return menuView;
        }

        @Override
        public int[] getClickable() {
            return clickable;
        }

        public String getReference() {
            // Null whenever no prediction is chosen, for example after the text was edited away
            // from it.
            return (prediction == null) ? null : prediction.getReference();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit that makes the text differ from the prediction's string drops the
            // prediction; typing one extra character after picking a suggestion clears it.
            if ((prediction != null) && (!prediction.toString().equals(editable.toString()))) {
                prediction = null;
            }
            super.afterTextChanged(editable);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A non-prediction adapter entry leaves the previous prediction in place.
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof LocationPrediction) {
                prediction = (LocationPrediction)item;
            }
            if (textView != null) {
                AutoCompleteTextView ac = textView.get();
                if (ac != null) {
                    Object tagValue = ac.getTag(R.id.key_menu_item);
                    // The tag may be this item itself or a weak reference to it; only then is the
                    // cursor moved to the start and focus passed to the next field.
                    if ((tagValue == this) || ((tagValue instanceof WeakReference) && (((WeakReference)tagValue).get() == this))) {
                        ac.setSelection(0, 0);
                        View next = ac.focusSearch(View.FOCUS_DOWN);
                        if (next != null) {
                            next.requestFocus(View.FOCUS_DOWN);
                        }
                    }
                }
            }
            // Notifies observers, so the fragment's `onModified` picks up the new reference and
            // starts geocoding.
            signalModified();
        }

        @Override
        public void onFocusChange(final View view, boolean hasFocus) {
            if (view instanceof EditText) {
                String text = getText();
                // The length is captured when focus is lost and used by the delayed check.
                final int textLength = (text == null) ? 0 : text.length();

                // Only leaving the field with text but no chosen prediction triggers the check,
                // which runs 100 ms later against the activity's focus at that moment.
                if ((!hasFocus) && (prediction == null) && (textLength > 0)) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Context context = view.getContext();
                            if (context instanceof Activity) {
                                View focus = ((Activity)context).getCurrentFocus();
                                // Acts only when focus has moved to another input field.
                                if ((focus != null) && (focus != view) && (focus.getId() == android.R.id.input)){
                                    // Text shorter than the autocomplete threshold is discarded;
                                    // otherwise focus is pulled back, an error is shown, and the
                                    // text is reset and selected so a suggestion must be chosen.
                                    if ((view instanceof AutoCompleteTextView) && (textLength < ((AutoCompleteTextView)view).getThreshold())){
                                        setText("");
                                    } else {
                                        if (view.requestFocus()) {
                                            Toast.makeText(view.getContext(), R.string.error_autocomplete, Toast.LENGTH_SHORT).show();
                                            setText(getText());
                                            ((EditText)view).selectAll();
                                        }
                                    }
                                }
                            }
                        }
                    }, 100);
                }
            }
        }
    }
}
