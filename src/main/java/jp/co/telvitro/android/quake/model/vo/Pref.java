/*
 * Holds a prefecture's id and its Japanese and English names, and can be passed between components
 * as a Parcelable. COLUMNS lists the cursor columns in the same order that AreaRepository.getPrefs
 * adds values. The id is exposed as _id, the column name that Android's cursor adapters need.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One prefecture, the top level of the area picker.
 */
public class Pref implements Parcelable {
    public static final String[] COLUMNS = new String[] {
        "_id",
        "name_ja",
        "name_en"
    };
    public static final Parcelable.Creator CREATOR = new PrefCreator();
    public int prefId          = 0;
    public String nameJa       = "";
    /**
     * The names start empty rather than null, so an unfilled Pref can be concatenated safely.
     */
    public String nameEn       = "";

    public Pref() {
    }

    /**
     * Read order must match writeToParcel.
     */
    public Pref(Parcel in) {
        this.prefId = in.readInt();
        this.nameJa = in.readString();
        this.nameEn = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.prefId);
        out.writeString(this.nameJa);
        out.writeString(this.nameEn);
    }
}
