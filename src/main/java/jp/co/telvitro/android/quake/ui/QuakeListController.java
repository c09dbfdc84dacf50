/*
 * Drives the main quake list screen and its optional detail pane. initView must run first: it
 * builds the layout, picks single or dual pane, and either starts a QuakeListLoadTask, reattaches
 * a running one, or refills the adapter from the cached list. Row clicks reach showItem through
 * ListItemClickListener. In dual pane, showItem fills the embedded detail pane and the host's map;
 * in single pane it opens a detail activity. The static list, task and load time outlive
 * controller instances, so a recreated activity reuses them. createOptionsMenu and handleMenuItem
 * share the numeric menu ids.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.MainApplicaction;
import jp.co.telvitro.android.quake.QuakeListAdapter;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.co.telvitro.android.quake.premium.PremiumActivity;
import jp.co.telvitro.android.quake.push.LocationService;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.co.telvitro.android.quake.util.AdBanner;
import jp.co.telvitro.android.quake.util.StringCodec;
import jp.twiple.android.quake.R;

public final class QuakeListController {
	/**
	 * Host object that is also cast to Activity for every platform call, so it must be an
	 * Activity.
	 */
	QuakeListHost host;
	private ListView listView;
	QuakeListAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Static so the list survives activity recreation; the load task fills this same list object,
	 * and showItem positions index into it.
	 */
	static ArrayList quakes;
	private View detailView;
	private FrameLayout detailPane;
	/**
	 * Row shown last: saved by saveState, restored in initView, and read by the share and record
	 * menu entries.
	 */
	private int selectedIndex = 0;
	/**
	 * Static so a new controller can reattach to a load that is still running through restart.
	 */
	private static QuakeListLoadTask loadTask;
	/**
	 * Epoch millis when the last load started; the initial 0 makes the first initView always load.
	 */
	private static long lastLoadTime = 0;
	boolean dualPane = false;
	/**
	 * These stay null until the first dual-pane showItem, and dateView being null is the signal to
	 * look them up.
	 */
	private TextView dateView;
	private TextView epicenterView;
	private TextView depthView;
	private TextView magnitudeView;
	private TextView shindoView;

	public QuakeListController(QuakeListHost activity) {
		host = activity;
	}

	/**
	 * Positions at or beyond the list size are ignored with no feedback.
	 */
	void showItem(int position) {
		if(position < quakes.size()) {
			Quake quake = (Quake)quakes.get(position);
			selectedIndex = position;
			if (dualPane) {
				listView.setItemChecked(position, true);
				// First dual-pane display: show the pane, cache the detail text views, and let the
				// host attach its map inside the detail view once.
				if(dateView == null) {
					detailPane.setVisibility(View.VISIBLE);
					dateView = (TextView)detailView.findViewById(R.id.date);
					epicenterView = (TextView)detailView.findViewById(R.id.epicenter);
					depthView = (TextView)detailView.findViewById(R.id.depth);
					magnitudeView = (TextView)detailView.findViewById(R.id.magnitude);
					shindoView = (TextView)detailView.findViewById(R.id.shindo);

					host.attachMap((ViewGroup)detailView);
				}

				dateView.setText(quake.formatTime("yyyy/MM/dd HH:mm:ss"));
				epicenterView.setText(quake.getLocationName((Activity)host));
				// A depth equal to "///" is shown as the unknown string; any other value is shown
				// as the depth value plus "km".
				if(quake.getDepth().equals("///")) {
					depthView.setText(R.string.unknown);
				}else{
					depthView.setText(quake.getDepthValue() + "km");
				}
				// Magnitude and seismic scale treat "//" the same way, as unknown.
				if(!quake.getMagnitude().equals("//"))
					magnitudeView.setText("M" + quake.getMagnitudeValue());
				else
					magnitudeView.setText(R.string.unknown);
				if(!quake.getSeismicScale().equals("//"))
					shindoView.setText(quake.getSeismicScaleText((Activity) host));
				else
					shindoView.setText(R.string.unknown);

				// The host is told about the quake only after the detail texts are filled.
				host.showQuake(quake);
			} else {
				Intent intent;
				// The detail screen uses a map-based activity when maps are available, otherwise a
				// web-view one; the quake goes in the "quake" extra.
				if(AppEnvironment.isMapsAvailable()) {
					intent = new Intent((Activity)host, QuakeDetailMapViewActivity.class);
				}else{
					intent = new Intent((Activity)host, QuakeDetailWebViewActivity.class);
				}
				intent.putExtra("quake", quake);
				((Activity)host).startActivity(intent);
			}
		}
	}

	/**
	 * Calls dismissDialog only while a static task exists and reports it is loading; otherwise
	 * this does nothing.
	 */
	public static void cancelPendingLoad() {
		if (loadTask != null && loadTask.isLoading()) {
			loadTask.dismissDialog();
		}
	}

	/**
	 * Reads prefs, so it needs initView to have run first. Push defaults to on. Location tracking
	 * starts only when "push_positioning_interval" is not "0"; with the default "0" it is stopped.
	 * When push is off, both services are stopped.
	 */
	public final void startBackgroundServices() {
		((MainApplicaction)((Activity)host).getApplication()).sendScreenView("/MainActivity");

		// Service
		if(prefs.getBoolean("push_enabled", true)) {
			Log.d("EqWarn","requested starting Service");
			PushNotificationService.start((Activity)host);
			if(!prefs.getString("push_positioning_interval", "0").equals("0")) {
				LocationService.startTracking((Activity)host);
			}else{
				LocationService.stopTracking((Activity)host);
			}
		}else{
			Log.d("EqWarn","requested stop Service");
			PushNotificationService.stop((Activity)host);
			LocationService.stopTracking((Activity)host);
		}
	}

	/**
	 * The steps run in this order: content view, prefs, pane mode, list and adapter, loading,
	 * restoring the saved index, then pane setup. Pane setup calls showItem, so it needs the list,
	 * the adapter and selectedIndex to be ready.
	 */
	public final void initView(Bundle icicle) {
		// QuakeList
		((Activity)host).setContentView(R.layout.main);
		detailPane = (FrameLayout) ((Activity)host).findViewById(R.id.detailpane); // set detail part
		prefs = PreferenceManager.getDefaultSharedPreferences((Activity)host);
		// Check to see if we have a frame layout in which to embed the details
		// directly in the containing UI.
		View detailsFrame = ((Activity)host).findViewById(R.id.detailpane);
		// Dual pane needs the layout to contain the detail frame and a screen that is not of the
		// small size class.
		if(detailsFrame != null && !AppEnvironment.hasScreenLayout((Activity)host, Configuration.SCREENLAYOUT_SIZE_SMALL)) {
			dualPane = true;
		}
		if(quakes == null) {
			quakes = new ArrayList();
		}
		listView = (ListView)((Activity)host).findViewById(android.R.id.list);
		listView.setOnItemClickListener(new ListItemClickListener(this));
		listView.setItemsCanFocus(false);

		adapter = new QuakeListAdapter((Activity)host);
		listView.setAdapter(adapter);

		// A load that is still running is handed to this controller instead of starting a second
		// request.
		if(loadTask != null && loadTask.isLoading()) {
			loadTask.restart(this);
		} else {
			// Ten-minute freshness window: 10*60*1000 = 600000 ms. A last load at time t checked
			// at t+5 min reuses the cached quakes; at t+11 min it clears and reloads.
			if(lastLoadTime < new Date().getTime() - 10*60*1000) {
				quakes.clear();
				adapter.clear();
				// The task gets this controller twice and the shared list it fills.
				loadTask = new QuakeListLoadTask(this, this, quakes);
				loadTask.execute(new String[] {"http://api.quake-alerts.example/quake/index.xml"});
				lastLoadTime = new Date().getTime();
			}else{
				adapter.addAll(quakes);
			}
		}

		// Restored only after loading is set up; the dual-pane branch below shows this index.
		if(icicle != null) {
			selectedIndex = icicle.getInt("index");
		}

		LinearLayout layout = (LinearLayout)((Activity)host).findViewById(R.id.container);
		if(dualPane) {
			detailsFrame.setVisibility(View.VISIBLE);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// A new detail view is inflated for every initView and added to the pane; showItem
			// looks up its text views.
			detailView = ((Activity)host).getLayoutInflater().inflate(R.layout.quake_detail, null, true);
			detailPane.addView(detailView);
			// After a fresh load the list was just cleared, so nothing is shown until later.
			if(quakes.size() > 0) {
				showItem(selectedIndex);
			}
			// In dual pane the banner appears only on tablets; in single pane it appears on any
			// device that is not the ad-free edition.
			if(!AppEnvironment.isAdFreeEdition((Activity)host) && AppEnvironment.isTablet((Activity)host)) {
				AdBanner.addBanner((Activity)host, layout);
			}
		}else{
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			layout.setOrientation(LinearLayout.VERTICAL);
			if(!AppEnvironment.isAdFreeEdition((Activity)host)) {
				AdBanner.addBanner((Activity)host, layout);
			}
		}
	}

	/**
	 * Menu ids are 2 reload, 3 share, 4 record, 5 map, 6 premium and 7 preferences. handleMenuItem
	 * switches on the same numbers, so change both together. Share and record exist only in dual
	 * pane, where a row is selected.
	 */
	public final boolean createOptionsMenu(android.view.Menu menu) {
		if(dualPane) {
			if(!AppEnvironment.isAdFreeEdition((Activity)host)) {
				menu.add(0, 3, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share);
			}
			menu.add(0, 4, 0, R.string.record).setIcon(android.R.drawable.ic_menu_recent_history);
		}
		menu.add(0, 2, 0, R.string.menu_reload).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 5, 0, R.string.quakemap).setIcon(android.R.drawable.ic_menu_compass);
		if(!AppEnvironment.isSignatureVerified((Activity)host)) {
			menu.add(0, 6, 0, R.string.premium).setIcon(android.R.drawable.ic_menu_agenda);
		}
		menu.add(0, 7, 0, R.string.menu_preference).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	/**
	 * Always returns true, including for ids it does not handle.
	 */
	public final boolean handleMenuItem(android.view.MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Reload skips the ten-minute check and restarts the window from now.
			case 2:
				// reload (not use cache)
				quakes.clear();
				adapter.clear();
				loadTask = new QuakeListLoadTask(this, this, quakes);
				loadTask.execute(new String[] {"http://api.quake-alerts.example/quake/index.xml"});
				lastLoadTime = new Date().getTime();
				break;
			case 5:
				// earthquake map
				if (AppEnvironment.isMapsAvailable()) {
					intent = new Intent((Activity) host, QuakeMapMapViewActivity.class);
				} else {
					intent = new Intent((Activity) host, QuakeMapWebViewActivity.class);
				}
				// The map screen gets the whole current list, which may be empty or still filling.
				intent.putParcelableArrayListExtra("quakes", quakes);
				((Activity) host).startActivity(intent);
				break;
			case 7:
				// preference
				intent = new Intent((Activity) host, PrefsActivity.class);
				((Activity) host).startActivity(intent);
				break;
			case 3:
				// share information
				if (quakes.size() == 0 || selectedIndex >= quakes.size())
					break;
				Quake quake = (Quake) quakes.get(selectedIndex);
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String eqUrl = "";
				try {
					// The quake id is parsed as a long and encoded with StringCodec.toBase62. Any
					// failure leaves eqUrl empty, so the shared text carries only the message.
					eqUrl = "http://quake-alerts.example/e/" + StringCodec.toBase62(Long.parseLong(quake.getQuakeId()));
				} catch (Exception e) {
				}
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(quake.buildDateMessage((Activity) host)) + " " + eqUrl + " #NamazuAlert");
				// A failure to start the share, for example when no app handles ACTION_SEND, is
				// swallowed.
				try {
					((Activity) host).startActivity(intent);
				} catch (Exception e) {
				}
				break;
			case 4:
				// record
				if (quakes.size() == 0 || selectedIndex >= quakes.size())
					break;
				Quake quake2 = (Quake) quakes.get(selectedIndex);
				intent = new Intent((Activity) host, QuakeRecordActivity.class);
				intent.putExtra("quake", quake2);
				((Activity) host).startActivity(intent);
				break;
			case 6:
				// premium account
				intent = new Intent((Activity) host, PremiumActivity.class);
				((Activity) host).startActivity(intent);
				break;
		}
		return true;
	}

	public final void saveState(Bundle outState) {
		// save selected item index
		outState.putInt("index", selectedIndex);
	}
}
