/*
 * Stand-in for Play services' Wearable Asset: a blob (here an image) carried beside a data item.
 * The stand-in link keeps the bytes in the asset itself; DataApi.getFdForAsset reads them back.
 */
package com.google.android.gms.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Asset implements Parcelable {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(data, ((Asset) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in.createByteArray());
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
