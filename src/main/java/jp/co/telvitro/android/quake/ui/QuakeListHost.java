/*
 * Callbacks the list controller needs from its host, which must also be an Activity.
 */
package jp.co.telvitro.android.quake.ui;

import android.view.ViewGroup;

import jp.co.telvitro.android.quake.model.vo.Quake;

public interface QuakeListHost {
	public void showQuake(final Quake quake);
	public void attachMap(final ViewGroup parent);
}
