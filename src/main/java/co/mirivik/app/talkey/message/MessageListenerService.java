package co.mirivik.app.talkey.message;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.e;
import com.google.android.gms.common.data.d;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.f;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;

import java.io.ByteArrayOutputStream;

import co.mirivik.app.talkey.logging.GoogleApiUtils;
import co.mirivik.app.talkey.logging.ImageUtils;
import co.mirivik.app.talkey.logging.Logger;

/**
 * Subclasses get messages already decoded and with the prefix stripped. They must implement both
 * handlers.
 */
public abstract class MessageListenerService extends s {
    private static final String TAG = MessageListenerService.class.getSimpleName();

    private e apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "On Create");
        apiClient = new e.a_2(this).a(r.f).b();
    }

    @Override
    public void a(m messageEvent) {
        super.a(messageEvent);
        Logger.debug(TAG, "MESSEAGE RECEIVED");
    }

    @Override
    public void a(g dataEvents) {
        Logger.debug(TAG, "onDataChanged()");

        for (f event : d.a(dataEvents)) {
            final int eventType = event.c();
            switch (eventType) {
                case 1:
                    Logger.debug(TAG, "data changed");

                    // substring(1) removes the leading "/" added by RemoteService.putMessage.
                    String path = event.b().b().getPath().substring(1);

                    if (path.equals("co.mirivik.app.talkey.message.RECV")) {
                        TalkeyMessage receivedMsg = new TalkeyMessage();
                        populateMessage(event, receivedMsg);

                        Logger.debug(TAG, "onRecvMessage: " + receivedMsg.text);
                        // This removes RemoteService's five-digit prefix. Text of five characters
                        // or fewer is passed on unchanged.
                        if (receivedMsg.text.length() > 5) {
                            receivedMsg.text = receivedMsg.text.substring(5);
                        }
                        Logger.debug(TAG, "received message: " + receivedMsg.text + "type: " + receivedMsg.msgerType);
                        handleReceivedMessage(receivedMsg);
                    } else if (path.equals("co.mirivik.app.talkey.message.SEND")) {
                        MessageRequest sendMsg = new MessageRequest();
                        populateMessage(event, sendMsg);
                        handleSentMessage(sendMsg);
                        Logger.debug(TAG, "onSendMessage: " + sendMsg.text);
                    } else if (path.equals("co.mirivik.app.talkey.message.CLEAR_PHONE")) {
                        Logger.debug(TAG, "noti cleaned on phone");
                    } else if (path.equals("co.mirivik.app.talkey.message.CLEAR_WATCH")) {
                        Logger.debug(TAG, "noti cleaned on watch");
                    }
                    break;
                case 2:
                    path = event.b().b().getPath();
                    Logger.debug(TAG, "DataItem deleted: " + path);
                    break;
            }
        }
    }

    private void populateMessage(f event, MessageDataMapper request) {
        // If the connect fails, the request is not filled, but the caller still passes it to its
        // handler.
        if (!GoogleApiUtils.connect(apiClient)) {
            Logger.error(TAG, "can't connect Google Api");
            return;
        }

        j item = k.a(event.b()).a();
        request.readDataMap(item);

        // The cast below assumes only TalkeyMessage items carry "photodata". This matches the
        // sending side.
        Asset photo = item.e("photodata");
        if (photo != null) {
            Logger.debug(TAG, "get profile complete");
            Bitmap profile = ImageUtils.loadBitmap(apiClient, photo);
            ((TalkeyMessage) request).photoBytes = compressToPng(profile);
        } else {
            Logger.debug(TAG, "get profile failed");
        }
        apiClient.g();
    }

    /**
     * A null bitmap gives null. PNG is lossless, so the quality argument of 100 has no effect.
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
