package jp.co.telvitro.android.quake.ui;

import java.util.TimerTask;

/**
 * TimerTask that stops ring tones.
 */
final class SoundStopTask extends TimerTask {

	/** Instance of Activity */
	final WarningActivity activity;

	SoundStopTask(WarningActivity warningActivity) {
		activity = warningActivity;
	}

	@Override
	public final void run() {
		// Cuts the sound short only while it is still playing, then starts speech as the
		// completion listener would. The lock is resetPlayer's, so the main thread can't release
		// the player in between.
		synchronized (WarningActivity.class) {
			if (WarningActivity.mediaPlayer != null && WarningActivity.mediaPlayer.isPlaying()) {
				try {
					// A failing stop is ignored, so the player is still reset and speech still starts.
					WarningActivity.mediaPlayer.stop();
				} catch (Exception ignore) {
				}
				WarningActivity.resetPlayer();
				activity.initTts();
			}
		}
	}
}
