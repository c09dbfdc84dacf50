/*
 * Downloads a quake list as XML from the first URL given to execute and feeds it to the list
 * screen while parsing. doInBackground sends a user agent taken from the controller's activity,
 * and the pull parser builds one Quake per quake element. Each quake whose training_type is "00"
 * or "0" is published, so onProgressUpdate adds it on the main thread to the static quake list and
 * the adapter. onPreExecute and restart show a cancellable progress dialog on the current list
 * controller's activity. onPostExecute hides it and shows either an error text or the first item.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.twiple.android.quake.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class QuakeListLoadTask extends AsyncTask {

	/** Controller whose activity gives the user agent */
	final QuakeListController controller;

	/** Controller that shows the list */
	private QuakeListController listController;

	/** Array to hold list items */
	private ArrayList quakes;

	/** Processing flag */
	private boolean loading;

	/** Progress dialog */
	private ProgressDialog progressDialog;

	/**
	 * Constructor
	 * 
	 * @param controller
	 *            The controller currently being used
	 * @param listController
	 *            Controller that shows the list
	 * @param quakes
	 *            Reference to the data array
	 */
	public QuakeListLoadTask(final QuakeListController controller,
			final QuakeListController listController, final ArrayList quakes) {
		this.controller = controller;
		this.listController = listController;
		this.quakes = quakes;
	}

	/**
	 * Walks the stream event by event until END_DOCUMENT. A quake start tag opens a new Quake,
	 * each known child tag fills one field from its text, and unknown tags are ignored. Numeric
	 * fields are parsed directly, so a malformed number throws out of the method. Returns the list
	 * given to the constructor; quakes reach the screen only through publishProgress.
	 */
	private ArrayList parseQuakes(InputStream in)
			throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the document itself.
		parser.setInput(in, null);

		Quake quake = null;
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equals("quake")) {
					quake = new Quake();

				} else if (tag.equals("quake_id")) {
					quake.setQuakeId(parser.nextText());

				} else if (tag.equals("eq_code_no")) {
					quake.setAnnounceNo(Integer.parseInt(parser.nextText()));

				} else if (tag.equals("eq_date")) {
					quake.setTimeSeconds(Integer.parseInt(parser.nextText()));

				} else if (tag.equals("training_type")) {
					quake.setTrainingType(parser.nextText());

				} else if (tag.equals("epicenter_code")) {
					quake.setEpicenterCode(parser.nextText());

				} else if (tag.equals("depth")) {
					quake.setDepth(parser.nextText());

				} else if (tag.equals("magnitude")) {
					quake.setMagnitude(parser.nextText());

				} else if (tag.equals("seismic_scale")) {
					quake.setSeismicScale(parser.nextText());

				} else if (tag.equals("epicenter_lat")) {
					quake.setLatitude(Double.parseDouble(parser.nextText()));

				} else if (tag.equals("epicenter_lng")) {
					quake.setLongitude(Double.parseDouble(parser.nextText()));

				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				// A quake is published only at its closing tag, so all its child fields are set by
				// then; quakes with any other training_type are dropped.
				if (tag.equals("quake")) {
					if (quake.getTrainingType().equals("00")
							|| quake.getTrainingType().equals("0")) {
						publishProgress(new Quake[] { quake });
					}
				}
			}
			eventType = parser.next();
		}
		return quakes;
	}

	/**
	 * Only the first URL is used. Any failure in the request or in parsing is printed and yields
	 * null, which onPostExecute shows as the list error. The connection manager is shut down in
	 * finally, after parsing has read the stream.
	 */
	private ArrayList fetchQuakes(String... urls) {
		ArrayList result = null;
		HttpClient http = new DefaultHttpClient();
		try {
			http.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					AppEnvironment.getUserAgent((Activity) controller.host));

			HttpGet request = new HttpGet(urls[0]);
			HttpResponse response = http.execute(request);
			InputStream in = response.getEntity().getContent();

			result = parseQuakes(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			http.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Set the list controller. Also displays the progress dialog for background
	 * processing.
	 * 
	 * @param listController
	 *            Controller that shows the list
	 */
	public final void restart(QuakeListController listController) {
		// Lets a new list controller take over a running task; the dialog is rebuilt on its
		// activity by calling onPreExecute directly, since AsyncTask runs it only at execute.
		this.listController = listController;
		onPreExecute();
	}

	public final void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * True from a successfully shown dialog until onPostExecute; it stays false if the host was
	 * finishing or the dialog could not be shown.
	 */
	public final synchronized boolean isLoading() {
		return loading;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return fetchQuakes((String[]) params);
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog((Activity) listController.host);
		progressDialog.setMessage(((Activity) listController.host).getString(
				R.string.now_loading));
		progressDialog
				.setOnCancelListener(new QuakeListCancelListener(this));

		// No dialog is shown on a finishing activity, and the task keeps running with loading
		// unchanged.
		if (!((Activity) listController.host).isFinishing()) {
			try {
				progressDialog.show();
				loading = true;
			} catch (Exception ex) {
				// If show fails, the task is cancelled so onPostExecute does not run for a screen
				// without a dialog.
				this.cancel(true);
			}
		}

	}

	@Override
	protected final void onPostExecute(final Object result) {
		ArrayList array = (ArrayList) result;
		progressDialog.dismiss();
		loading = false;
		// The list's empty view doubles as the error display.
		TextView errorView = (TextView) ((Activity) listController.host)
				.findViewById(android.R.id.empty);
		// An empty result is shown the same way as a failed fetch.
		if (array == null || array.size() == 0) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(((Activity) listController.host).getString(
					R.string.list_error));
		} else {
			errorView.setVisibility(View.GONE);

			// In the dual-pane layout the first quake opens in the detail pane right away.
			if (listController.dualPane) {
				listController.showItem(0);
			}
		}
	}

	@Override
	protected final void onProgressUpdate(final Object[] values) {
		// Each update carries a one-element array holding one quake.
		Quake[] quakes = (Quake[]) values;
		QuakeListController.quakes.add(quakes[0]);
		listController.adapter.add(quakes[0]);
	}
}
