/*
 * Handles app intents by action, mostly by writing a message as a wearable data item and notifying
 * connected nodes. SEND and RECV read a message from the intent extras. OPEN_APP, CLEAR_WATCH and
 * CLEAR_PHONE build a fresh message from a few extras instead. Every outgoing text starts with a
 * random five-digit number before putMessage writes it at "/" plus the path name. CHECK only tests
 * for a watch and broadcasts when none is found. Each operation builds, connects and disconnects
 * its own GoogleApiClient, and the connection callbacks only log.
 */
package co.mirivik.app.talkey.message;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.FileNotFoundException;
import java.io.IOException;

import co.mirivik.app.talkey.logging.GoogleApiUtils;
import co.mirivik.app.talkey.logging.ImageUtils;
import co.mirivik.app.talkey.logging.Logger;

public class RemoteService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = RemoteService.class.getSimpleName();

    public RemoteService() {
        super(TAG);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.info(TAG, "onConnected called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.info(TAG, "onConnectionFailed called");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.info(TAG, "onConnectionSuspended called");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent or action is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "co.mirivik.app.talkey.message.SEND":
                MessageRequest requestMsg = new MessageRequest();
                requestMsg.readFromIntent(intent);
                if (requestMsg.text != null) {
                    // Math.random() * 100000 gives 0 to 99999, and values under 10000 are redrawn,
                    // so rand always has exactly five digits. For example, 0.48213 gives 48213,
                    // and the text "hi" becomes "48213hi". MessageListenerService strips these
                    // five characters again on the RECV path.
                    int rand = (int)(Math.random() * 100000);
                    while (rand < 10000) {
                        rand = (int)(Math.random() * 100000);
                    }
                    requestMsg.text = rand + requestMsg.text;
                    Logger.verbose(TAG, "put recv:" + requestMsg.text + " ,rand: " + rand);
                    Logger.verbose(TAG, "put send:" + requestMsg.text + ", selected idx: " + requestMsg.idx);
                    // Sent on the SEND path with the prefix in place.
                    putMessage(requestMsg, "co.mirivik.app.talkey.message.SEND");
                }
                break;
            case "co.mirivik.app.talkey.message.RECV":
                TalkeyMessage msg = new TalkeyMessage();
                msg.readFromIntent(intent);
                if (msg.text != null) {
                    int rand = (int)(Math.random() * 100000);
                    while (rand < 10000) {
                        rand = (int)(Math.random() * 100000);
                    }
                    // This log runs before prefixing, so it shows the text as read from the
                    // intent.
                    Logger.verbose(TAG, "put recv:" + msg.text + ", msgType: " + msg.msgerType + " ,rand: " + rand);
                    msg.text = rand + msg.text;
                    putMessage(msg, "co.mirivik.app.talkey.message.RECV");
                }
                break;
            case "co.mirivik.app.talkey.message.CHECK":
                checkConnectionStatus();
                break;
            case "co.mirivik.app.talkey.message.OPEN_APP":
                Logger.debug(TAG, "open app");

                // Built from scratch rather than read from the intent. Its text is only the
                // five-digit number, and the to field carries the action name.
                MessageRequest launchRequest = new MessageRequest();

                if (launchRequest.text != null) {
                    int rand = (int) (Math.random() * 100000);
                    while (rand < 10000) {
                        rand = (int) (Math.random() * 100000);
                    }


                    launchRequest.text = "" + rand;
                    launchRequest.to = "co.mirivik.app.talkey.message.OPEN_APP";
                    // All three extras default to 0 when absent.
                    launchRequest.notiCode = intent.getIntExtra("co.mirivik.app.talkey.message.CODE", 0);
                    launchRequest.action = intent.getIntExtra("co.mirivik.app.talkey.message.ACTION", 0);
                    launchRequest.isTest = intent.getIntExtra("co.mirivik.app.talkey.message.MSG_TYPE", 0);

                    Logger.verbose(TAG, "id:" + launchRequest.to + ", code: " + launchRequest.notiCode);

                    // The launch request travels on the SEND path, not a path of its own.
                    putMessage(launchRequest, "co.mirivik.app.talkey.message.SEND");
                }
                break;

            case "co.mirivik.app.talkey.message.CLEAR_WATCH":
                Logger.debug(TAG, "noti on phone will be cleared");
                MessageRequest clearRequest = new MessageRequest();
                if (clearRequest.text != null) {
                    int rand = (int)(Math.random() * 100000);
                    while (rand < 10000) {
                        rand = (int)(Math.random() * 100000);
                    }

                    clearRequest.text = rand + "";
                    clearRequest.to = "co.mirivik.app.talkey.message.CLEAR_WATCH";
                    // Unlike OPEN_APP, the code is read from the plain "code" extra and defaults
                    // to -1.
                    clearRequest.notiCode = intent.getIntExtra("code", -1);

                    Logger.verbose(TAG, "id:" + clearRequest.to + ", code: " + clearRequest.notiCode);

                    putMessage(clearRequest, "co.mirivik.app.talkey.message.SEND");
                }
                break;

            case "co.mirivik.app.talkey.message.CLEAR_PHONE":
                Logger.debug(TAG, "noti on wear will be cleared");
                TalkeyMessage clearMessage = new TalkeyMessage();
                if (clearMessage.text != null) {
                    int rand = (int)(Math.random() * 100000);
                    while (rand < 10000) {
                        rand = (int)(Math.random() * 100000);
                    }
                    Logger.verbose(TAG, "put recv:" + clearMessage.text + ", msgType: " + clearMessage.msgerType + " ,rand: " + rand);
                    // The text is only the five digits. On the RECV path the listener's
                    // length-greater-than-5 check therefore leaves it unstripped.
                    clearMessage.text = "" + rand;
                    clearMessage.from = "co.mirivik.app.talkey.message.CLEAR_PHONE";
                    clearMessage.notiCode = intent.getIntExtra("code", -1);
                    // Sent on the RECV path, so the listener treats it as a received message
                    // marked by from.
                    putMessage(clearMessage, "co.mirivik.app.talkey.message.RECV");
                }
                break;

            default:
                Logger.error(TAG, "not handled action " + action);
                break;
        }
    }

    /*
     * Get current android wear connection status
     */
    public void checkConnectionStatus () {
        Logger.debug(TAG, "Connection status is updated");

        // The same "co.mirivik.connection" broadcast, with no extras, is sent for a failed connect
        // and for no qualifying node. Receivers cannot tell the two apart. Nothing is broadcast
        // when a node qualifies.
        GoogleApiClient apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        if (!GoogleApiUtils.connect(apiClient)) {
            Logger.error(TAG, "can't connect Google Api");
            Intent broadcastIntent = new Intent("co.mirivik.connection");
            sendBroadcast(broadcastIntent);
            return;
        }

        // Stays true unless at least one node id is longer than six characters. Shorter ids do not
        // count as a connected watch.
        boolean disconnect = true;
        for(String nodeId: GoogleApiUtils.getNodeIds(apiClient)) {
            Logger.debug("RemoteService", "Let's send message to " + nodeId);

            if (nodeId.length() > 6) {
                disconnect = false;
            }
        }

        Logger.debug(TAG, "number of device: " + GoogleApiUtils.deviceCount);

        if (disconnect) {
            Logger.error(TAG, "Watch is not connected");
            Intent broadcastIntent = new Intent("co.mirivik.connection");
            sendBroadcast(broadcastIntent);
        }
        // Reached only after a successful connect. The early-failure branch above returns before
        // creating any node state to release.
        apiClient.disconnect();
    }

    /**
     * putMessage
     *
     * Send message to watch device
     *
     * @param request   message to send
     * @param action    data path and message path
     */
    public void putMessage(MessageDataMapper request, String action) {
        // A new client per call. If it cannot connect, the message is dropped with only a log and
        // nothing is broadcast.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        if (!GoogleApiUtils.connect(mGoogleApiClient)) {
            Logger.error(TAG, "can't connect Google Api");
            return;
        }

        // The data path is "/" plus the action, and the listener removes that slash before
        // comparing.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/" + action);
        request.populateDataMap(putDataMapRequest.getDataMap());

        // get profile image
        if (request instanceof TalkeyMessage && ((TalkeyMessage) request).photo != null) {
            Bitmap profile = null;

            try {
                profile = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),
                        Uri.parse(((TalkeyMessage)request).photo));
            } catch (FileNotFoundException e) {
                Logger.error(TAG, "putMessage - FileNotFoundException : " + e.getMessage());
            } catch (IOException e) {
                Logger.error(TAG, "putMessage - IOException : " + e.getMessage());
            }

            // put profile image
            if (profile != null) {
                Asset asset = ImageUtils.toAsset(profile);
                // Stored under "photodata", the key the listener reads back.
                putDataMapRequest.getDataMap().putAsset("photodata", asset);
            }
        }

        // await blocks until the put finishes, which runs on the IntentService worker thread
        // rather than the main thread.
        DataApi.DataItemResult result = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataMapRequest.asPutDataRequest()).await();
        if (result.getStatus().isSuccess()) {
            // The message payload is the stored item's URI as bytes, not the message itself.
            byte[] dataPayload = result.getDataItem().getUri().toString().getBytes();

            // check connection status
            boolean connected = false;
            // The message goes to every node whatever its id length. The length check here only
            // decides whether the not-connected error is logged.
            for(String nodeId: GoogleApiUtils.getNodeIds(mGoogleApiClient)) {
                Logger.debug("RemoteService", "Let's send message to " + nodeId);

                if (nodeId.length() > 6) {
                    connected = true;
                }

                // Each send is awaited in turn, and its result is not checked.
                Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, action, dataPayload).await();
            }

            if (!connected) {
                Logger.error(TAG, "Watch is not connected");
            }
        } else {
            Logger.error(TAG, "can't put message data");
        }
        // Runs whether or not the put succeeded.
        mGoogleApiClient.disconnect();
    }
}
