/*
 * Both buttons share one click handler. Agree starts SetupLocationActivity and disagree does not;
 * in both cases this screen finishes.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.twiple.android.quake.R;

/**
 * Shows the attention notes. Agree goes on to the location setup; disagree closes.
 */
public class SetupAttentionActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.agree) {
            startActivity(new Intent(this, SetupLocationActivity.class));
        }
        // Because the screen finishes on either button, Back from the location setup does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setup_eula layout is reused, and its text is replaced with the attention message.
        setContentView(R.layout.setup_eula);
        ((TextView) findViewById(R.id.text)).setText(R.string.attention_message);
        ((Button) findViewById(R.id.agree)).setOnClickListener(this);
        ((Button) findViewById(R.id.disagree)).setOnClickListener(this);
    }
}
