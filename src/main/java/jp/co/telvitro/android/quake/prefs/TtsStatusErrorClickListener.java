/*
 * OK-button handler for the unsupported text-to-speech dialog raised after a status check;
 * clicking only closes it.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class TtsStatusErrorClickListener implements DialogInterface.OnClickListener {
	final TtsStatusInitListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	TtsStatusErrorClickListener(TtsStatusInitListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
