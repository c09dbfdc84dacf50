/*
 * Parcelable.Creator for Condition: rebuilds a Condition through its Parcel constructor and
 * allocates Condition arrays.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

final class ConditionCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new Condition(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new Condition[size];
    }
}
