/*
 * Stand-in for Play services, short name of DataMap: a(key, asset) putAsset, e(key) getAsset.
 */
package com.google.android.gms.wearable;

public class j extends DataMap {
    public j() {
    }

    public void a(String key, Asset asset) {
        putAsset(key, asset);
    }

    public Asset e(String key) {
        return getAsset(key);
    }
}
