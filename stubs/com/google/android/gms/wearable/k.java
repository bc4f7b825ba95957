/*
 * Stand-in for Play services, short name of DataMapItem: the DataMap view of a data item. a(item)
 * fromDataItem, a() getDataMap (a copy of the item's content).
 */
package com.google.android.gms.wearable;

public class k {
    private final DataItem item;

    k(DataItem item) {
        this.item = item;
    }

    public static k a(DataItem item) {
        return new k(item);
    }

    public j a() {
        j copy = new j();
        copy.putAll(item.getDataMap());
        return copy;
    }
}
