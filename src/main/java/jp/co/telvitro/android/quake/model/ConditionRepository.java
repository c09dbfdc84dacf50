/*
 * Wraps ConditionDatabaseHelper and opens the writable database on each call; close then closes it
 * through the helper. The helper is given this repository so that it can call
 * insertDefaultConditions, which seeds one condition labelled with the default string. Conditions
 * are read as a cursor or as one Condition, written through Condition.toContentValues, and located
 * by _id.
 */
package jp.co.telvitro.android.quake.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

/**
 * 通知条件の保存先。Conditions live in the conditions table of condition.db, in priority order.
 */
public final class ConditionRepository {
	final Context context;
	private final ConditionDatabaseHelper helper;

	public ConditionRepository(Context context) {
		// The context is assigned before the helper is built, because insertDefaultConditions
		// reads it.
		this.context = context;
		this.helper = new ConditionDatabaseHelper(this, context);
	}

	/**
	 * 全ての条件を返します。The caller closes the cursor.
	 */
	public Cursor getAllConditions() {
		// Sorting by priority and then _id keeps conditions with equal priority in insertion
		// order.
		return helper.getWritableDatabase().query("conditions", Condition.COLUMNS, null, null, null, null, "priority, _id");
	}

	/**
	 * Returns the stored condition, or a new one with the defaults when the id is unknown.
	 */
	public Condition getCondition(int conditionId) {
		Condition condition = new Condition();
		Cursor cursor = helper.getWritableDatabase().query("conditions", Condition.COLUMNS, "_id = ?",
				new String[] { String.valueOf(conditionId) }, null, null, null);
		// _id is unique, so at most one row matches. When none does, the object keeps its
		// constructor defaults.
		if (cursor.moveToFirst()) {
			condition.loadFromCursor(cursor);
		}
		cursor.close();
		return condition;
	}

	/**
	 * A condition not stored yet (id -1) is inserted, any other is replaced.
	 */
	public void saveCondition(Condition condition) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (condition.conditionId == -1) {
			// SQLiteDatabase.insert returns -1 on failure. In that case conditionId stays -1, and
			// the next save tries an insert again.
			condition.conditionId = (int) db.insert("conditions", null, condition.toContentValues());
		} else {
			// An id with no row updates nothing; this branch never inserts.
			db.update("conditions", condition.toContentValues(), "_id = ?",
					new String[] { String.valueOf(condition.conditionId) });
		}
	}

	public void deleteCondition(int conditionId) {
		helper.getWritableDatabase().delete("conditions", "_id = ?", new String[] { String.valueOf(conditionId) });
	}

	/**
	 * 全ての条件の位置を更新します。
	 */
	public void updateLocation(double lat, double lng) {
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lng", lng);
		// A null where clause moves every condition to the same coordinates.
		helper.getWritableDatabase().update("conditions", values, null, null);
	}

	/**
	 * 既定の条件を登録します。Called from onCreate with its open database.
	 */
	void insertDefaultConditions(SQLiteDatabase db) {
		Condition condition = new Condition();
		// Only the label is set; every other column takes the defaults of a new Condition.
		condition.label = context.getString(R.string.default_condition);
		db.insert("conditions", null, condition.toContentValues());
	}

	public void close() {
		helper.close();
	}
}
