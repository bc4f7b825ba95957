package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of DataMapItem: a(item) fromDataItem, a() getDataMap.
 */
public class k extends DataMapItem {
    k(DataItem item) {
        super(item);
    }

    public static k a(DataItem item) {
        return new k(item);
    }

    public j a() {
        return getDataMap();
    }
}
