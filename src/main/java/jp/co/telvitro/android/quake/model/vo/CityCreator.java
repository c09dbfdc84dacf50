/*
 * Parcelable.Creator for City: rebuilds a City through its Parcel constructor and allocates City
 * arrays.
 */
package jp.co.telvitro.android.quake.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

final class CityCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new City(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new City[size];
    }
}
