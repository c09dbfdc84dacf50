/*
 * OK-button handler for the Wi-Fi keep-alive error dialog; clicking takes no action beyond the
 * dialog closing.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class WifiKeepAliveErrorClickListener implements DialogInterface.OnClickListener {
	final WifiKeepAliveChangeListener parent;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 */
	WifiKeepAliveErrorClickListener(WifiKeepAliveChangeListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
