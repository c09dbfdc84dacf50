/*
 * OK-button handler for the vibration duration error dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class VibrateDurationErrorClickListener implements DialogInterface.OnClickListener {
	final VibrateDurationChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	VibrateDurationErrorClickListener(VibrateDurationChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
