/*
 * Fetches quake records as JSON from the first URL given to execute and hands them to a record
 * activity. doInBackground returns the parsed object only when its status is "OK", and null
 * otherwise. onPreExecute and restart show a cancellable progress dialog on the current record
 * activity. onPostExecute turns each entry of the records array into a Quake, replaces the
 * activity's quakes list and calls populateRecords.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.twiple.android.quake.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

final class RecordFetchTask extends AsyncTask {

	/** Activity to retrieve data */
	final QuakeRecordActivity activity;

	/** List Activity */
	private QuakeRecordActivity recordActivity;

	/** Processing flag */
	private boolean loading;

	/** Progress dialog */
	private ProgressDialog progressDialog;

	public RecordFetchTask(final QuakeRecordActivity activity,
			final QuakeRecordActivity recordActivity) {
		this.activity = activity;
		this.recordActivity = recordActivity;
	}

	private JSONObject fetchRecords(String... urls) {

		JSONObject result = null;

		HttpClient http = new DefaultHttpClient();
		// The user agent always comes from the activity given at construction, which restart
		// leaves unchanged.
		http.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				AppEnvironment.getUserAgent(activity));

		try {
			HttpGet request = new HttpGet(urls[0]);
			HttpResponse response = http.execute(request);
			String jsonString = EntityUtils.toString(response.getEntity());

			JSONObject json = new JSONObject(jsonString);

			// Any other status, a missing status field or a failed request leaves the result null.
			if (json.getString("status").equals("OK")) {
				result = json;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			http.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Set the ListActivity. Also displays the progress dialog for background
	 * processing.
	 * 
	 * @param recordActivity
	 *            Activity that receives the records
	 */
	public final void restart(QuakeRecordActivity recordActivity) {
		this.recordActivity = recordActivity;
		// onPreExecute is called directly so that a dialog appears on the new activity.
		onPreExecute();
	}

	public final void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public final synchronized boolean isLoading() {
		return loading;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return fetchRecords((String[]) params);
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(recordActivity);
		progressDialog.setMessage(recordActivity.getString(R.string.now_loading));
		progressDialog
				.setOnCancelListener(new RecordFetchCancelListener(this));

		// On a finishing activity the task is cancelled instead of showing the dialog.
		if (recordActivity.isFinishing()) {
			this.cancel(true);
		} else {
			try {
				progressDialog.show();
				loading = true;
			} catch (Exception ex) {
				this.cancel(true);
			}
		}

	}

	@Override
	protected final void onPostExecute(final Object result) {
		JSONObject response = (JSONObject) result;
		progressDialog.dismiss();
		loading = false;
		// The list is replaced before parsing. A bad record keeps the records read before it, and
		// a null response throws at once and leaves the list empty. populateRecords runs in every
		// case.
		recordActivity.quakes = new ArrayList<Quake>();
		try {
			JSONArray array = response.getJSONArray("records");
			for (int i = 0; i < array.length(); i++) {
				JSONObject record = array.getJSONObject(i);
				Quake quake = new Quake();
				quake.parseJson(record);
				recordActivity.quakes.add(quake);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recordActivity.populateRecords();
	}
}
