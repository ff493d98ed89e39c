/*
 * Shows a settings dialog with switches for route notifications, global notifications, spoken
 * prompts and location sharing, plus read-only diagnostic values. onViewCreated sets each switch
 * from the current stored state before attaching this fragment as its listener. onCheckedChanged
 * then writes the change to the matching component obtained from the cellar and records an
 * analytics event. The replay and test-speech buttons are handled by the hosting activity.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.LocationReporter;
import au.gov.wa.transport.rightmoveperth.data.PushReceiver;
import au.gov.wa.transport.rightmoveperth.data.TTSHelper;

import com.urbanairship.push.PushManager;

public class SettingsFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * The shared tag identifies this dialog in the fragment manager.
     */
    public static void show(FragmentManager fm) {
        new SettingsFragment().show(fm, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog returns null when the fragment is embedded rather than shown as a dialog, so
        // the window title is set only in dialog mode.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setTitle(inflater.getContext().getString(R.string.title_settings));
        }
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        MoveCellar cellar = MoveCellar.getInstance(activity);
        PushReceiver.PushPreferences pushPrefs = cellar.getInstance(PushReceiver.class).getPreferences();
        View routeNotif = view.findViewById(R.id.route_notifications);
        // Each view is type-checked before use, so a layout without one of these widgets simply
        // skips it. setChecked runs before the listener is attached so that showing the stored
        // state does not write preferences or record analytics.
        if (routeNotif instanceof CompoundButton) {
            ((CompoundButton) routeNotif).setChecked(pushPrefs.hasNotifications());
            ((CompoundButton) routeNotif).setOnCheckedChangeListener(this);
        }
        View globalNotif = view.findViewById(R.id.global_notifications);
        if (globalNotif instanceof CompoundButton) {
            ((CompoundButton) globalNotif).setChecked(pushPrefs.hasGlobalNotifications());
            ((CompoundButton) globalNotif).setOnCheckedChangeListener(this);
        }
        View navNotif = view.findViewById(R.id.enable_tts);
        if (navNotif instanceof CompoundButton) {
            ((CompoundButton) navNotif).setChecked(cellar.getInstance(TTSHelper.class).isEnabled());
            ((CompoundButton) navNotif).setOnCheckedChangeListener(this);
        }
        View navTracking = view.findViewById(R.id.enable_tracking);
        if (navTracking instanceof CompoundButton) {
            ((CompoundButton) navTracking).setChecked(cellar.getInstance(LocationReporter.class).isEnabled());
            ((CompoundButton) navTracking).setOnCheckedChangeListener(this);
        }
        // The buttons are wired only when the activity can take clicks; otherwise they stay inert.
        if (activity instanceof View.OnClickListener) {
            View replay = view.findViewById(R.id.btn_replay_showcase);
            if (replay != null) {
                replay.setOnClickListener((View.OnClickListener) activity);
            }
            View testTTS = view.findViewById(R.id.btn_test_tts);
            if (testTTS != null) {
                testTTS.setOnClickListener((View.OnClickListener) activity);
            }
        }
        // The remaining views show the app version, the cellar username and the two push
        // registration ids as plain text.
        View version = view.findViewById(R.id.version);
        if (version instanceof TextView) {
            ((TextView) version).setText(cellar.getVersion());
        }
        View cellarUser = view.findViewById(R.id.cellar_user);
        if (cellarUser instanceof TextView) {
            ((TextView) cellarUser).setText(cellar.getCellarUsername());
        }
        View airshipToken = view.findViewById(R.id.airship_token);
        if (airshipToken instanceof TextView) {
            ((TextView) airshipToken).setText(PushManager.shared().getAPID());
        }
        View gcmToken = view.findViewById(R.id.gcm_id);
        if (gcmToken instanceof TextView) {
            ((TextView) gcmToken).setText(PushManager.shared().getGcmId());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Context context = buttonView.getContext();
        // A null context skips the update entirely, so neither the setting nor the analytics event
        // is recorded.
        if (context != null) {
            Analytics analytics = MoveCellar.getInstance(context, Analytics.class);
            switch (buttonView.getId()) {
                case R.id.enable_tts: {
                    MoveCellar.getInstance(context, TTSHelper.class).setEnabled(context, isChecked);
                    analytics.recordEvent(Analytics.SettingsSpokenNotifications, isChecked);
                    break;
                }
                case R.id.enable_tracking: {
                    MoveCellar.getInstance(context, LocationReporter.class).setEnabled(context, isChecked);
                    analytics.recordEvent(Analytics.SettingsShareData, isChecked);
                    break;
                }
                case R.id.route_notifications: {
                    PushReceiver push = MoveCellar.getInstance(context, PushReceiver.class);
                    // The preference object is changed and then passed back to setPreferences with
                    // a context, so the new value is stored and not just held in memory.
                    push.setPreferences(context, push.getPreferences().setNotifications(isChecked));
                    analytics.recordEvent(Analytics.SettingsNotificationsRoute, isChecked);
                    break;
                }
                case R.id.global_notifications: {
                    PushReceiver push = MoveCellar.getInstance(context, PushReceiver.class);
                    push.setPreferences(context, push.getPreferences().setGlobalNotifications(isChecked));
                    analytics.recordEvent(Analytics.SettingsEventNotifications, isChecked);
                    break;
                }
            }
        }
    }
}
