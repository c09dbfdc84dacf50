/*
 * Parcelable.Creator for Pref: rebuilds a Pref through its Parcel constructor and allocates Pref
 * arrays.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

final class PrefCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new Pref(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new Pref[size];
    }
}
