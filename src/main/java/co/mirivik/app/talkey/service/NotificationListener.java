/*
 * Watches posted notifications from known messenger packages and, from API 21, from the default
 * SMS app. It parses them into TalkeyMessage objects and, 200 ms later on a scheduler thread,
 * forwards them with their reply action through settings.sendAutoReply. The static actions list is
 * shared: its positions are the msg.action indexes, and SMSReceiver also adds to it. lastMessage
 * holds the latest group-summary message, whose sound, vibe and photo fill gaps in the next reply;
 * lastNotificationKey is cancelled along with the next replied notification. onCreate must run
 * first, since the other methods use settings and parser, and onNotificationPosted and sendReply
 * are synchronized on the service so they never run at once.
 */
package co.mirivik.app.talkey.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.message.WearMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationListener extends NotificationListenerService {
    private static final String TAG = NotificationListener.class.getSimpleName();
    /**
     * Empty until a group summary is seen on API 20+. cancelOriginal removes that notification
     * together with the next replied one, after which sendReply sets this to null.
     */
    private String lastNotificationKey = "";
    /**
     * Index i here is the action number given to a message as msg.action. Entries are found by
     * notiCode through NotificationParser.indexOfAction and replaced in place when the code
     * repeats.
     */
    public static ArrayList<ReplyAction> actions;
    // Added to here and taken from the head by the scheduler thread.
    private List<PendingNotification> pendingNotifications = Collections.synchronizedList(new ArrayList<PendingNotification>());
    /**
     * One thread, so scheduled reply tasks never run at the same time.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private TalkeyMessage lastMessage;

    private AppSettings settings;
    private NotificationParser parser;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Notification Listener created!");

        // Every create of the service starts the shared list empty, dropping entries added
        // earlier, including those from SMSReceiver.
        actions = new ArrayList<>();

        settings = new AppSettings(this);
        settings.initFilterList(false);

        parser = new NotificationParser(settings);

        initSettings();

    }


    private void initSettings(){
        lastMessage = new TalkeyMessage();

        // When checkFirstRunForVersion returns false, the saved rec list is overwritten with an
        // empty one.
        if(!settings.checkFirstRunForVersion()) {
            Logger.info(TAG, "reseted");
            ArrayList<String> emptyList = new ArrayList<>();
            settings.saveRecList(emptyList);
        }

    }


    @Override
    public synchronized void onNotificationPosted(StatusBarNotification sbn) {
        int type;

        // A token longer than five characters is the same check SMSReceiver treats as a completed
        // log-in; without it nothing is parsed.
        if(sbn != null && settings.getToken().length() > 5 ) {
            Logger.info(TAG, "noti posted: " + sbn.getPackageName() + ", Group sum:" + NotificationCompat.isGroupSummary(sbn.getNotification()));

            // type is the position of the lower-cased package name in
            // AppSettings.messengerPackages, or -1 if it is absent. These positions are the
            // numbers NotificationParser.isTypeEnabled switches on.
            type = Arrays.asList(AppSettings.messengerPackages).indexOf(sbn.getPackageName().toLowerCase());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // From API 21 the default SMS app counts as type 2, whatever its position in that
                // array.
                if(sbn.getPackageName().equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()))){
                    Logger.info(TAG, "got sms");
                    type = 2;
                }
            }

            // Types -1, 0 and 1 are never handled, and isTypeEnabled accepts only 2, 3, 4, 5, 7, 8
            // and 9.
            if(type> 1 && parser.isTypeEnabled(type)){

                TalkeyMessage msg = parser.parse(sbn.getNotification(), type);
                Logger.info(TAG, "posted isvibeon: " + msg.vibe + ", issoundon: " + msg.sound);

                // Only when the notification is a group summary is the parsed message cached for
                // merging, along with its key on API 20+.
                if(NotificationCompat.isGroupSummary(sbn.getNotification())){
                    lastMessage = msg;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
                        lastNotificationKey = sbn.getKey();
                    }
                }

                msg.msgerType = type;

                // A notification with no title gives no sender and is dropped. Otherwise the reply
                // record for this sender and type supplies the notiCode that keys the actions
                // list.
                if(msg.from != null) {
                    AppSettings.ReplyRecord record = settings.matchReplyCode(msg.from, msg.msgerType);
                    msg.notiCode = record.getCode();
                    msg.bot = record.getBot();

                    Logger.info(TAG, "incoming msg: " + msg.text);

                    scheduleReply(sbn, msg);
                }
            }
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        if(sbn != null && settings.getToken().length() > 5) {
            if(sbn.getPackageName().equalsIgnoreCase(getPackageName().toLowerCase())){
                // notification posted by this app
                Logger.info(TAG, "Notification Removed: ");
            }

        }


    }



    /**
     * Called from the scheduled task. Does nothing when pendingNoti is null, and only logs when
     * the message has no text. Otherwise it merges the message with the cached summary and adds or
     * updates the sender's entry in actions. Then, if the merged message has vibe or sound, it
     * passes it to sendAutoReply and cancels the original.
     */
    public synchronized void sendReply(PendingNotification pendingNoti, NotificationCompat.Action action, TalkeyMessage receivedMessage){

        StatusBarNotification sbn;
        int matchedIndex = -1;

        if(pendingNoti != null){
            sbn = pendingNoti.getNotification();

            if (receivedMessage.text != null){

                Intent replyIntent = new Intent(this, RemoteService.class);
                replyIntent.setAction("co.mirivik.app.talkey.message.RECV");

                // Gives the first entry whose notiCode equals the message's, or -1.
                matchedIndex = parser.indexOfAction(actions, receivedMessage.notiCode);

                Logger.info(TAG, "match index: " + matchedIndex);

                ReplyAction replyAction = new ReplyAction(receivedMessage.notiCode, action);
                replyAction.setContentIntent(sbn.getNotification().contentIntent);

                // merge with the previous message
                TalkeyMessage msg = mergeMessages(receivedMessage, lastMessage);
                // The cache is used once: the next reply merges with a blank message unless a
                // newer group summary arrives first.
                lastMessage = new TalkeyMessage();

                // make a new ReplyAction Object
                if(matchedIndex == -1) {
                    // For a new sender code the entry is appended and its index becomes
                    // msg.action; for example, index 3 when three entries already exist.
                    replyAction.setText(msg.text);
                    actions.add(replyAction);
                    msg.action = actions.size() - 1;
                    Logger.info(TAG, "new action array is created");
                }else{
                    // These are the same types isTypeEnabled accepts; for them the entry's text
                    // keeps growing with each message.
                    if(msg.msgerType == 5
                            || msg.msgerType == 7
                            || msg.msgerType == 3
                            || msg.msgerType == 9
                            || msg.msgerType == 8
                            || msg.msgerType == 4
                            || msg.msgerType == 2) {

                        if(actions.get(matchedIndex).getText() == null){
                            replyAction.setText(msg.showText);
                            Logger.info(TAG, "extended text is null");
                        }else {
                            if(actions.get(matchedIndex).getText().equals("")) {
                                replyAction.setText(msg.showText);
                            }else {
                                // Example: stored text of two lines, hi and yo, plus showText ok
                                // gives three lines: hi, yo, ok.
                                replyAction.setText(actions.get(matchedIndex).getText() + "\n" + msg.showText);
                            }
                            // showText becomes settings.getLastLines of the accumulated text with
                            // 7. This step is skipped when the stored text was null, which leaves
                            // showText as parsed.
                            msg.showText = settings.getLastLines(replyAction.getText(), 7);
                        }
                    }

                    // The old entry is replaced by the new ReplyAction, so the stored action and
                    // content intent are always the latest ones.
                    actions.set(matchedIndex, replyAction);
                    msg.action = matchedIndex;
                }

                // set guide text
                msg.guideText = actions.get(msg.action).getAction().getTitle().toString();

                Logger.info(TAG, "action Insert for: " + msg.from + ", IDX: " + msg.action);

                // Same request code, intent and flag on every call, so the system hands back one
                // shared PendingIntent rather than one per message. SMSReceiver builds the
                // matching one.
                PendingIntent replyPI = PendingIntent.getService(
                        this,
                        0,
                        replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Messages that, even after merging, neither vibrate nor sound are not forwarded,
                // although their actions entry was already updated above.
                if(msg.vibe || msg.sound){
                    msg.actionIntent = action.actionIntent;
                    // Only the first converted remote input is passed on. A fallback action without
                    // one (e.g. mark as read) passes none.
                    if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                        msg.remoteInput = WearMessage.fromCompatArray(action.getRemoteInputs())[0];
                        Logger.info(TAG, "size of remote input: " + action.getRemoteInputs().length);
                    }

                    settings.sendAutoReply(msg, replyPI);

                    cancelOriginal(sbn, lastNotificationKey);
                    lastNotificationKey = null;
                }else{
                    Logger.info(TAG, "no vibe and sound");
                }

            }else{
                Logger.info(TAG, "this is not for talkey");
            }

        }
    }


    /**
     * Does nothing when settings.isLeaveAlarm is true. From API 21 it cancels by key, and also
     * cancels lastKey when it is non-null. Below API 21 it cancels by package, tag and id, and
     * lastKey is not used.
     */
    private void cancelOriginal(StatusBarNotification sbn, String lastKey){
        if(!settings.isLeaveAlarm()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.getKey());
                if(lastKey!=null) {
                    cancelNotification(lastKey);
                }
            }else{
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            }
        }

    }

    /**
     * Fills gaps only: a flag can go from false to true but never back, and a missing photo is
     * copied. Example: msg with sound false and vibe true, merged with lastMsg sound true, gives
     * both true. With lastMsg null, msg itself becomes the cached lastMessage.
     */
    private TalkeyMessage mergeMessages(TalkeyMessage msg, TalkeyMessage lastMsg){

        // missing sound, vibe and photo are taken from the previous message

        if(msg == null)
            msg = new TalkeyMessage();

        if(lastMsg == null){
            lastMessage = msg;
        }else{
            if(!msg.sound)
                msg.sound = lastMsg.sound;

            if(!msg.vibe)
                msg.vibe = lastMsg.vibe;

            if(msg.photoBytes == null && lastMsg.photoBytes != null)
                msg.photoBytes = lastMsg.photoBytes;

        }

        return msg;
    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replies already scheduled still run; the thread ends after them.
        scheduler.shutdown();
    }


    /**
     * Queues a PendingNotification for sbn and schedules a task 200 ms later. The task takes the
     * oldest queued entry but uses this call's package name and message, so entries and tasks pair
     * up by order. The entry is queued after scheduling, and a task that finds the queue empty
     * does nothing.
     */
    private void scheduleReply(final StatusBarNotification sbn, final TalkeyMessage message){

        PendingNotification pending = new PendingNotification(sbn);

        int index = pendingNotifications.indexOf(pending);

        pending.setType(message.msgerType);

        Logger.info(TAG, "Index: " + index + " ,Group summary?: " + NotificationCompat.isGroupSummary(sbn.getNotification()));
        Logger.info(TAG, "pendeing size: " + pendingNotifications.size());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(pendingNotifications.size() > 0) {
                    Logger.info(TAG, "pendeing size in task: " + pendingNotifications.size());
                    PendingNotification targetNoti = pendingNotifications.get(0);
                    pendingNotifications.remove(0);

                    NotificationCompat.Action action = findReplyAction(targetNoti, sbn.getPackageName());

                    // If reply action is available, try to reply
                    if (action != null) {
                        Logger.info(TAG, "title:" + action.getTitle().toString());

                        // A repeat of the last message for this notiCode gets no reply, but its
                        // notification is still cancelled.
                        if (!settings.isRepeatMessage(message.notiCode, message.text)) {

                            sendReply(targetNoti, action, message);
                            Logger.info(TAG, "not same as prev");
                        } else {
                            Logger.info(TAG, "Same as prev");
                            cancelOriginal(sbn, lastNotificationKey);
                        }

                    }

                }
            }
        };

        ScheduledFuture future = scheduler.schedule(runnable, 200, TimeUnit.MILLISECONDS);
        pending.setFuture(future);

        pendingNotifications.add(pending);

    }



    // Finds the reply action of the notification
    public NotificationCompat.Action findReplyAction(PendingNotification note, String packageName){

        // Reads the notification's wearable actions. Returns null when there are none; otherwise
        // it returns the first action whose title matches, or else a fallback chosen by position.
        Notification noti = note.getNotification().getNotification();

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender(noti);

        Logger.info(TAG, "action size : " + wearableExtender.getActions().size());
        if(wearableExtender.getActions().size() > 0){
            for (NotificationCompat.Action act : wearableExtender.getActions()) {
                Logger.info(TAG, "Action titles: " + act.title.toString());
                // The first action whose act.title text contains "reply" (in any case) or either of
                // the two listed words (exact case) wins.
                if (act.title.toString().toLowerCase().contains("reply")
                        || act.title.toString().contains("답장") || act.title.toString().contains("답글")) {
                    Logger.info(TAG, "Action is here");
                    return act;
                }
            }
            // With no title match, the package named here falls back to its second action and
            // every other package to its first.
            if(packageName.equalsIgnoreCase("com.facebook.orca")){
                return wearableExtender.getActions().get(1);
            }else{
                return wearableExtender.getActions().get(0);
            }

        }


        return null;
    }




}
