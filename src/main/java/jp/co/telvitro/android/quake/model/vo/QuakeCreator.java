package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Uses Quake's package-private constructor because Quake(Parcel) is private.
 */
final class QuakeCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new Quake(in, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        return new Quake[size];
    }
}
