/*
 * Looks up an address for a position off the UI thread through AreaRepository, then shows it as
 * the given preference's summary. Each background run opens its own repository and closes it
 * before returning.
 */
package jp.co.telvitro.android.quake.prefs;

import android.os.AsyncTask;
import android.preference.Preference;

import jp.co.telvitro.android.quake.model.AreaRepository;

final class AddressSummaryTask extends AsyncTask {
	final PrefsCondEditActivity activity;
	private Preference preference;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param preference
	 */
	public AddressSummaryTask(PrefsCondEditActivity activity, Preference preference) {

		this.activity = activity;
		this.preference = preference;

	}

	@Override
	protected final Object doInBackground(Object... params) {

		// The caller must pass a Double[] of at least two values; index 0 and index 1 go to
		// reverseGeocode in that order.
		Double[] geoposition = (Double[]) params;
		AreaRepository areaRepo = new AreaRepository(activity);
		String address = areaRepo.reverseGeocode(
				geoposition[0],
				geoposition[1]
		);
		areaRepo.close();

		return address;

	}

	@Override
	protected final void onPostExecute(Object result) {

		String address = (String) result;

		// onPostExecute runs on the UI thread, so the preference can be updated directly.
		preference.setSummary(address);
		
	}
}
