/*
 * connect and getNodeIds block the calling thread on the Wear client, and getNodeIds only finds
 * nodes once the client is connected. deviceCount is a static field shared by all callers and is
 * overwritten on every getNodeIds call.
 */
package co.mirivik.app.talkey.logging;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Blocking helpers for the Wear data layer client. Call them off the main thread.
 */
public class GoogleApiUtils {
    private static final String TAG = GoogleApiUtils.class.getSimpleName();

    /**
     * Number of nodes found by the last getNodeIds call.
     */
    public static int deviceCount = 0;

    /**
     * Connects the client, waiting at most 30 seconds. Returns whether it connected.
     */
    public static boolean connect(GoogleApiClient client) {
        ConnectionResult result = client.blockingConnect(30, TimeUnit.SECONDS);
        // On failure the error code is logged and false is returned.
        if (!result.isSuccess()) {
            Logger.error(TAG, "connect failed: " + result.getErrorCode());
        }
        return result.isSuccess();
    }

    /**
     * Ids of the connected nodes. Also sets deviceCount.
     */
    public static Iterable<String> getNodeIds(GoogleApiClient client) {
        List<String> nodeIds = new ArrayList<>();
        // await has no timeout, so this blocks until the node list arrives; when there are no
        // nodes the list is empty and deviceCount becomes 0.
        for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
            nodeIds.add(node.getId());
        }
        deviceCount = nodeIds.size();
        return nodeIds;
    }
}
