/*
 * Alert screen for one quake passed in the "quake" extra. It shows magnitude, seismic scale,
 * location and depth. It can play a sound on the ring stream after forcing the ringer to normal
 * and setting its volume, optionally looping it for a set time. It also vibrates, and it speaks
 * the message through text-to-speech when no sound is selected or the sound fails to start.
 * onResume wakes the screen or lifts the keyguard. Static fields hold the player, vibrator and
 * saved audio state across instances, and restoreDeviceState undoes all of this from onStop and
 * onDestroy. A sleep timer, restarted on each touch, schedules NotificationTimerTask.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.twiple.android.quake.R;

public class WarningActivity extends Activity implements TextToSpeech.OnInitListener, View.OnClickListener {
	/**
	 * Created in startSleepTimer, which runs from onStart and onTouchEvent, so it is bound to the
	 * main thread's looper.
	 */
	Handler handler;
	private Timer sleepTimer;
	Quake quake;
	private SharedPreferences prefs;
	/**
	 * Static and shared across instances; restoreDeviceState and onNewIntent cancel it and set it
	 * to null.
	 */
	private static Vibrator vibrator;
	private KeyguardManager.KeyguardLock keyguardLock;
	PowerManager.WakeLock wakeLock;
	static MediaPlayer mediaPlayer;
	private static AudioManager audioManager;
	private static boolean keyguardDisabled = false;
	private TextToSpeech tts;
	/**
	 * -1 means nothing to restore. onCreate stores real values only when it changes the ringer
	 * mode or volume.
	 */
	private static int savedRingerMode = -1;
	private static int savedVolume = -1;

	/**
	 * Each step clears its own field, so the second call from onDestroy after onStop does nothing.
	 */
	private void restoreDeviceState() {
		Log.d("EqWarn", "restoreDeviceState");
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if(keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}

		if(vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}

		if(mediaPlayer != null){
			try {
				// Stopping can throw if the player is in an unexpected state; the exception is
				// swallowed so resetPlayer still releases it.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.setLooping(false);
					mediaPlayer.stop();
				}
			}catch(Exception e){};
			resetPlayer();
		}

		if(audioManager != null) {
			if(savedRingerMode != -1) {
				Log.d("EqWarn", "restore RingerMode=" + savedRingerMode);
				audioManager.setRingerMode(savedRingerMode);
				savedRingerMode = -1;
			}
			if(savedVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
				savedVolume = -1;
			}
		}

		if(tts != null){
			if(tts.isSpeaking()) tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * 停止した再生を解放する
	 */
	static synchronized void resetPlayer() {
		// Also called from onCreate when setting the data source fails, leaving mediaPlayer null
		// so playback is skipped.
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The delay is "push_sleep" in seconds: "30" gives 30000 ms, "0" disables the timer, and a
	 * non-number falls back to 60000 ms. Any earlier timer is cancelled first, so each call
	 * restarts the countdown.
	 */
	private void startSleepTimer() {
		Log.d("EqWarn", "startSleepTimer");
		String sleep_str = prefs.getString("push_sleep", "60");
		if(sleep_str.equals("0")) return;   // don't sleep if set to 0
		int sleepTime = 60000;
		try {
			sleepTime = Integer.parseInt(sleep_str) * 1000;
		}catch(Exception e){}

		if(sleepTimer != null) {
			stopSleepTimer();
		}

		handler = new Handler();

		sleepTimer = new Timer(true);
		sleepTimer.schedule(new NotificationTimerTask(this), sleepTime);
	}

	private void stopSleepTimer() {
		Log.d("EqWarn", "stopTimer");
		if(sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer = null;
		}
	}

	final void initTts() {
		// Does nothing if an engine already exists or "push_tts" is off. Creation is asynchronous,
		// and the speaking happens in onInit.
		if (tts != null || ! prefs.getBoolean("push_tts", false)) return;
		Log.d("EqWarn", "initialize tts");
		// Takes the same lock as onInit while tts is assigned.
		synchronized (WarningActivity.this) {
			tts = new TextToSpeech(WarningActivity.this, WarningActivity.this);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the detail button opens the detail screen; both buttons then cancel the sleep timer
		// and close this alert.
		if(view.getId() == R.id.detail) {
			Intent intent;
			if(AppEnvironment.isMapsAvailable()) {
				intent = new Intent(this, QuakeDetailMapViewActivity.class);
			}else{
				intent = new Intent(this, QuakeDetailWebViewActivity.class);
			}
			intent.putExtra("quake", quake);
			startActivity(intent);
		}
		stopSleepTimer();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Window window = getWindow();
		WindowManager.LayoutParams params;
		window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		params = window.getAttributes();
		// Blurs what is behind the window without dimming it.
		params.dimAmount = 0;
		window.setAttributes(params);

		Intent intent = getIntent();
		quake = intent.getParcelableExtra("quake");
		// Without a quake the activity closes at once, before any sound or vibration starts.
		if(quake == null) {
			finish();
			return;
		}
		// An id of 0, the default, skips the condition lookup; the repository is closed right
		// after one read.
		int conditionId = intent.getIntExtra("conditionId", 0);
		Condition condition = null;
		if(conditionId > 0) {
			ConditionRepository conditionRepository = new ConditionRepository(this);
			condition = conditionRepository.getCondition(conditionId);
			conditionRepository.close();
		}

		// Font size comes from "push_font_size", falling back to 24 when it does not parse.
		float fontSize = 24.0f;
		try{
			fontSize = Float.parseFloat(prefs.getString("push_font_size", "24"));
		} catch(Exception e) {}

		TextView text = (TextView)findViewById(R.id.warning_magnitude_message);
		text.setText("M" + String.valueOf(quake.getMagnitudeValue()));
		text.setTextSize(fontSize);

		text = (TextView)findViewById(R.id.warning_seismic_message);
		text.setText(quake.getSeismicScaleText(this));
		text.setTextSize(fontSize);

		text = (TextView)findViewById(R.id.warning_location_message);
		text.setText(quake.getLocationName(this));
		text.setTextSize(fontSize);

		text = (TextView)findViewById(R.id.warning_depth_message);
		text.setText(String.valueOf(quake.getDepthValue()) + "km");
		text.setTextSize(fontSize);

		// "00" adds the announcement number, "01" the training label and "99" the test label; any
		// other type keeps the default title.
		if(quake.getTrainingType().equals("00")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + String.format(getString(R.string.announce_no), quake.getAnnounceNo()) + ")");
		}else if(quake.getTrainingType().equals("01")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + getString(R.string.announce_training) + ")");
		}else if(quake.getTrainingType().equals("99")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + getString(R.string.announce_test) + ")");
		}

		((Button)findViewById(R.id.ok)).setOnClickListener(this);
		((Button)findViewById(R.id.detail)).setOnClickListener(this);

		String push_sound;
		// A condition with notificationOverride replaces the preference values for ringtone,
		// volume, duration and vibration.
		if(condition != null && condition.notificationOverride) {
			push_sound = condition.notificationRingtone;
		}else{
			push_sound = prefs.getString("push_sound", "content://settings/system/ringtone");
		}
		// An empty sound choice means no player at all; speech is tried instead.
		if(! push_sound.equals("")) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			Uri uri = Uri.parse(push_sound);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new WarningSoundCompletionListener(this));
			try {
				// The default ringtone setting is played from the bundled alarm1.ogg asset rather
				// than the system ringtone.
				if(push_sound.equals("content://settings/system/ringtone")) {
					AssetFileDescriptor afd = getAssets().openFd("alarm1.ogg");
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}else{
					mediaPlayer.setDataSource(this, uri);
				}
			} catch(Exception e) {
				// After this failure mediaPlayer is null, so the playback block below is skipped
				// and speech is not tried.
				resetPlayer();
			}
			int ringerMode = audioManager.getRingerMode();
			boolean disable_silent = prefs.getBoolean("push_disable_silent", true);
			// Plays when the ringer is normal, or when "push_disable_silent" (default true) allows
			// overriding silent or vibrate mode. For example, vibrate mode with it false gives no
			// sound and no speech.
			if(mediaPlayer != null && (ringerMode == AudioManager.RINGER_MODE_NORMAL || disable_silent)) {
				// Saved before any change so restoreDeviceState can put it back.
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				if(ringerMode != AudioManager.RINGER_MODE_NORMAL) {
					savedRingerMode = ringerMode;
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				String push_volume;
				if(condition != null && condition.notificationOverride) {
					push_volume = condition.notificationVolume;
				}else{
					push_volume = prefs.getString("push_sound_volume", "");
				}
				// With no volume given, or one that does not parse, the ring stream goes to its
				// maximum.
				int vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				if(! push_volume.equals("")) {
					try {
						vol = Integer.parseInt(push_volume);
					}catch(Exception e) {}
				}
				audioManager.setStreamVolume(AudioManager.STREAM_RING, vol, 0);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				String push_duration;
				if(condition != null && condition.notificationOverride) {
					push_duration = condition.notificationDuration;
				}else{
					push_duration = prefs.getString("push_sound_duration", "0");
				}
				// A nonzero duration in seconds loops the sound and schedules SoundStopTask: "10"
				// gives 10000 ms. "0" plays the sound once.
				if(! push_duration.equals("0")) {
					int duration = Integer.parseInt(push_duration) * 1000;
					mediaPlayer.setLooping(true);
					Timer soundTimer = new Timer(true);
					soundTimer.schedule(new SoundStopTask(this), duration);
				} else {
					mediaPlayer.setLooping(false);
				}
				try {
					mediaPlayer.prepare();
					mediaPlayer.start();
				}catch(Exception e) {
					// no sound can play: speak the message instead, as when it ends
					initTts();
				}
			}
		} else {
			// no sound selected: speak the message instead, if enabled
			initTts();
		}

		// バイブレーション
		String vibrate;
		if(condition != null && condition.notificationOverride) {
			vibrate = condition.notificationVibrate;
		}else{
			vibrate = prefs.getString("push_vibrate_duration", "1");
		}
		// Vibration length is in seconds: the default "1" gives 1000 ms and "0" gives none. A
		// parse failure is swallowed.
		if(! vibrate.equals("0")) {
			try {
				int duration = Integer.parseInt(vibrate) * 1000;
				if(vibrator == null) {
					vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				}
				if(vibrator != null) {
					vibrator.vibrate(duration);
				}
			}catch(Exception e) {}
		}
	}


	@Override
	public void onDestroy() {
		// Runs the cleanup again in case onStop did not.
		restoreDeviceState();
		super.onDestroy();
	}


	@Override
	public void onInit(int status) {
		synchronized (this) {
			if (tts != null && status == TextToSpeech.SUCCESS) {
				if(Locale.getDefault().equals(Locale.JAPAN) && tts.isLanguageAvailable(Locale.JAPAN) >= 0) {
					tts.setLanguage(Locale.JAPAN);
				}else if(tts.isLanguageAvailable(Locale.US) >= 0) {
					tts.setLanguage(Locale.US);
				}else{
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
				String str = quake.buildMessage(this);
				str = Html.fromHtml(str).toString();
				str = str.replaceFirst("M(\\d)", getString(R.string.magnitude) + "$1");
				tts.speak(str, TextToSpeech.QUEUE_FLUSH, params);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A newer report replaces the shown quake. The texts are updated, but the font size set in
		// onCreate is kept.
		quake = intent.getParcelableExtra("quake");

		TextView text = (TextView)findViewById(R.id.warning_magnitude_message);
		text.setText("M" + String.valueOf(quake.getMagnitudeValue()));

		text = (TextView)findViewById(R.id.warning_seismic_message);
		text.setText(quake.getSeismicScaleText(this));

		text = (TextView)findViewById(R.id.warning_location_message);
		text.setText(quake.getLocationName(this));

		text = (TextView)findViewById(R.id.warning_depth_message);
		text.setText(String.valueOf(quake.getDepthValue()) + "km");

		if(quake.getTrainingType().equals("00")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + String.format(getString(R.string.announce_no), quake.getAnnounceNo()) + ")");
		}else if(quake.getTrainingType().equals("01")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + getString(R.string.announce_training) + ")");
		}else if(quake.getTrainingType().equals("99")) {
			setTitle(getString(R.string.earthquake_warning) + " (" + getString(R.string.announce_test) + ")");
		}

		// With "push_stop_when_out_condition" on and no matching condition (negative result),
		// vibration and sound stop, but the alert stays open.
		if(prefs.getBoolean("push_stop_when_out_condition", false)
				&& quake.findMatchingCondition(this, null) < 0) {
			Log.d("EqWarn", "out of condition");
			if(vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}

			if(mediaPlayer != null){
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.setLooping(false);
						mediaPlayer.stop();
					}
				}catch(Exception e){};
				resetPlayer();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acts only when "push_wakeup" (default true) is on and no lock exists yet. Behind a
		// keyguard, the keyguard is disabled and the wake lock is not acquired; otherwise the wake
		// lock is acquired.
		if(prefs.getBoolean("push_wakeup", true) && wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "EqWarn");
			wakeLock.setReferenceCounted(true);
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			Log.d("EqWarn", "Keyguard=" + km.inKeyguardRestrictedInputMode());
			if(km != null && km.inKeyguardRestrictedInputMode()) {
				Log.d("EqWarn", "inKeyguardRestricted");
				keyguardLock = km.newKeyguardLock("EqWarn");
				km.exitKeyguardSecurely(new KeyguardExitListener(this));
				keyguardLock.disableKeyguard();
				keyguardDisabled = true;
			}else{
				Log.d("EqWarn", "not inKeyguardRestricted");
				keyguardDisabled = false;
				wakeLock.acquire();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Marks this quake as current while the alert is visible; onStop clears it and records it
		// as the last one.
		prefs.edit().putString("push_current_eq_id", quake.getQuakeId()).commit();
		startSleepTimer();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Leaving the screen stops sound, vibration and speech and returns the ringer and volume
		// to their saved values.
		restoreDeviceState();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_current_eq_id", "");
		editor.putString("push_last_eq_id", quake.getQuakeId());
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch restarts the sleep countdown; returning false leaves the event unconsumed.
		startSleepTimer();
		return false;
	}
}
