/*
 * Bridges phone-side message notifications and Gear rich notifications through started intents
 * whose action selects the work. GEAR_RECV creates and starts the SrnRichNotificationManager if
 * needed, picks a background bitmap and shows a notification built by RichNotificationBuilder.
 * GEAR_SEND, GEAR_CANCEL, GEAR_OPEN and the onRemoved event each dismiss or cancel the
 * notification keyed by the message's notiCode, tear the manager down and stop the service. The
 * Gear side is dismissed by the UUID that uuidFromCode derives from notiCode, and the phone side
 * is cancelled with notiCode itself. The richNotificationManager field is the state shared between
 * these paths.
 */
package co.mirivik.app.talkey.gear;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.ReplySender;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.richnotification.Srn;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.SrnRichNotificationManager;

import java.util.UUID;

/**
 * Registered as the event listener of each manager it creates. onRead only logs, onError ignores
 * events, and onRemoved tears everything down.
 */
public class GearService extends Service implements SrnRichNotificationManager.EventListener {
    private final String tag = GearService.class.getSimpleName();
    private NotificationManager notificationManager;
    private SrnRichNotificationManager richNotificationManager;
    private AppSettings settings;

    @Override
    public void onCreate() {
        Logger.debug(tag, "onCreate");
        super.onCreate();
        Srn sdk = new Srn();
        // On an unsupported device the failure is only logged and the service keeps running.
        try {
            // initialize the SDK
            sdk.initialize(this);
        } catch (SsdkUnsupportedException e) {
            Logger.debug(tag, "sdk error");
        }
        // settings is used only by GEAR_OPEN to obtain the pending intent that opens the app.
        settings = new AppSettings(getApplicationContext());
        // GEAR_SEND and onRemoved fetch this again if it is null before they cancel.
        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * show a rich notification on the Gear
     *
     * @param img message image data
     * @param msg custom message
     */
    public void showRichNotification(Bitmap img, final TalkeyMessage msg) {
        RichNotificationBuilder builder = new RichNotificationBuilder(
                getApplicationContext(), img, msg);
        // The UUID inside rn comes from msg.notiCode, which every later dismissal relies on.
        SrnRichNotification rn = builder.build();

        // notify to watch as a rich notification
        richNotificationManager.notify(rn);
        Logger.debug(tag, "notified complete");
    }

    /**
     * handles the actions sent to this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips every action and only returns the default start mode.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // A null action would throw NullPointerException in this String switch. Unknown actions
        // match no case.
        switch (intent.getAction()) {
            /**
             * receive a message to watch from mobile
             */
            case "GEAR_RECV":
                Logger.debug(tag, "send msg to gear");
                // mobile -> watch
                TalkeyMessage msg = new TalkeyMessage();
                // Created and registered with this service as listener once. Later GEAR_RECV
                // intents reuse it until a reply, cancel, open, removal on the Gear or the
                // service's end tears it down and clears it.
                if (richNotificationManager == null) {
                    richNotificationManager = new SrnRichNotificationManager(getApplicationContext());
                    richNotificationManager.start();
                    richNotificationManager.registerRichNotificationListener(this);
                }

                msg.readFromIntent(intent);
                byte[] photoBytes = msg.photoBytes;
                Bitmap bm = null;
                // decodeByteArray returns null for undecodable bytes, and that null is passed on
                // as the background.
                if (photoBytes != null)
                    bm = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                else
                    bm = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.drawable.watch_background_1);
                showRichNotification(bm, msg);

                break;


            case "GEAR_SEND":
                // The Gear's reply arrives in the extra_action_data extra of the GEAR_SEND
                // callback intent set up in createReplyActions.
                String replyMsg = intent.getStringExtra("extra_action_data");
                TalkeyMessage message = new TalkeyMessage();
                // Rebuilds the message from the extras that createReplyActions wrote into the
                // callback intent.
                message.readFromIntent(intent);
                /**
                 * send the message from watch to user
                 */
                // watch -> mobile

                Logger.debug(tag, "msg for reply: " + replyMsg);
                MessageRequest req = new MessageRequest();
                req.isTest = message.msgerType;
                req.notiCode = message.notiCode;
                req.recvMsg = message.text;
                req.to = message.from;
                req.text = replyMsg;
                req.action = message.action;
                Logger.debug(tag, "action idx: " + message.action + ", from: " + req.to);

                ReplySender sender = new ReplySender(getApplicationContext());
                NotificationCompat.Action notificationAction = null;
                try {
                    // A negative action index means no notification action. Otherwise it indexes
                    // NotificationListener.actions. An out-of-range index, or any failure in
                    // getAction, is caught and shown as a toast, leaving notificationAction null.
                    if (req.action >= 0) {
                        notificationAction = NotificationListener.actions.get(req.action).getAction();
                    }
                } catch (Exception e) {
                    Toast.makeText(GearService.this, "arrayAction is empty", Toast.LENGTH_SHORT).show();
                }

