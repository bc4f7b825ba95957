/*
 * Stand-in for Play services' Wearable NodeApi: the nodes the stand-in link reaches.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    NodeApi() {
    }

    public static class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public Status getStatus() {
            // This is always success in this stub, whereas Play services reports the outcome of
            // the query.
            return new Status(Status.SUCCESS);
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        WearableLink.checkConnected(client);
        return new PendingResult<>(new GetConnectedNodesResult(new ArrayList<>(WearableLink.connectedNodes())));
    }
}
