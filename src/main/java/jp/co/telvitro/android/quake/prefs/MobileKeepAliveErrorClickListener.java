/*
 * OK-button handler for the keep-alive error dialog; clicking takes no action beyond the dialog
 * closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class MobileKeepAliveErrorClickListener implements DialogInterface.OnClickListener {
	final MobileKeepAliveChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	MobileKeepAliveErrorClickListener(MobileKeepAliveChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