                sender.replyFromNotification(req, req.isTest, req.action, -1, 6, notificationAction);

                Logger.debug(tag, "message sent from gear");
                try {
                    // If GEAR_SEND arrives with no manager, the NullPointerException is caught and
                    // logged, and the phone notification is still cancelled below.
                    richNotificationManager.dismiss(RichNotificationBuilder.uuidFromCode(message.notiCode));

                    Logger.debug(tag, "DISMISS UUID: " + RichNotificationBuilder.uuidFromCode(message.notiCode).toString());
                } catch (Exception ex) {
                    Logger.error(tag, ex.toString());
                }

                if (richNotificationManager == null) {

                    Logger.error(tag, "mRichNotification is empty");
                } else {

                    richNotificationManager.unregisterRichNotificationListener(this);
                    richNotificationManager.stop();
                    richNotificationManager =null;
                }
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getApplicationContext()
                            .getSystemService(NOTIFICATION_SERVICE);
                }
                // Cancels the phone notification that shares the code of the dismissed Gear
                // notification.
                notificationManager.cancel(req.notiCode);
                // Stopping runs onDestroy, which then finds the manager already cleared.
                stopSelf();
                break;

            case "GEAR_CANCEL":
                if (richNotificationManager != null){
                    // A missing extra yields -1. Then nothing is dismissed, and the manager and
                    // service stay up.
                    int notiCode = intent.getIntExtra("noti_code", -1);
                    Logger.debug(tag, "gear noti cancel");
                    if (notiCode >= 0) {
                        richNotificationManager.dismiss(RichNotificationBuilder.uuidFromCode(notiCode));
                        richNotificationManager.unregisterRichNotificationListener(this);
                        richNotificationManager.stop();
                        richNotificationManager = null;
                        stopSelf();
                    }
                }
                break;

            case "GEAR_OPEN":
                // mobile app screen intented from watch(notification)
                try {
                    message = new TalkeyMessage();
                    message.readFromIntent(intent);
                    try {
                        // Sends the pending intent that opens the app. If it was cancelled, the
                        // stack trace is printed and the notifications are still cleared.
                        settings.getNotifPendingIntent(
                                this, message.msgerType,
                                message.notiCode, message.action).send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                    NotificationManager nm = (NotificationManager)
                            getBaseContext().getSystemService(getApplicationContext()
                                    .NOTIFICATION_SERVICE);
                    nm.cancel(message.notiCode);
                    if (richNotificationManager == null) {

                    } else {
                        // A negative code leaves the manager running until stopSelf leads to
                        // onDestroy.
                        if (message.notiCode >= 0) {
                            richNotificationManager.dismiss(RichNotificationBuilder.uuidFromCode(message.notiCode));
                            richNotificationManager.unregisterRichNotificationListener(this);
                            richNotificationManager.stop();
                            richNotificationManager = null;
                        }
                    }

                    Logger.debug(tag, "open app on phone");
                } catch (Exception ex) {
                    Logger.error(tag, ex.toString());
                }
                stopSelf();
                break;
        }

        // Every path, handled or not, returns the superclass's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped or destroyed with a notification still up (e.g. an open with a negative code).
        if (richNotificationManager != null) {
            richNotificationManager.unregisterRichNotificationListener(this);
            richNotificationManager.stop();
            richNotificationManager = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by started intents.
        return null;
    }

    @Override
    public void onError(UUID uuid, SrnRichNotificationManager.ErrorType errorType) {
        // do nothing
    }

    /**
     * called when the rich notification was read
     *
     * @param uuid UUID of RichNotification
     */
    @Override
    public void onRead(UUID uuid) {
        Logger.debug(tag, "onRead UUID: " + uuid.toString());
    }

    @Override
    public void onRemoved(UUID uuid) {
        // The first UUID group holds the decimal notiCode written by uuidFromCode. Parsing it as
        // decimal recovers the code, including the leading zeros that UUID.toString adds.
        int notiCode = Integer.parseInt(uuid.toString().split("-")[0]);
        Logger.debug(tag, "removed UUID:" + uuid.toString() + ", noti code:" + notiCode);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(notiCode);
        try {
            // The manager may already be null here. The resulting exception is printed, and the
            // service still stops.
            richNotificationManager.unregisterRichNotificationListener(this);
            richNotificationManager.stop();
            richNotificationManager = null;
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        stopSelf();
    }
}
