/*
 * Acquires the warning activity's wake lock once the keyguard exit request reports back, whether
 * or not the exit succeeded.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.KeyguardManager;

final class KeyguardExitListener implements KeyguardManager.OnKeyguardExitResult {

	/** Instance of Activity */
	final WarningActivity activity;

	KeyguardExitListener(final WarningActivity warningActivity) {
		activity = warningActivity;
	}

	@Override
	public final void onKeyguardExitResult(boolean success) {
		activity.wakeLock.acquire();
	}
}
