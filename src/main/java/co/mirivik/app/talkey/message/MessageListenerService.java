/*
 * Turns wearable data-item changes into message objects and hands them to a subclass.
 * onDataChanged checks each changed item's path. It builds a TalkeyMessage for the RECV path or a
 * MessageRequest for the SEND path, fills it through populateMessage, and passes it to the
 * matching abstract handler. populateMessage connects the shared apiClient created in onCreate,
 * reads the item's DataMap and optional photodata asset, and disconnects again, once per event.
 * Clear paths and deletions are only logged.
 */
package co.mirivik.app.talkey.message;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;

import co.mirivik.app.talkey.logging.GoogleApiUtils;
import co.mirivik.app.talkey.logging.ImageUtils;
import co.mirivik.app.talkey.logging.Logger;

public abstract class MessageListenerService extends WearableListenerService {
    private static final String TAG = MessageListenerService.class.getSimpleName();

    private GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "On Create");
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Logger.debug(TAG, "MESSEAGE RECEIVED");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.debug(TAG, "onDataChanged()");

        // Iterates frozen copies of the events rather than the buffer itself.
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents)) {
            final int eventType = event.getType();
            switch (eventType) {
                case DataEvent.TYPE_CHANGED:
                    Logger.debug(TAG, "data changed");

                    // substring(1) drops the leading slash from the item path, so
                    // "/co.mirivik.app.talkey.message.RECV" matches the bare action name used by
                    // RemoteService.putMessage.
                    String path = event.getDataItem().getUri().getPath().substring(1);

                    if (path.equals("co.mirivik.app.talkey.message.RECV")) {
                        TalkeyMessage receivedMsg = new TalkeyMessage();
                        populateMessage(event, receivedMsg);

                        Logger.debug(TAG, "onRecvMessage: " + receivedMsg.text);
                        // This drops the five-digit random prefix that RemoteService adds. For
                        // example, "48213hello" becomes "hello". A text of five or fewer
                        // characters, such as a bare "48213", is kept as is.
                        if (receivedMsg.text.length() > 5) {
                            receivedMsg.text = receivedMsg.text.substring(5);
                        }
                        Logger.debug(TAG, "received message: " + receivedMsg.text + "type: " + receivedMsg.msgerType);
                        handleReceivedMessage(receivedMsg);
                    } else if (path.equals("co.mirivik.app.talkey.message.SEND")) {
                        MessageRequest sendMsg = new MessageRequest();
                        populateMessage(event, sendMsg);
                        // A SEND message reaches the handler with its text as stored, with no
                        // prefix stripping.
                        handleSentMessage(sendMsg);
                        Logger.debug(TAG, "onSendMessage: " + sendMsg.text);
                    } else if (path.equals("co.mirivik.app.talkey.message.CLEAR_PHONE")) {
                        Logger.debug(TAG, "noti cleaned on phone");
                    } else if (path.equals("co.mirivik.app.talkey.message.CLEAR_WATCH")) {
                        Logger.debug(TAG, "noti cleaned on watch");
                    }
                    break;
                case DataEvent.TYPE_DELETED:
                    // Unlike the changed case, the path keeps its leading slash here because it is
                    // only logged.
                    path = event.getDataItem().getUri().getPath();
                    Logger.debug(TAG, "DataItem deleted: " + path);
                    break;
            }
        }
    }

    private void populateMessage(DataEvent event, MessageDataMapper request) {
        // On a failed connect the method returns without reading. The caller's message keeps its
        // constructor defaults and is still handed to the subclass handler.
        if (!GoogleApiUtils.connect(apiClient)) {
            Logger.error(TAG, "can't connect Google Api");
            return;
        }

        DataMap item = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        // Each message type fills its own fields from the map through its MessageDataMapper
        // implementation.
        request.readDataMap(item);

        Asset photo = item.getAsset("photodata");
        if (photo != null) {
            Logger.debug(TAG, "get profile complete");
            // The image is loaded through the connected client and stored on the message as PNG
            // bytes.
            Bitmap profile = ImageUtils.loadBitmap(apiClient, photo);
            ((TalkeyMessage) request).photoBytes = compressToPng(profile);
        } else {
            Logger.debug(TAG, "get profile failed");
        }
        // This disconnects after every event, so the next event connects again.
        apiClient.disconnect();
    }

    /**
     * A null bitmap gives null rather than an empty array.
     */
    public byte[] compressToPng(Bitmap imageToBeCompressed) {
        byte[] pngBytes = null;
        if (imageToBeCompressed != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageToBeCompressed.compress(Bitmap.CompressFormat.PNG, 100, baos);
            pngBytes = baos.toByteArray();
        }
        return pngBytes;
    }

    public abstract void handleReceivedMessage(TalkeyMessage receivedMsg);
    public abstract void handleSentMessage(MessageRequest sendMsg);
}
