/*
 * Reverse-geocodes a position off the UI thread for the diagnostics screen, then sets a preference
 * summary to the address followed by how many minutes ago the stored Location was taken.
 */
package jp.co.telvitro.android.quake.prefs;

import android.location.Location;
import android.os.AsyncTask;
import android.preference.Preference;

import jp.co.telvitro.android.quake.model.AreaRepository;
import jp.twiple.android.quake.R;

final class LocationSummaryTask extends AsyncTask {
	final PrefsDiagActivity activity;
	private Preference preference;
	private Location location;

	/**
	 * コンストラクタ
	 * 
	 * @param location
	 */
	public LocationSummaryTask(PrefsDiagActivity activity, Preference preference, Location location) {

		this.activity = activity;
		this.preference = preference;
		this.location = location;

	}

	@Override
	protected final Object doInBackground(Object... params) {

		// The position comes from params, not from the location field: a Double[] of at least two
		// values, passed to reverseGeocode in index order.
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

		// update summary
		String elapsedTime = String.format(
				activity.getString(R.string.min_ago),
				(System.currentTimeMillis() - location.getTime())
						/ (1000 * 60)
		);
		
		preference.setSummary(
				address + " (" + elapsedTime + ")"
		);
		
	}
}
