/*
 * Binds each row of a condition cursor to a condition_list_item view. The row is loaded into a
 * Condition; its enabled flag picks the status strip's background color and its label fills the
 * name text.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

final class ConditionCursorAdapter extends ResourceCursorAdapter {
	final PrefsConditionActivity activity;

	/**
	 * Constructor of this class.
	 * 
	 * @param activity
	 * @param context
	 * @param c
	 */
	public ConditionCursorAdapter(PrefsConditionActivity activity,
			Context context, Cursor c) {
		super(
				context, R.layout.condition_list_item,
				c
		);
		this.activity = activity;
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		
		// カーソルから条件を読み込む
		Condition condition = new Condition();
		// A fresh Condition is built for every bind, so no values carry over between reused rows;
		// loadFromCursor reads the cursor's current row.
		condition.loadFromCursor(cursor);		
		
		// SET THE STATUS
		LinearLayout statusList = (LinearLayout) view.findViewById(R.id.status);

		// SET BACKGROUND COLORS
		if (condition.enabled) {
			statusList.setBackgroundColor(0xff80df00); // active
		} else {
			statusList.setBackgroundColor(0xff595959); // not active
		}

		// SET THE NAME
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(condition.label);
		
	}
	
}
