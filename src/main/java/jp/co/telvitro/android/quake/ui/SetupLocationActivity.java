/*
 * Last setup step, where the user can pick a home location before reaching the main screen. The
 * location button opens PrefsAddressActivity for a result; a result with non-zero coordinates
 * stores them, starts an AddressLookupTask to show the address, and the finish button is enabled
 * on any OK result. Finish saves the location to ConditionRepository only when both coordinates
 * are non-zero, while skip never saves it. Both then set "firsttime" to false and eula_version to
 * 1 and open the map or web main screen.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.prefs.PrefsAddressActivity;
import jp.twiple.android.quake.R;

public class SetupLocationActivity extends Activity implements View.OnClickListener {
    /**
     * A value of 0 means no location has been chosen; a real coordinate of exactly 0 is treated
     * the same way.
     */
    private double lat = 0;
    private double lng = 0;

    private TextView locationView;

    private Button finishButton;

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled pick leaves the coordinates and the finish button
        // as they were. The request code is not checked.
        switch (resultCode) {
        case RESULT_OK:
            // A missing extra defaults to 0, which the check below treats as no location.
            double lat2 = data.getDoubleExtra("lat", 0);
            double lng2 = data.getDoubleExtra("lng", 0);
            // Both coordinates must be non-zero; if either is 0, the previous values stay and no
            // lookup runs.
            if (lat2 != 0 && lng2 != 0) {
                lat = lat2;
                lng = lng2;

                // The task is given locationView to display the address it finds for the new
                // coordinates.
                AddressLookupTask lookupTask = new AddressLookupTask(this,
                        locationView);
                lookupTask.execute(new Double[] { lat, lng });
            }
            // Enabled even when the returned coordinates were 0; in that case finish saves nothing
            // and acts like skip.
            finishButton.setEnabled(true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setup_location_button) {
            Intent intent = new Intent(this, PrefsAddressActivity.class);
            this.startActivityForResult(intent, 0);
        } else if (v.getId() == R.id.finish_button
                || v.getId() == R.id.skip_button) {
            // Only the finish button with a stored location writes to the repository, for example
            // lat 35.6 and lng 139.7, but not lat 35.6 and lng 0.
            if (v.getId() == R.id.finish_button && lat != 0 && lng != 0) {
                ConditionRepository repo = new ConditionRepository(this);
                repo.updateLocation(lat, lng);
                // The repository is closed right after the single update.
                repo.close();
            }

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // With "firsttime" false, agreeing in SetupEulaActivity goes straight to the main
            // screen on later runs.
            editor.putBoolean("firsttime", false);
            editor.putInt("eula_version", 1);
            editor.commit();
            
            Intent intent;
            if (AppEnvironment.isMapsAvailable()) {
                intent = new Intent(this, MainMapViewActivity.class);
            } else {
                intent = new Intent(this, MainWebViewActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_location);

        Button button = (Button) findViewById(R.id.setup_location_button);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.skip_button);
        button.setOnClickListener(this);

        finishButton = (Button) findViewById(R.id.finish_button);
        finishButton.setOnClickListener(this);

        locationView = (TextView) findViewById(R.id.location);
        // Until a location is picked, the label reads the location title followed by ": " and the
        // "not configured" text.
        locationView.setText(getText(R.string.prefs_condition_location_title)
                + ": " + getText(R.string.not_configured));
    }

}
