package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of DataApi; a_2 is DataItemResult (a() getDataItem,
 * b() getStatus).
 */
public class e extends DataApi {
    e() {
    }

    public static class a_2 extends DataApi.DataItemResult {
        a_2(DataItem dataItem) {
            super(dataItem);
        }

        public DataItem a() {
            return getDataItem();
        }

        public com.google.android.gms.common.api.Status b() {
            return getStatus();
        }
    }
}
