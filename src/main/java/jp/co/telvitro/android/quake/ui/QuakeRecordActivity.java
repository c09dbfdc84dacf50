/*
 * Shows the announcement history of one quake as a table, one row per entry with number, time,
 * location, depth, magnitude and intensity. onCreate reads the "quake" extra and either reuses the
 * list kept across a configuration change and fills the table at once, or relies on the static
 * RecordFetchTask: a task still loading from an earlier instance is rebound to this one with
 * restart, otherwise a new task fetches a JSON URL built from the quake id.
 * onRetainNonConfigurationInstance hands the quakes field to the next instance, and onPause
 * dismisses the loading task's dialog. populateRecords reads the quakes field, so that field must
 * be set before it is called.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.MainApplicaction;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.co.telvitro.android.quake.util.AdBanner;
import jp.twiple.android.quake.R;

/**
 * 過去の地震表表示画面
 */
public class QuakeRecordActivity extends Activity {
    private Quake quake;

    /**
     * Static so that it outlives an activity recreated on rotation; the new instance can then take
     * over a running fetch instead of starting a second one.
     */
    private static RecordFetchTask fetchTask;

    ArrayList quakes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quake_record);

        Intent intent = getIntent();
        quake = intent.getParcelableExtra("quake");

        // Returns what the previous instance's onRetainNonConfigurationInstance returned, namely
        // its quakes list; this is null on a fresh start and also when the previous instance had
        // no list yet.
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
            // A task that is still loading is rebound to this activity; a finished task or no task
            // at all leads to a new request.
            if (fetchTask != null && fetchTask.isLoading()) {
                fetchTask.restart(this);
            } else {
                fetchTask = new RecordFetchTask(this, this);
                // The request URL ends with the quake's id followed by ".json".
                fetchTask.execute(new String[] {"http://api.quake.example/quake/view/"
                        + quake.getQuakeId() + ".json"});
            }
        } else {
            quakes = (ArrayList) data;
            populateRecords();
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        if (!AppEnvironment.isFletsApp(this)) {
            AdBanner.addBanner(this, container);
        }
    }

    /**
     * Builds one table cell. Every cell gets weight 1, so the six columns share the row width
     * equally.
     */
    private TextView createCell() {
        TextView cell = new TextView(this);
        cell.setTextAppearance(this, R.style.tableRowText);
        cell.setBackgroundResource(R.drawable.table_border);
        cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        TableRow.LayoutParams param = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.FILL_PARENT, 1);
        // The constructor's third argument already sets weight 1; this sets the same value again.
        param.weight = 1.0f;
        cell.setLayoutParams(param);

        int padding_in_dp = 2;
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels, rounding to nearest: at density 1.5, 2 × 1.5 + 0.5 = 3.5, which
        // truncates to 3 px; at density 2.0 it gives 4 px.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        cell.setPadding(padding_in_px, padding_in_px, padding_in_px,
                padding_in_px);

        return cell;
    }

    /**
     * Appends one row per entry to the recordRow table without clearing rows that are already
     * there. quakes must be non-null; an empty list adds nothing.
     */
    public final void populateRecords() {
        TableLayout tablelayout = (TableLayout) findViewById(R.id.recordRow);
        int size = quakes.size();
        for (int i = 0; i < size; i++) {
            Quake quake = (Quake) quakes.get(i);

            TableLayout.LayoutParams tableParam = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            TableRow row = new TableRow(this);
            row.setBackgroundColor(Color.WHITE);

            row.setLayoutParams(tableParam);

            TextView number = createCell();
            // An announce order of 9 shows the record_last label in place of the announce number.
            if (quake.getAnnounceOrder() == 9) {
                // 最終震度速報
                number.setText(R.string.record_last);
            } else {
                number.setText(String.valueOf(quake.getAnnounceNo()));
            }
            row.addView(number);

            TextView timeView = createCell();
            timeView.setText(quake.formatAnnounceTime("HH:mm:ss"));
            row.addView(timeView);

            TextView locationView = createCell();
            locationView.setText(quake.getLocationName(this));
            row.addView(locationView);

            TextView depthView = createCell();
            // A depth of "///" is shown as unknown; any other value gets a unit, so "10" is shown
            // as "10km".
            if (quake.getDepth().equals("///")) {
                depthView.setText(R.string.unknown);
            } else {
                depthView.setText(quake.getDepth() + "km");
            }
            row.addView(depthView);

            TextView magnitudeView = createCell();
            // A magnitude of "//" is shown as unknown; otherwise the value from getMagnitudeValue
            // is shown with an "M" prefix.
            if (quake.getMagnitude().equals("//")) {
                magnitudeView.setText(R.string.unknown);
            } else {
                magnitudeView.setText("M" + quake.getMagnitudeValue());
            }
            row.addView(magnitudeView);

            TextView intensityView = createCell();
            intensityView.setText(quake.getSeismicScaleText(this));
            row.addView(intensityView);

            tablelayout.addView(row);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 7 must match the case in onOptionsItemSelected.
        menu
                .add(Menu.NONE, 7,
                        Menu.NONE, R.string.menu_preference)
                .setIcon(android.R.drawable.ic_menu_preferences);

        return super.onCreateOptionsMenu(menu);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case 7:
            Intent intent = new Intent(this, PrefsActivity.class);
            // If starting the preferences screen throws, the error is ignored and the item is
            // still reported as handled.
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                // Do nothing
            }
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is dismissed; the task is not cancelled, so an instance recreated later
        // can take it over through restart in onCreate.
        if (fetchTask != null && fetchTask.isLoading()) {
            fetchTask.dismissDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplicaction application = (MainApplicaction) getApplication();
        // The reported screen path includes the quake id, so each quake's history is counted as a
        // separate screen.
        application.sendScreenView("/QuakeRecordActivity/"
                + quake.getQuakeId());
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns null while the fetch has not produced a list yet, which sends the next instance
        // down the fetch-task branch of onCreate.
        return quakes;
    }
}
