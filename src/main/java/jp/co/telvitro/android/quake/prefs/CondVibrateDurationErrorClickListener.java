/*
 * OK-button handler for the invalid vibration duration dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class CondVibrateDurationErrorClickListener implements DialogInterface.OnClickListener {
	final CondVibrateDurationChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	CondVibrateDurationErrorClickListener(CondVibrateDurationChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
