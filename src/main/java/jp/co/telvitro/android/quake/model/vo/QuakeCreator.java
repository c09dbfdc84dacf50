package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds Quake objects from a parcel and allocates typed Quake arrays.
 */
final class QuakeCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new Quake(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new Quake[size];
    }
}
