/*
 * Provides the root menu for starting a trip in either driving or transit mode. The first time
 * driving is chosen, a terms dialog must be accepted; acceptance is stored in the cellar's shared
 * preferences so later selections start driving mode directly. Attaching the fragment also
 * triggers a check that spoken prompts are available.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.TTSHelper;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;

public class TripsFragment extends MenuFragment {
    /**
     * Preference key for the stored driving-terms acceptance; it is false until OK has been
     * pressed once.
     */
    private static final String BOOL_AGREED_DRIVE = "road_traffic_code_2000";

    @Override
    protected Menu createMenu(Context context) {
        return new ListMenu(new MenuItem[]{
                new TwoLineMenuItem(R.id.menu_move_driving, R.drawable.ic_car, R.string.menu_move_driving, R.string.menu_move_driving_description),
                new TwoLineMenuItem(R.id.menu_move_transit, R.drawable.ic_bus, R.string.menu_move_transit, R.string.menu_move_transit_description)
        });
    }

    @Override
    public boolean isRootMenu() {
        return true;
    }

    @Override
    public void onMenuItemSelected(final Context context, View clickedView, Menu menu, MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_move_driving: {
                final SharedPreferences prefs = MoveCellar.getInstance(context).getPreferences();
                // When the flag is already set the dialog is skipped. Dismissing the dialog
                // without pressing OK leaves the flag false, so the terms are shown again on the
                // next selection.
                if (prefs.getBoolean(BOOL_AGREED_DRIVE, false)) {
                    startDriving(context);
                } else {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.drive_mode_terms)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // commit writes the preference synchronously before
                                        // driving starts, so the acceptance is stored even if the
                                        // app stops straight after.
                                        prefs.edit()
                                                .putBoolean(BOOL_AGREED_DRIVE, true)
                                                .commit();
                                        startDriving(context);
                                    }
                                }
                            })
                            .show();
                }
                break;
            }
            case R.id.menu_move_transit: {
                MoveCellar.getInstance(context, Analytics.class).recordScreen("MoveStartTransit");
                // Transit needs no acceptance and goes straight into drive mode with the transit
                // transport mode.
                getCallbacks().setDriveMode(true, TransportMode.Transit);
                break;
            }
            default: {
                super.onMenuItemSelected(context, clickedView, menu, item);
                break;
            }
        }
    }

    /**
     * Shared by both the already-accepted path and the dialog's OK handler, so each start records
     * the same screen event before switching mode.
     */
    private void startDriving(Context context) {
        MoveCellar.getInstance(context, Analytics.class).recordScreen("MoveStartDriving");
        getCallbacks().setDriveMode(true, TransportMode.Driving);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Availability is checked on attach, before either trip mode can start.
        MoveCellar.getInstance(activity, TTSHelper.class).checkAvailability(activity);
    }
}
