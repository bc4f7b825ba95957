/*
 * Stand-in for Play services' Wearable DataMapItem: the DataMap view of a data item (a copy of the
 * item's content).
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataItem item;

    DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public DataMap getDataMap() {
        DataMap copy = new DataMap();
        copy.putAll(item.getDataMap());
        return copy;
    }
}
