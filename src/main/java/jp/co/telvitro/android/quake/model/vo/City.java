/*
 * Value object for one city row: district, prefecture and parent ids, Japanese and English names,
 * coordinates and geohash. It is filled either from a database cursor row through loadFromCursor
 * or from a Parcel. writeToParcel writes the same fields in the exact order the Parcel constructor
 * reads them. COLUMNS lists the column names loadFromCursor looks up.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class City implements Parcelable {
    public static final String[] COLUMNS = new String[] {
        "_id",
        "district_id",
        "pref_id",
        "parent_id",
        "name_ja",
        "name_en",
        "lat",
        "lng",
        "geohash"
    };
    public static final Parcelable.Creator CREATOR = new CityCreator();
    /**
     * cityId stays -1 until a row with a non-null _id is loaded or a parcel supplies one; the
     * other fields default to 0 or empty.
     */
    public int cityId          = -1;
    public int districtId      = 0;
    public int prefId          = 0;
    public int parentId        = 0;
    public String nameJa       = "";
    public String nameEn       = "";
    public double latitude      = 0d ;
    public double longitude     = 0d;
    public String geohash      = "";
    /**
     * distance is neither read from the cursor nor written to the parcel, so a parcelled copy
     * comes back with 0.
     */
    public double distance      = 0d;

    public City() {
    }

    public City(Parcel in) {
        this.cityId = in.readInt();
        this.districtId = in.readInt();
        this.prefId = in.readInt();
        this.parentId = in.readInt();
        this.nameJa = in.readString();
        this.nameEn = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.geohash = in.readString();
    }

    /**
     * The cursor must be positioned on a row; each column that is missing, NULL or not convertible
     * leaves the field's current value in place.
     */
    public void loadFromCursor(Cursor c) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        Integer cityId = values.getAsInteger("_id");
        if (cityId != null) this.cityId = cityId;
        Integer districtId = values.getAsInteger("district_id");
        if (districtId != null) this.districtId = districtId;
        Integer prefId = values.getAsInteger("pref_id");
        if (prefId != null) this.prefId = prefId;
        Integer parentId = values.getAsInteger("parent_id");
        if (parentId != null) this.parentId = parentId;
        String nameJa = values.getAsString("name_ja");
        if (nameJa != null) this.nameJa = nameJa;
        String nameEn = values.getAsString("name_en");
        if (nameEn != null) this.nameEn = nameEn;
        Double latitude = values.getAsDouble("lat");
        // A zero coordinate is treated like NULL, so for example a stored lat of 0.0 keeps the
        // previous latitude.
        if (latitude != null && latitude != 0) this.latitude = latitude;
        Double longitude = values.getAsDouble("lng");
        if (longitude != null && longitude != 0) this.longitude = longitude;
        String geohash = values.getAsString("geohash");
        if (geohash != null) this.geohash = geohash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.cityId);
        out.writeInt(this.districtId);
        out.writeInt(this.prefId);
        out.writeInt(this.parentId);
        out.writeString(this.nameJa);
        out.writeString(this.nameEn);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeString(this.geohash);
    }

}
