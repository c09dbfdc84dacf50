/*
 * OK-button handler for the positioning interval error dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class PositioningIntervalErrorClickListener implements DialogInterface.OnClickListener {
	final PositioningIntervalChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	PositioningIntervalErrorClickListener(PositioningIntervalChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
