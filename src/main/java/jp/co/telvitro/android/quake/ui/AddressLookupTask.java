/*
 * Looks up a place name for a coordinate pair off the main thread and shows it on the location
 * setup screen. doInBackground opens an AreaRepository on the activity, reverse-geocodes the first
 * and second Double passed to execute, in that order, and closes the repository. onPostExecute
 * then writes the location title, a colon and the address into the given TextView.
 */
package jp.co.telvitro.android.quake.ui;

import android.os.AsyncTask;
import android.widget.TextView;

import jp.co.telvitro.android.quake.model.AreaRepository;
import jp.twiple.android.quake.R;

final class AddressLookupTask extends AsyncTask {

	/** Instance of Activity */
	final SetupLocationActivity activity;
	
	/** TextView to display location name */
	private TextView locationView;

	public AddressLookupTask(final SetupLocationActivity activity, TextView locationView) {
		this.activity = activity;
		this.locationView = locationView;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		Double[] coordinates = (Double[]) params;
		AreaRepository areaRepository = new AreaRepository(this.activity);
		String address = areaRepository.reverseGeocode(coordinates[0].doubleValue(), coordinates[1].doubleValue());
		areaRepository.close();
		return address;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		String address = (String) result;
		locationView.setText(activity.getText(
				R.string.prefs_condition_location_title)
				+ ": " + address);
	}
}
