/*
 * OK-button handler for the invalid sound duration dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class CondSoundDurationErrorClickListener implements DialogInterface.OnClickListener {
	final CondSoundDurationChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	CondSoundDurationErrorClickListener(CondSoundDurationChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
