package au.gov.wa.transport.rightmoveperth.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.widget.Toast;

import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Helper utility for using text to speech (TTS) where available
 * <p>
 */
@SuppressWarnings("deprecation")
public final class TTSHelper implements TextToSpeech.OnInitListener, Closeable, TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener, Handler.Callback, DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	/** The ID used to launch the TTS availability checker */
	public static final int REQUEST_CODE = 5729;

	/**
	 * Transient focus that lets other audio duck, so it can resume once speech ends.
	 */
	private static final int FOCUS = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
	private static final int STREAM = AudioManager.STREAM_MUSIC;

	private static final HashMap<String, String> PARAMS = new HashMap<String, String>();

	/** Preferences key */
	public static final String ENABLED = "tts_enabled";

	private static final boolean DEFAULT_ENABLED = true;
	private static final String DONT_ASK = "tts_dont_prompt_install";

	static {
		// Having an utterance ID key in the params is what makes the engine report completion, so
		// onUtteranceCompleted and UtteranceProgress.onDone only fire because this entry exists.
		PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
		// Speech plays on the same stream that sayQueue requests audio focus for.
		PARAMS.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(STREAM));
	}

	private AudioManager am;

	private boolean enabled;
	private TextToSpeech tts;
	private boolean queuedClose;
	private boolean waitingOnCheck;
	/** Store (English) text to speak in the queue */
	private List<String> queued = new ArrayList<String>(1);
	/** Flag to indicate TTS system is ready to speak */
	private boolean ready;
	private Handler handler;

	/**
	 * Helper utility for using text to speech (TTS) where available
	 */
	public TTSHelper(final Context context) {
		this.enabled = MoveCellar.getInstance(context).getPreferences().getBoolean(ENABLED, DEFAULT_ENABLED);
		this.ready = false;
		if (enabled) {
			this.am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// The Handler binds to the current looper, so it is only made on the main thread.
			// Otherwise queueSay creates it on its first main-thread call.
			if (enabled && Looper.getMainLooper() == Looper.myLooper()) {
				createHandler();
			}
		}
	}

	private void createHandler() {
		handler = new Handler(this);
	}

	/**
	 * Clear all queued text to be spoken
	 */
	public synchronized void clearQueue() {
		queued.clear();
	}

	/**
	 * Add text to the outgoing queue to be spoken
	 * 
	 * @param message
	 */
	public void queueSay(final String message) {
		queueSay(null, message);
	}

	/**
	 * Add text to the outgoing queue to be spoken
	 * 
	 * @param activity
	 * @param message
	 */
	public void queueSay(final Activity activity, final int message) {
		queueSay(activity, activity.getString(message));
	}

	/**
	 * Add text to the outgoing queue to be spoken
	 * 
	 * @param message
	 * @param context
	 */
	public synchronized void queueSay(final Context context, final String message) {
		if (enabled) {
			if (Looper.getMainLooper() == Looper.myLooper()) {
				queued.add(message);
				if (checkAvailability(context instanceof Activity ? (Activity) context : null)) {
					sayQueue(context);
				}
				if (handler == null) {
					createHandler();
				}
			} else if (handler != null) {
				handler.sendMessage(handler.obtainMessage(R.id.msg_message, message));
			} else {
				// With no handler yet, the text waits in the queue until a later main-thread call
				// or onInit speaks it.
				queued.add(message);
			}
		}
	}

	/**
	 * Actually start speaking the queue
	 * 
	 * @param context
	 */
	private void sayQueue(final Context context) {
		if (queued.size() > 0 && enabled) {
			// All pending messages become one utterance, e.g. ["Stop ahead", "Alight now"] becomes
			// "Stop ahead. Alight now".
			String message = TextUtils.join(". ", queued);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(this, STREAM, FOCUS)) {
				// QUEUE_ADD appends to any speech in progress rather than cutting it off.
				tts.speak(message, TextToSpeech.QUEUE_ADD, PARAMS);
				// The queue is kept when focus is refused, so AUDIOFOCUS_GAIN can speak it later.
				queued.clear();
			}
		}
	}

	/**
	 * Queue cleanup.<br>
	 * If the TTS is speaking, this will add a flag to close the connection after the existing speech has finished.
	 */
	public synchronized void queueClose() {
		if (tts != null) {
			// When not ready or not speaking, no utterance will complete to close it later, and
			// shutting down immediately loses nothing.
			if (ready && tts.isSpeaking()) {
				queuedClose = true;
			} else {
				close();
			}
		}
	}

	/**
	 * Check the availability of TTS support on the device
	 * 
	 * @param context
	 * @return true if the class is ready to speak, false otherwise
	 */
	public boolean checkAvailability(final Context context) {
		boolean available = true;
		// When disabled this returns true without any check. sayQueue still does nothing because
		// it tests enabled itself.
		if (enabled && (tts == null || !ready)) {
			available = false;
			if (context instanceof Activity) {
				synchronized (this) {
					// Only one check activity at a time. The flag is cleared by the prompt's
					// buttons, its cancel, or onInit.
					if (!waitingOnCheck) {
						waitingOnCheck = true;
						Intent checkIntent = new Intent();
						checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
						try {
							((Activity) context).startActivityForResult(checkIntent, REQUEST_CODE);
						} catch (ActivityNotFoundException e) {
							// A device with no checker is treated as a failed check, which shows
							// the install prompt.
							onActivityResult((Activity) context, Activity.RESULT_CANCELED, checkIntent);
						}
					}
				}
			}
		}
		return available;
	}

	/**
	 * Call this from your activity's result handler
	 * 
	 * @param context
	 * @param resultCode
	 * @param data
	 * @return true if TTS is available to use, false otherwise
	 */
	public boolean onActivityResult(final Activity context, final int resultCode, final Intent data) {
		boolean result = true;
		boolean success = (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Some engines report a result other than PASS yet still list usable voices.
		if (!success && data != null) {
			List<String> voices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
			success = (voices != null && voices.size() > 0);
		}
		if (success) {
			// An earlier engine that never became ready is shut down before it is replaced.
			if (tts != null) {
				tts.shutdown();
			}
			// The engine starts asynchronously; speaking waits for onInit to set ready.
			tts = new TextToSpeech(context.getApplicationContext(), this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				tts.setOnUtteranceProgressListener(new UtteranceProgress());
			} else {
				tts.setOnUtteranceCompletedListener(this);
			}
		} else {
			new AlertDialog.Builder(context).setTitle(R.string.tts_prompt_title).setMessage(R.string.tts_prompt_message)
					.setPositiveButton(R.string.tts_prompt_yes, this).setNeutralButton(R.string.tts_prompt_never, this).setOnCancelListener(this).show();

			result = false;
		}
		return result;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (dialog instanceof Dialog) {
			Context context = ((Dialog) dialog).getContext();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					context.startActivity(installIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.error_no_tts, Toast.LENGTH_SHORT).show();

					setEnabled(context, false);
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				setEnabled(context, false);
				MoveCellar.getInstance(context, Analytics.class).recordEvent(Analytics.SettingsSpokenNotifications, false);
				break;
			}
		}
		// Reset for every button so a later call can prompt or check again.
		synchronized (this) {
			waitingOnCheck = false;
		}
	}

	@Override
	public synchronized void onCancel(final DialogInterface dialog) {
		waitingOnCheck = false;
	}

	@Override
	public synchronized void onInit(final int status) {
		if (status == TextToSpeech.SUCCESS && tts != null) {
			boolean success = true;
			// US English is preferred. The fallback is the engine default where available (API
			// 18+), otherwise the device locale.
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				CL.e("US English locale not supported", null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					result = tts.setLanguage(tts.getDefaultLanguage());
					success = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
				} else {
					result = tts.setLanguage(Locale.getDefault());
					success = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
				}
			}
			if (success) {
				ready = true;
				tts.setPitch(1f);
				tts.setSpeechRate(1f);

				if (queued.size() > 0) {
					sayQueue(null);
				}
			}
		} else {
			CL.e("TTS initialisation unsuccessful", null);
		}
		// The queue is emptied whatever the outcome, including when sayQueue was refused focus.
		queued.clear();
		waitingOnCheck = false;
	}

	@Override
	public synchronized void close() {
		if (tts != null) {
			try {
				// Blocks the calling thread, polling every 100 ms, until current speech ends. An
				// interrupt ends the wait and the speech is stopped.
				while (tts.isSpeaking()) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				;
			}
			tts.stop();
			tts.shutdown();
			tts = null;
			ready = false;
			queued.clear();
		}
	}

	/**
	 * Enable or disable use of the TTS features.
	 * 
	 * @param context
	 * @param enabled
	 */
	public void setEnabled(final Context context, final boolean enabled) {
		if (this.enabled != enabled) {
			MoveCellar.getInstance(context).getPreferences().edit().putBoolean(ENABLED, enabled).commit();
			if (enabled) {
				if (am == null) {
					am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				}
				this.enabled = true;
				checkAvailability(context);
			} else {
				this.enabled = false;
				close();
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public synchronized void onUtteranceCompleted(final String utteranceId) {
		// Focus is only given up once nothing is still speaking, since QUEUE_ADD can chain
		// utterances.
		if (tts == null || !tts.isSpeaking()) {
			am.abandonAudioFocus(this);
		}
		if (queuedClose) {
			close();
			queuedClose = false;
		}
	}

	@Override
	public void onAudioFocusChange(final int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			sayQueue(null);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// With a null context this never launches a check. While enabled it only confirms tts
			// exists and is ready before stopping it; disabled, it answers true with no engine.
			if (enabled && checkAvailability(null)) {
				tts.stop();
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(final Message message) {
		boolean result = false;
		// Only String payloads are handled; the message's what code is not checked.
		if (message.obj instanceof String) {
			// Runs on the main thread, so queueSay takes its direct path here.
			queueSay(null, (String) message.obj);
			result = true;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private class UtteranceProgress extends UtteranceProgressListener {
		@Override
		public void onStart(final String utteranceId) {
			;
		}

		@Override
		public void onDone(final String utteranceId) {
			onUtteranceCompleted(utteranceId);
		}

		@Override
		public void onError(final String utteranceId) {
			;
		}
	}
}
