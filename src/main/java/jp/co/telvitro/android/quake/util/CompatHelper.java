/*
 * Relaxes StrictMode for the calling thread by installing a thread policy that permits every
 * check.
 */
package jp.co.telvitro.android.quake.util;

import android.annotation.SuppressLint;
import android.os.StrictMode;

/** 互換性担保のための下位 API - ヘルパークラス */
@SuppressLint("NewApi")
public class CompatHelper {

	/**
	 * Strict Mode (スレッドポリシー) をすべて許可に設定する.
	 */
	public static void permitAllThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
	}
}
