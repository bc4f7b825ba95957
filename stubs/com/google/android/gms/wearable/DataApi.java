/*
 * Stand-in for Play services' Wearable DataApi: puts data items on the stand-in link and reads
 * assets back.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataApi {
    DataApi() {
    }

    public static class DataItemResult implements Result {
        private final DataItem dataItem;

        DataItemResult(DataItem dataItem) {
            this.dataItem = dataItem;
        }

        public DataItem getDataItem() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            // This is always success in this stub, whereas Play services reports the outcome of
            // the put here.
            return new Status(Status.SUCCESS);
        }
    }

    public static class GetFdForAssetResult implements Result {
        private final byte[] data;

        GetFdForAssetResult(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        WearableLink.checkConnected(client);
        return new PendingResult<>(new DataItemResult(WearableLink.put(client.getContext(), request)));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        WearableLink.checkConnected(client);
        if (asset == null) {
            throw new IllegalArgumentException("asset is null");
        }
        return new PendingResult<>(new GetFdForAssetResult(asset.getData()));
    }
}
