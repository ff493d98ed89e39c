/*
 * Shows a countdown dialog while a trip is idle, letting the user either turn drive mode off or
 * confirm the trip is still active. A Timer posts the seconds left until endTime to a Handler
 * every 500 ms, and the Handler updates the text. Between onResume and onPause the fragment
 * listens for TripService broadcasts and binds to that service. The dialog dismisses itself when
 * the trip ends, or when an update carries more overview entries than the service held when it was
 * bound.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.TripService;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.util.Config;

import java.util.Timer;
import java.util.TimerTask;

public class MoveIdleFragment extends DialogFragment implements View.OnClickListener, Handler.Callback, ServiceConnection {
	private static final String LONG_END = "end_time";

	private static final Callbacks dummyCallbacks = new Callbacks() {
		@Override
		public void setDriveMode(boolean enable, TransportMode mode) {
		}
	};
	private long endTime;
	private Handler handler;
	private Timer timer;
	/**
	 * Stays at MAX_VALUE until the service binds, so an update broadcast can never exceed it and
	 * dismiss the dialog early; disconnection restores it.
	 */
	private int initialSummarySize = Integer.MAX_VALUE;

	private TripService service;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if(dialog != null)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return inflater.inflate(R.layout.fragment_move_idle, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		view.findViewById(R.id.btn_continue).setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(this);
		// A saved end time replaces the fresh one, so after recreation the countdown carries on
		// instead of restarting.
		endTime = System.currentTimeMillis() + Config.TRIP_TIMEOUT_COUNTDOWN;
		if(savedInstanceState != null){
			endTime = savedInstanceState.getLong(LONG_END, endTime);
		}
		timer = new Timer();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(LONG_END, endTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer made in onCreate, or one that a pause already cancelled, is replaced.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Whole seconds left, rounded down by integer division and clamped at zero; for
				// example 12,700 ms left gives 12, and a passed end time gives 0.
				handler.sendMessage(handler.obtainMessage(R.id.msg_update_timer, (int) Math.max(0, (endTime - System.currentTimeMillis()) / 1000), 0));
			}
		}, 0, 500);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TripService.BROADCAST_UPDATE);
		filter.addAction(TripService.BROADCAST_END);
		Context context = getActivity();
		context.registerReceiver(receiver, filter);

		// Flag 0 omits BIND_AUTO_CREATE, so this connects only to a TripService that is already
		// running and never starts one.
		context.bindService(new Intent(context, TripService.class), this, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		timer.cancel();
		Context context = getActivity();
		// This undoes the registration and binding made in onResume, which is why the two methods
		// must stay paired.
		context.unregisterReceiver(receiver);
		context.unbindService(this);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent data) {
			TripService.Summary summary = null;
			Bundle extras = data.getExtras();
			if(extras != null) {
				extras.setClassLoader(DriveFragment.class.getClassLoader());
				summary = extras.getParcelable(TripService.EXTRA_SUMMARY);
			}
			String action = data.getAction();
			if(action != null) {
				switch(action) {
					case TripService.BROADCAST_UPDATE:
						// Compares the overview size with the baseline taken at bind time; with 3
						// entries at bind, an update carrying 4 dismisses the dialog.
						if(summary != null && summary.getOverview().size() > initialSummarySize) {
							MoveIdleFragment.this.dismissAllowingStateLoss();
						}
						break;
					case TripService.BROADCAST_END:
						MoveIdleFragment.this.dismissAllowingStateLoss();
						break;
				}
			}
		}
	};

	private Callbacks getCallbacks() {
		Activity activity = getActivity();
		return activity instanceof Callbacks ? (Callbacks) activity : dummyCallbacks;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing until the service is bound, because continuing needs it to confirm the
		// trip is active.
		if(service != null)
			switch(v.getId()) {
				case R.id.btn_cancel:
					getCallbacks().setDriveMode(false, null);
					this.dismissAllowingStateLoss();
					break;
				case R.id.btn_continue:
					service.confirmActive();
					this.dismissAllowingStateLoss();
					break;
			}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int remaining = msg.arg1;
		View v = getView();
		if (v != null) {
			v = v.findViewById(android.R.id.text1);
			if (v instanceof TextView) {
				((TextView) v).setText(getString(R.string.error_move_mode, remaining));
			}
		}

		// At zero the timer stops, but the dialog stays open showing 0 until the user or a
		// broadcast closes it.
		if(remaining <= 0){
			//stop the countdown once it reaches zero
			timer.cancel();
		}

		return true;
	}

	public interface Callbacks {
		void setDriveMode(boolean enable, TransportMode mode);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if(binder instanceof TripService.TripServiceBinder) {
			service = ((TripService.TripServiceBinder) binder).getService();
			// Records the baseline that the update broadcasts are measured against.
			initialSummarySize = service.getSummary().getOverview().size();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		initialSummarySize = Integer.MAX_VALUE;
		service = null;
	}
}
