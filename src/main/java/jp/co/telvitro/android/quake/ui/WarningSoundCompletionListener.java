package jp.co.telvitro.android.quake.ui;

import android.media.MediaPlayer;

/**
 * Listener that calls initTts when the warning sound completes.
 */
final class WarningSoundCompletionListener implements
		MediaPlayer.OnCompletionListener {

	/** Instance of Activity */
	final WarningActivity activity;

	WarningSoundCompletionListener(final WarningActivity warningActivity) {
		activity = warningActivity;
	}

	@Override
	public final void onCompletion(final MediaPlayer mp) {
		// Starts text-to-speech once the warning sound plays to its end.
		activity.initTts();
	}
}
