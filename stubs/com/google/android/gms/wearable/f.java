/*
 * Stand-in for Play services, short name of DataEvent: one data item changed. b() getDataItem,
 * c() getType.
 */
package com.google.android.gms.wearable;

public class f {
    static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem dataItem;

    f(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public DataItem b() {
        return dataItem;
    }

    public int c() {
        return type;
    }
}
