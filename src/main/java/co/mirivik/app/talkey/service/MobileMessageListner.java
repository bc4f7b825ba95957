/*
 * Handles reply requests delivered to this MessageListenerService. handleSentMessage first cancels
 * the status bar notification with req.notiCode, then sends the reply through ReplySender, sends
 * the app's notification pending intent for OPEN_APP, or does nothing more for CLEAR_WATCH. If
 * sending the reply throws, openReplyPopup starts PopupActivity with the SEND action so the reply
 * can be made there.
 */
package co.mirivik.app.talkey.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import co.mirivik.app.talkey.PopupActivity;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageListenerService;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.TalkeyMessage;

public class MobileMessageListner extends MessageListenerService {
    private static final String TAG = MobileMessageListner.class.getSimpleName();
    /**
     * Both are created on first use in handleSentMessage.
     */
    private AppSettings settings;
    private ReplySender replySender;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "Mobile listener is created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleSentMessage(MessageRequest req) {
        if (settings == null) {
            settings = new AppSettings(this);
        }

        Logger.debug(TAG, "clear noti, code: " + req.notiCode);
        NotificationManager notificationMgr = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(req.notiCode);

        // Every target other than CLEAR_WATCH and OPEN_APP is treated as a reply recipient.
        if (!req.to.equals("co.mirivik.app.talkey.message.CLEAR_WATCH")
                && !req.to.equals("co.mirivik.app.talkey.message.OPEN_APP")) {
            if (replySender == null) {
                replySender = new ReplySender(getApplicationContext());
            }
            AnalyticsTracker tracker = new AnalyticsTracker(getApplication());
            Logger.debug(TAG, "Selected Reply: " + req.text);
            Logger.debug(TAG, "idx: " + req.idx);
            try {
                // Drops the first five characters, so "abcdeHello" becomes "Hello"; text shorter
                // than five characters throws, is reported to the tracker and stays unchanged.
                req.text = req.text.substring(5);
            } catch (Exception e) {
                tracker.trackEvent("Error", "MobileMessageListner" + e, req.text);
            }
            Logger.debug(TAG, "noti code: " + req.notiCode);
            try {
                replySender.replyFromNotification(req, req.isTest, req.action, req.idx, 4, null);
            } catch (Exception e) {
                // The apology line goes before the already trimmed text, which the popup then
                // shows.
                req.text = "Sorry, please reply directly from your messenger\n" + req.text;
                openReplyPopup(req);
            }
        } else {
            if (req.to.equals("co.mirivik.app.talkey.message.OPEN_APP")) {
                try {
                    settings.getNotifPendingIntent(this, req.isTest, req.notiCode, req.action).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void openReplyPopup(MessageRequest req) {
        Intent popupIntentSend = new Intent(this, PopupActivity.class);
        popupIntentSend.setAction("co.mirivik.app.talkey.message.SEND");
        req.writeToIntent(popupIntentSend);
        startPopupActivity(popupIntentSend);
    }

    private void startPopupActivity(Intent i) {
        if (i != null) {
            // NEW_TASK is needed because the activity is started from a service, not from an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            Logger.info(TAG, "open activity");
        }
    }

    @Override
    public void handleReceivedMessage(TalkeyMessage message) {
        Logger.debug(TAG, "Can't be here!");
    }
}
