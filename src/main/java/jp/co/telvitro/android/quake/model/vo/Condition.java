/*
 * Value object for one notification condition. It holds thresholds for magnitude, intensity and
 * distance, a reference point or the last known location, an enabled flag, a priority and
 * per-condition notification settings. It moves between three forms: toContentValues builds a row
 * for the conditions table, loadFromCursor reads such a row back, and the Parcel constructor with
 * writeToParcel carries it between components. The field defaults double as fallbacks, because the
 * cursor reader keeps them whenever a column is NULL or absent.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class Condition implements Parcelable {

    /**
     * Names of the conditions table columns, in the order the create statement in
     * ConditionDatabaseHelper defines them.
     */
    public static final String[] COLUMNS = new String[] {
        "_id",
        "name",
        "enable",
        "magnitude",
        "intensity",
        "distance",
        "lat",
        "lng",
        "lastknown",
        "notification_override",
        "notification_ringtone",
        "notification_duration",
        "notification_volume",
        "notification_vibrate",
        "priority"
    };

    public final static Parcelable.Creator CREATOR = new ConditionCreator();

    /** データID */
    public int conditionId         = -1;
    /** 条件名 */
    public String label            = "";
    /** 有効/無効 */
    public boolean enabled          = true;
    /** 最低マグニチュード */
    public String magnitude        = "6";
    /** 震度の最低レベル */
    public String intensity        = "5";
    /** 最大観測距離 */
    public String maxDistance      = "500";
    /** 設定した座標軸 */
    public double latitude          = 0d;
    /**
     * The stored point is used for matching only when neither coordinate is 0.
     */
    public double longitude         = 0d;
    /** 直近の座標軸を使う */
    public boolean useLastKnownLocation      = true;
    /** 優先度 */
    public int priority            = 0;
    
    /** 通知設定（通知を上書きするか？） */
    public boolean notificationOverride = false;
    /** 通知設定（通知音） */
    public String notificationRingtone  = "content://settings/system/ringtone";
    /** 通知設定（通知1回あたりの時間） */
    public String notificationDuration  = "0";
    /** 通知設定（音量） */
    public String notificationVolume    = "";
    /** 通知設定（バイブレーション） */
    public String notificationVibrate   = "1";

    public Condition() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, with booleans as ints where only
     * 1 means true; changing one side without the other misaligns every later field.
     */
    public Condition(Parcel in) {
        this.conditionId = in.readInt();
        this.label = in.readString();
        this.enabled = (in.readInt() == 1);
        this.magnitude = in.readString();
        this.intensity = in.readString();
        this.maxDistance = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.useLastKnownLocation = (in.readInt() == 1);
        this.notificationOverride = (in.readInt() == 1);
        this.notificationRingtone = in.readString();
        this.notificationDuration = in.readString();
        this.notificationVolume = in.readString();
        this.notificationVibrate = in.readString();
        this.priority = in.readInt();
    }

    /**
     * Builds a row for insert or update: booleans become 1 or 0 and the string thresholds are
     * stored as given. _id is added only when conditionId is not -1, so a new object inserts with
     * an autoincremented id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (conditionId != -1) values.put("_id", conditionId);
        values.put("name", label);
        if (enabled) {
            values.put("enable", 1);
        } else {
            values.put("enable", 0);
        }
        values.put("magnitude", magnitude);
        values.put("intensity", intensity);
        values.put("distance", maxDistance);
        values.put("lat",           latitude);
        values.put("lng",          longitude);
        // When set, matching in Quake measures distance from the device's last known location
        // first and uses the stored point only if no location was passed.
        if (useLastKnownLocation) {
            values.put("lastknown", 1);
        } else {
            values.put("lastknown", 0);
        }
        
        if (notificationOverride) {
            values.put("notification_override", 1);
        } else {
            values.put("notification_override", 0);
        }
        values.put("notification_ringtone", notificationRingtone);
        values.put("notification_duration", notificationDuration);
        values.put("notification_volume", notificationVolume);
        values.put("notification_vibrate", notificationVibrate);
        values.put("priority", priority);
        return values;
    }

    /**
     * The cursor must point at a row; a NULL or missing column keeps the field's current value,
     * which for a new Condition is its declared default.
     */
    public void loadFromCursor(Cursor c) {
        ContentValues values = new ContentValues();
        // cursorRowToContentValues copies non-blob columns as strings, so the getAsInteger and
        // getAsDouble calls below convert them back; a value that does not parse yields null and
        // leaves the field unchanged.
        DatabaseUtils.cursorRowToContentValues(c, values);
        Integer conditionId = values.getAsInteger("_id");
        if (conditionId != null) this.conditionId = conditionId;
        String label = values.getAsString("name");
        if (label != null) this.label = label;
        Integer enabled = values.getAsInteger("enable");
        // Only 1 is true; any other stored integer, such as 0 or 2, disables the condition, while
        // NULL keeps the current value.
        if (enabled != null) {
            if (enabled.equals(1)) {
                this.enabled = true;
            } else {
                this.enabled = false;
            }
        }
        String magnitude = values.getAsString("magnitude");
        if (magnitude != null) this.magnitude = magnitude;
        String intensity = values.getAsString("intensity");
        if (intensity != null) this.intensity = intensity;
        String distance = values.getAsString("distance");
        if (distance != null) this.maxDistance = distance;
        Double latitude = values.getAsDouble("lat");
        if (latitude != null) this.latitude = latitude;
        Double longitude = values.getAsDouble("lng");
        if (longitude != null) this.longitude = longitude;
        Integer lastknown = values.getAsInteger("lastknown");
        if (lastknown != null) {
            if (lastknown.equals(1)) {
                this.useLastKnownLocation = true;
            } else {
                this.useLastKnownLocation = false;
            }
        }
        
        Integer notification_override = values.getAsInteger("notification_override");
        if (notification_override != null) {
            if (notification_override.equals(1)) {
                this.notificationOverride = true;
            } else {
                this.notificationOverride = false;
            }
        }
        String notification_ringtone = values.getAsString("notification_ringtone");
        if (notification_ringtone != null) this.notificationRingtone = notification_ringtone;
        String notification_duration = values.getAsString("notification_duration");
        if (notification_duration != null) this.notificationDuration = notification_duration;
        String notification_volume = values.getAsString("notification_volume");
        if (notification_volume != null) this.notificationVolume = notification_volume;
        String notification_vibrate = values.getAsString("notification_vibrate");
        if (notification_vibrate != null) this.notificationVibrate = notification_vibrate;
        
        Integer priority = values.getAsInteger("priority");
        if (priority != null) this.priority = priority;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in the same order as the Parcel constructor's reads; the booleans are written as 1
     * or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.conditionId);
        out.writeString(this.label);
        out.writeInt(this.enabled ? 1 : 0);
        out.writeString(this.magnitude);
        out.writeString(this.intensity);
        out.writeString(this.maxDistance);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeInt(this.useLastKnownLocation ? 1 : 0);
        out.writeInt(this.notificationOverride ? 1 : 0);
        out.writeString(this.notificationRingtone);
        out.writeString(this.notificationDuration);
        out.writeString(this.notificationVolume);
        out.writeString(this.notificationVibrate);
        out.writeInt(this.priority);
    }

}
