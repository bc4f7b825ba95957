package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of DataEvent: b() getDataItem, c() getType.
 */
public class f extends DataEvent {
    f(int type, DataItem dataItem) {
        super(type, dataItem);
    }

    public DataItem b() {
        return getDataItem();
    }

    public int c() {
        return getType();
    }
}
