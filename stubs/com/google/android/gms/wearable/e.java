/*
 * Stand-in for Play services, short name of DataApi; a_2 is DataItemResult (a() getDataItem,
 * b() getStatus).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class e extends DataApi {
    e() {
    }

    public static class a_2 implements Result {
        private final DataItem dataItem;

        a_2(DataItem dataItem) {
            this.dataItem = dataItem;
        }

        public DataItem a() {
            return dataItem;
        }

        public Status b() {
            return getStatus();
        }

        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }
    }
}
