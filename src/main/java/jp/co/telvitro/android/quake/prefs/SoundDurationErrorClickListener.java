/*
 * OK-button handler for the sound duration error dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class SoundDurationErrorClickListener implements DialogInterface.OnClickListener {
	final SoundDurationChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	SoundDurationErrorClickListener(SoundDurationChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
