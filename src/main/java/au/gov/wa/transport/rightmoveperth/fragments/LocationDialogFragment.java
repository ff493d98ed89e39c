/*
 * Dialog that lets the user pick a place by typing into an auto-complete field or by choosing from
 * a list of the current position and saved places. Either choice stores the picked Routable and
 * dismisses; onDismiss hands it, or null when nothing was picked, to the callbacks found by
 * DialogHelper, and cancelling is reported separately. The list adapter registers a location
 * listener on the shared MoveCellar and keeps it until close(). close also writes the adapter's
 * data into the saved state so a recreated adapter reuses it. Arguments carry the caller's index,
 * the hint text and whether the list is shown at all.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.model.Routable;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.util.CompletionAdapter;
import au.gov.wa.transport.rightmoveperth.util.DialogHelper;

import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationDialogFragment extends DialogFragment
    implements AdapterView.OnItemClickListener, View.OnFocusChangeListener {
  /**
   * Argument and state keys; STRING_TEXT keeps the typed text across recreation, and the other
   * three are arguments fixed at creation.
   */
  private static final String INT_ID = "id";
  private static final String INT_HINT_RES = "hint";
  private static final String STRING_TEXT = "entry";
  private static final String BOOL_EXISTING = "allow_existing";

  private LocationAdapter adp;
  /**
   * Set only when a Routable row is clicked; stays null when the dialog is dismissed or cancelled
   * without a choice.
   */
  private Routable location;

  /**
   * Shows the list of existing locations by default.
   */
  public static LocationDialogFragment createInstance(int destinationIndex, int hintResource) {
    return createInstance(destinationIndex, hintResource, true);
  }

  public static LocationDialogFragment createInstance(int destinationIndex,
                                                      int hintResource,
                                                      boolean allowExistingSelection) {
    LocationDialogFragment fragment = new LocationDialogFragment();

    Bundle args = new Bundle();
    args.putInt(INT_ID, destinationIndex);
    args.putInt(INT_HINT_RES, hintResource);
    args.putBoolean(BOOL_EXISTING, allowExistingSelection);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    if (dialog != null) {
      // The title feature must be requested before content is added; getDialog() is null when the
      // fragment is embedded rather than shown as a dialog.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    final View rv = inflater.inflate(R.layout.fragment_location, container, false);

    // When existing selections are off the list is removed, so onViewCreated finds no list, adp
    // stays null and only the text field remains.
    if (!getArguments().getBoolean(BOOL_EXISTING, true) && rv instanceof ViewGroup) {
      ((ViewGroup) rv).removeView(rv.findViewById(android.R.id.list));
    }

    // Older platforms get an explicit white background.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      rv.setBackgroundColor(getResources().getColor(R.color.white));
    }

    return rv;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = view.getContext();

    View inputView = view.findViewById(android.R.id.input);
    if (inputView instanceof TextView) {
      // Typed text from the saved state is put back before the hint and completion adapter are
      // set.
      if (savedInstanceState != null) {
        ((TextView) inputView).setText(savedInstanceState.getCharSequence(STRING_TEXT));
      }

      ((TextView) inputView).setHint(getArguments().getInt(INT_HINT_RES));

      if (inputView instanceof AutoCompleteTextView) {
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) inputView;
        autoCompleteTextView.setAdapter(new CompletionAdapter(context));
        // Completions share onItemClick with the list, so picking a suggestion that is a Routable
        // also closes the dialog.
        autoCompleteTextView.setOnItemClickListener(this);
      }
    }

    ListView lv = (ListView) view.findViewById(android.R.id.list);
    if (lv != null) {
      // The adapter keeps a location listener registered until close() runs on dismiss or from
      // onSaveInstanceState; onResume adds it again while the dialog stays.
      lv.setAdapter(adp = new LocationAdapter(context, savedInstanceState));
      lv.setOnItemClickListener(this);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Activity context = getActivity();
    // close removes the location listener and stores myLocation and myPlaces in outState, which
    // the adapter's constructor reads when the view is recreated.
    if (adp != null && context != null) {
      adp.close(context, outState);
    }

    TextView in = (TextView) getView().findViewById(android.R.id.input);
    if (in != null) {
      outState.putCharSequence(STRING_TEXT, in.getText());
    }
  }

  /**
   * Returns the destinationIndex passed to createInstance, so the caller can tell which of its
   * fields this dialog fills.
   */
  public int getSrcId() {
    return getArguments().getInt(INT_ID);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object o = parent.getItemAtPosition(position);
    // Title rows and other non-Routable items yield nothing and leave the dialog open.
    if (o instanceof Routable) {
      location = (Routable) o;
      dismiss();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (adp != null) {
      // The dialog's context, as the fragment has no activity when the dismissal arrives after the
      // screen ended.
      adp.close(((Dialog) dialog).getContext(), null);
    }

    // Runs on every dismissal, including after a pick, and passes location, which is null if
    // nothing was chosen.
    DialogHelper.callbacks(this).onDismiss(this, location);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    DialogHelper.callbacks(this).onCancel(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener that onSaveInstanceState removed is added again when the dialog stays.
    if (adp != null) {
      adp.open(getActivity());
    }
    // With the list removed the text field is the only input, so it takes focus.
    if (!getArguments().getBoolean(BOOL_EXISTING, true)) {
      View view = getView().findViewById(android.R.id.input);
      if (view != null) {
        view.requestFocus();
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    switch (v.getId()) {
      case android.R.id.input:
        InputMethodManager imm
            = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard when the field gains focus; losing focus hides it only if
        // it was shown implicitly.
        if (hasFocus) {
          imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        } else {
          imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        break;
    }
  }

  private void cancel() {
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.cancel();
    }
  }

  /**
   * Rows are laid out as position 0 for the current location, position 1 for a title, then one row
   * per saved place; for 3 saved places getCount is 5 and positions 2 to 4 are places.
   */
  private static class LocationAdapter extends BaseAdapter implements LocationSource.OnLocationChangedListener {
    private static final String PARCEL_LOCATION = "location";
    private static final String PARCEL_PLACES = "my_places";

    private RouteLocation myLocation;
    private final List<SavedLocation> myPlaces;
    /**
     * Id from addLocationListener, used by close to remove the listener; 0 marks it removed.
     */
    private int locationListenerId;

    private LocationAdapter(Context context, Bundle parcel) {
      final MoveCellar cellar = MoveCellar.getInstance(context);

      if (parcel == null) {
        // A fresh start loads saved places and the current user location from the cellar; after
        // recreation both come from the bundle written by close, with the places list made
        // read-only, and both paths register the listener.
        myPlaces = cellar.getInstance(LocationManager.class).getSavedLocations();
        myLocation = new RouteLocation(cellar.getUserLocation(), true);
      } else {
        parcel.setClassLoader(getClass().getClassLoader());
        myPlaces = Collections.unmodifiableList(parcel.<SavedLocation>getParcelableArrayList(PARCEL_PLACES));
        myLocation = parcel.getParcelable(PARCEL_LOCATION);
      }

      locationListenerId = cellar.addLocationListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
      // The list is redrawn only on the first fix, which enables the current-location row; later
      // fixes update the same object without a redraw.
      if (myLocation.hasLocation()) {
        myLocation.setLocation(location);
      } else {
        myLocation.setLocation(location);
        notifyDataSetChanged();
      }
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    /**
     * Title rows are never enabled, and the current-location row only once it has a location,
     * which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
      boolean enabled = false;
      switch (internalItemViewType(position)) {
        case MyLocation:
          enabled = myLocation.hasLocation();
          break;
        case Location:
          enabled = true;
          break;
      }
      return enabled;
    }

    @Override
    public int getViewTypeCount() {
      return ViewType.Count;
    }

    @Override
    public int getCount() {
      // myLocation, Title, ... myPlaces
      return myPlaces.size() + 2;
    }

    @Override
    public Routable getItem(int position) {
      Routable item = null;

      switch (internalItemViewType(position)) {
        case MyLocation:
          item = myLocation;
          break;
        case Location:
          // Two leading rows come before the saved places, so position 2 maps to index 0;
          // positions past the list return null.
          position -= 2;
          synchronized (myPlaces) {
            if (position < myPlaces.size()) {
              item = myPlaces.get(position);
            }
          }
          break;
      }

      return item;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public int getItemViewType(int position) {
      // The enum ordinal serves as the view type, in the range 0 to ViewType.Count - 1 as
      // getViewTypeCount requires.
      return internalItemViewType(position).ordinal();
    }

    private ViewType internalItemViewType(int position) {
      ViewType vt = null;

      if (position == 0) {
        vt = ViewType.MyLocation;
      } else if (position == 1) {
        vt = ViewType.Title;
      } else {
        // Positions past the saved places map to a second title and then to further Location rows;
        // with 3 places, position 5 is a Title and 6 a Location.
        position -= 2;
        synchronized (myPlaces) {
          if (position < myPlaces.size()) {
            return ViewType.Location;
          }
          position -= myPlaces.size();
        }

        if (position == 0) {
          vt = ViewType.Title;
        } else {
          vt = ViewType.Location;
        }
      }

      return vt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewType vt = internalItemViewType(position);

      // New rows nest the row layout inside the wrapper layout when the wrapper is a ViewGroup; a
      // recycled convertView is reused as is, which relies on getItemViewType handing back only
      // rows of the same type.
      if (convertView == null) {
        int layoutId;

        switch (vt) {
          case MyLocation:
          case Location:
            layoutId = R.layout.list_item_dialog_location;
            break;
          case Title:
            layoutId = R.layout.list_item_title;
            break;
          default:
            layoutId = android.R.layout.simple_list_item_1;
            break;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(R.layout.list_item_dialog_wrapper, parent, false);
        if (convertView instanceof ViewGroup) {
          inflater.inflate(layoutId, (ViewGroup) convertView, true);
        } else {
          convertView = inflater.inflate(layoutId, parent, false);
        }
      }

      View tv = convertView.findViewById(android.R.id.text1);
      if (tv instanceof TextView) {
        TextView text = (TextView) tv;
        switch (vt) {
          case MyLocation:
          case Location:
            text.setText(getItem(position).getDisplayName(convertView.getContext()));
            break;
          case Title:
            // The title at position 1 heads the saved places; any later title shows the event
            // locations string.
            if (position == 1) {
              text.setText(R.string.my_places);
            } else {
              text.setText(R.string.event_locations);
            }
            break;
          default:
            text.setText(null);
            break;
        }
      }

      return convertView;
    }

    public void open(Context context) {
      // Ids start at 1, so 0 means close() removed the listener.
      if (locationListenerId == 0) {
        locationListenerId = MoveCellar.getInstance(context).addLocationListener(this);
      }
    }

    public void close(Context context, Bundle state) {
      // Without a context the listener cannot be removed and the id is kept; a null state skips
      // saving, as on dismissal.
      if (context != null) {
        MoveCellar.getInstance(context).removeLocationListener(locationListenerId);
        locationListenerId = 0;
      }

      if (state != null) {
        state.putParcelable(PARCEL_LOCATION, myLocation);
        // The places are copied into an ArrayList because putParcelableArrayList takes that type
        // and myPlaces may be an unmodifiable view.
        state.putParcelableArrayList(PARCEL_PLACES, new ArrayList<>(myPlaces));
      }
    }

    private static enum ViewType {
      Title, MyLocation, Location;

      /**
       * Number of view types, computed once from the enum so it follows any added constants.
       */
      public static final int Count = values().length;
    }
  }
}
