package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable DataEvent: one data item changed or deleted. Short name:
 * wearable.f; the events the stand-in hands out are those.
 */
public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
