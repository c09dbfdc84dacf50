/*
 * Creates and upgrades the SQLite file that holds notification conditions, one row per Condition,
 * using the columns that Condition.COLUMNS names. On first creation it builds the table. It then
 * moves a single condition kept in the default shared preferences into a row labelled with the
 * default_condition string, and deletes those preference keys once the insert succeeds. When the
 * legacy values are incomplete it asks the repository to insert its default rows instead.
 * onUpgrade adds the columns that schema versions 2 and 3 introduced to an older table.
 */
package jp.co.telvitro.android.quake.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

final class ConditionDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Owning repository; its context supplies the preferences and string resources, and it inserts
     * the default rows when nothing is migrated.
     */
    final ConditionRepository conditionStore;

    /**
     * データベースを初期化します
     */
    public ConditionDatabaseHelper(ConditionRepository repository, Context context) {
        super(context, "condition.db", null, 3);
        this.conditionStore = repository;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // テーブルを作成
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS conditions(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("name TEXT,");
        sb.append("enable INTEGER,");
        sb.append("magnitude TEXT,");
        sb.append("intensity TEXT,");
        sb.append("distance INTEGER,");
        sb.append("lat REAL,");
        sb.append("lng REAL,");
        sb.append("lastknown INTEGER,");
        sb.append("notification_override INTEGER,");
        sb.append("notification_ringtone TEXT,");
        sb.append("notification_duration TEXT,");
        sb.append("notification_volume TEXT,");
        sb.append("notification_vibrate TEXT,");
        sb.append("priority INTEGER)");
        db.execSQL(sb.toString());
        
        // 設定データの移行
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(conditionStore.context);
        String magnitude = "";
        String intensity = "";
        String distance = "";
        // A value stored under another type makes a getter throw; the trace is printed and the
        // strings stay empty, which leads to the default rows.
        try {
            magnitude       = prefs.getString("push_condition_magnitude", "");
            intensity       = prefs.getString("push_condition_seismic_scale_max", "");
            distance        = prefs.getString("push_condition_distance", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All three legacy values must be non-empty; with only the distance empty, for example,
        // nothing is migrated.
        if (!magnitude.equals("") && !intensity.equals("") && !distance.equals("")) {
            Condition c = new Condition();
            c.label = conditionStore.context.getString(R.string.default_condition);
            c.magnitude = magnitude;
            c.intensity = intensity;
            c.maxDistance = distance;
            try {
                c.useLastKnownLocation  = prefs.getBoolean("push_condition_last_known_location", true);
                // Coordinates were stored as floats; if either is 0 the point counts as unset and
                // the Condition keeps 0 for both.
                double lat = prefs.getFloat("push_condition_location_lat", 0);
                double lng = prefs.getFloat("push_condition_location_lng", 0);
                if (lat != 0 && lng != 0) {
                    c.latitude = lat;
                    c.longitude = lng;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // insert returns -1 on failure, so the legacy keys are removed only once a row exists.
            if (db.insert("conditions", null, c.toContentValues()) > 0) {
                // 登録が完了したら、設定データを削除する
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("push_condition_magnitude");
                    editor.remove("push_condition_seismic_scale_max");
                    editor.remove("push_condition_distance");
                    editor.remove("push_condition_last_known_location");
                    editor.remove("push_condition_location_lat");
                    editor.remove("push_condition_location_lng");
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        } else {
            conditionStore.insertDefaultConditions(db);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order, so a version-1 file gets both; rows that already existed
        // hold NULL in the new columns, which Condition.loadFromCursor leaves at its defaults.
        if (oldVersion < 2) {
            // 通知設定のカラムを追加する
            db.execSQL("ALTER TABLE conditions ADD notification_override INTEGER");
            db.execSQL("ALTER TABLE conditions ADD notification_ringtone TEXT");
            db.execSQL("ALTER TABLE conditions ADD notification_duration TEXT");
            db.execSQL("ALTER TABLE conditions ADD notification_volume TEXT");
            db.execSQL("ALTER TABLE conditions ADD notification_vibrate TEXT");
        }
        if (oldVersion < 3) {
            // 有効/無効フラグを追加
            try {
                // A SQLiteException, such as for a column already present, is printed and the
                // upgrade still completes.
                db.execSQL("ALTER TABLE conditions ADD enable INTEGER");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

}
