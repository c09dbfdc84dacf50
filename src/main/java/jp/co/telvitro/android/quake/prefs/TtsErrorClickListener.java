/*
 * OK-button handler for the dialog saying text-to-speech is not supported; clicking only closes
 * it.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class TtsErrorClickListener implements DialogInterface.OnClickListener {
	final TtsInitListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	TtsErrorClickListener(TtsInitListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
