/*
 * Dialog preference that edits an integer with a SeekBar, and can show the current value with a
 * suffix above it. Settings come from the android-namespace attributes showValue, text,
 * defaultValue and max. The value field is loaded from the persisted string when the dialog view
 * is built. Every progress change persists the new value as a string and fires the change
 * listener, so edits are saved as the thumb moves rather than when the dialog closes.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private Context context;
    private TextView valueView;
    private String suffix;
    /**
     * Default value as a string, used as the fallback for getPersistedString; setValue replaces it
     * when no dialog view exists.
     */
    private String defaultValue;
    private boolean showValue = true;
    private int max = 0;
    private int value = 0;
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        this.context = context;
        // A missing showValue gives true and a missing max gives 100; a missing text or
        // defaultValue leaves that field null.
        showValue = attrs.getAttributeBooleanValue(
        	"http://schemas.android.com/apk/res/android", "showValue", true);
        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        defaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
        	"max", 100);
    }

    @Override 
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams layoutParams;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);

        layoutParams = new LinearLayout.LayoutParams(
        	LinearLayout.LayoutParams.FILL_PARENT, 
        	LinearLayout.LayoutParams.WRAP_CONTENT);

        if (showValue) {
            valueView = new TextView(context);
            valueView.setGravity(Gravity.CENTER_HORIZONTAL);
            valueView.setTextSize(32);
            layout.addView(valueView, layoutParams);
        }

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
        	LinearLayout.LayoutParams.FILL_PARENT,
        	LinearLayout.LayoutParams.WRAP_CONTENT));

        // If nothing is persisted and defaultValue is null, parseInt fails and value keeps its
        // previous number.
        if (shouldPersist()) {
        	try {
        		value = Integer.parseInt(getPersistedString(defaultValue));
        	} catch (Exception ignore) {
        	}
        }

        // Max is set before progress so the progress is not clamped; for example, with a value of
        // 150 and a max of 200, setting progress first would clamp it to the SeekBar's default max
        // of 100.
        seekBar.setMax(max);
        seekBar.setProgress(value);

        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Re-applied on every bind because setMax or setValue may have changed the fields since
        // the view was built.
        seekBar.setMax(max);
        seekBar.setProgress(value);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        // On restore, the persisted string is used, falling back to the defaultValue attribute;
        // without persistence it is "", which parseInt rejects, leaving value unchanged.
        // Otherwise, the framework's default object is converted to text.
        String temp = restore ? 
        		(shouldPersist() ? getPersistedString(this.defaultValue) : "") : 
        			defaultValue.toString();
        try {
            value = Integer.parseInt(temp);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // valueView exists only if showValue was true when the dialog view was built, and
        // showValue can only turn false after that.
        if (showValue) {
            String t = String.valueOf(value);
            // For example, progress 30 with a text attribute of " sec" displays "30 sec".
            valueView.setText(suffix == null ? t : t.concat(suffix));
        }

        if (shouldPersist()) {
            // Stored as a string, matching the getPersistedString reads in onCreateDialogView and
            // getValue.
            persistString(String.valueOf(value));
        }

        // Listeners receive the value as a String such as "30", not as an Integer.
        callChangeListener(String.valueOf(value));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Prefers the live SeekBar, then the persisted string with the default fallback, then the
     * value field.
     */
    public final int getValue() {
    	if (seekBar != null) {
    		return seekBar.getProgress();
    	}
    	if (shouldPersist()) {
    		try {
    			return Integer.parseInt(getPersistedString(defaultValue));
    		} catch (Exception ignore) {
    		}
    	}
    	return value;
    }

    /**
     * Applies at once if the dialog view exists; otherwise it takes effect when the view is next
     * built.
     */
    public final void setMax(int max) {
        this.max = max;
        if (seekBar != null) {
        	seekBar.setMax(this.max);
        }
    }

    /**
     * Stops value text for dialog views built later and stops text updates on an existing one.
     */
    public final void hideValueText() {
    	showValue = false;
    }

    /**
     * Without a dialog view, the value also becomes the fallback default, so getValue and the next
     * dialog build see it when nothing is persisted.
     */
    public final void setValue(int value) {
    	this.value = value;
    	if (seekBar != null) {
    		seekBar.setProgress(value);
    	} else {
    		defaultValue = String.valueOf(value);
    	}
    }
}
