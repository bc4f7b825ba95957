/*
 * Stand-in for Play services' Wearable MessageApi: sends a one-off message to a connected node;
 * the stand-in link hands it to the listener services.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageApi() {
    }

    public static class SendMessageResult implements Result {
        private final int requestId;

        SendMessageResult(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return new Status(requestId < 0 ? TARGET_NODE_NOT_CONNECTED : Status.SUCCESS);
        }
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        WearableLink.checkConnected(client);
        // The path and data are ignored in this stub, whereas Play services delivers both with the
        // message.
        int requestId = WearableLink.sendMessage(client.getContext(), nodeId);
        return new PendingResult<>(new SendMessageResult(requestId));
    }
}
