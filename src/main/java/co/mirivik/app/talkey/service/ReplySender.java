/*
 * Delivers a chosen reply text back to the channel a message came from and records it. The type
 * argument picks the channel: 0 opens PopupActivity, 2 sends an SMS, and 3, 4, 5, 7, 8 and 9 fill
 * a reply action's remote inputs and fire its PendingIntent. That intent comes either from a
 * NotificationCompat.Action or from a PendingIntent plus one WearMessage input. First,
 * messageSource sets the analytics category, action and label, and for most sources it shows a
 * sent toast. Remote-input sends and valid SMS sends log the reply; failures show an error toast
 * and copy the text to the clipboard.
 */
package co.mirivik.app.talkey.service;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.Toast;

import co.mirivik.app.talkey.PopupActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.WearMessage;

import java.util.ArrayList;

public class ReplySender {

    private static final String logTag = ReplySender.class.getSimpleName();
    /**
     * Used for toasts, string resources, the clipboard and launching PopupActivity.
     */
    Context context;

    AppSettings settings;
    AnalyticsTracker tracker;

    public ReplySender(Context context) {
        settings = new AppSettings(context);
        this.context = context;

        // getApplicationContext must return an Application subclass for this cast to succeed.
        tracker = new AnalyticsTracker((Application) this.context.getApplicationContext());
    }

    /**
     * Types above 2 reply through a notification action's remote inputs. When action is null it is
     * looked up by position in NotificationListener.actions. If that lookup fails, the error is
     * shown, the text copied and nothing is sent. Always returns true.
     */
    public Boolean replyFromNotification(MessageRequest request, int type, int position, int linkingNotiID, int messageSource, NotificationCompat.Action action) {

        // Types 3 and up, including 6, which the later switch ignores, first clear the stored
        // notification text, even when an action was passed in.
        if (type > 2){

            try {
                // position and notiCode pick which stored notification text is cleared; errors
                // from this call and from the lookup both land in the catch below.
                settings.clearNotifText(position, request.notiCode);
                if(action == null) {
                    action = NotificationListener.actions.get(position).getAction();
                }


            } catch (Exception e) {

                showErrorAndCopy(request.text);
                // Returning here skips tracking and any source toast.
                return true;
            }
        }

        try {
            String category = "Noti";
            String actionType = "";
            String sourceType = "";
            // Computed from the received message and appended to every tracked action name.
            String langPostfix = settings.getLanguageSuffix(request.recvMsg);
            // Sources 4 and 6 show no toast. An unlisted source keeps category Noti with empty
            // action and source names, so the label becomes e.g. "SMS:  reply". The toast appears
            // before the send and stays even if the send then fails.
            switch (messageSource){
                case 0:
                    actionType = "Keyboard Reply button";
                    sourceType = "keyboard";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    actionType = "Talkey button";
                    sourceType = "talkey";

                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    actionType = "Talkey button test";
                    sourceType = "talkey";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    actionType = "Bot Mode";
                    sourceType = "bot";
                    // Bot replies show the reply text itself instead of the sent string.
                    Toast.makeText(context, "Bot Reply: " + request.text, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    category = "Message";
                    actionType = "Reply Selected";
                    sourceType = "watch";
                    break;
                case 5:
                    actionType = "Sharing";
                    sourceType = "recommend";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    category = "Message";
                    actionType = "Reply Selected";
                    sourceType = "gear";
                    break;

            }

            // Example: messageSource 1 with type 3 tracks category Noti, action "Talkey button"
            // plus the suffix, label "Whatsapp: talkey reply" and value linkingNotiID. Types 1, 6
            // and unlisted values match no case, so nothing is sent or tracked.
            switch(type)
            {
                case 0:
                    // The popup path neither logs the reply nor increments the count; only
                    // tracking follows it.
                    showPopup(request);
                    tracker.trackEventWithValue(category, actionType + langPostfix, "TEST: " + sourceType + " reply", linkingNotiID);
                    break;
                case 2:
                    sendSms(request);
                    tracker.trackEventWithValue(category, actionType + langPostfix, "SMS: " + sourceType + " reply", linkingNotiID);
                    break;
                case 3:
                    // Tracked before sending, so a cancelled PendingIntent is still recorded as an
                    // analytics event.
                    tracker.trackEventWithValue(category, actionType + langPostfix, "Whatsapp: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 4:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "FB: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 5:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "KAKAO: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 7:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "Hangouts: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 8:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "telegram: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 9:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "line: " + sourceType + " reply", linkingNotiID);
                    sendRemoteInput(context, action, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;

            }

        } catch (Exception e) {

            // Reached by any runtime exception from the toasts, the tracking or a send, such as a
            // null action; PendingIntent.CanceledException is handled inside the send helpers
            // instead.
            showErrorAndCopy(request.text);
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same dispatch as replyFromNotification, but remote-input types fire the given PendingIntent
     * with the single remote input described by remoteInput. An exception from clearNotifText skips the
     * send entirely. Always returns true.
     */
    public Boolean replyFromPendingIntent(MessageRequest request, int type, int position, int linkingNotiID, int messageSource,  PendingIntent actionIntent, WearMessage remoteInput) {
        try {

            String category = "Noti";
            String actionType = "";
            String sourceType = "";
            String langPostfix = settings.getLanguageSuffix(request.recvMsg);
            // Cleared before dispatch for every type, whereas replyFromNotification clears only
            // for types above 2.
            settings.clearNotifText(position, request.notiCode);

            // Mirrors the mapping in replyFromNotification, so both switches must change together
            // when a source is added.
            switch (messageSource){
                case 0:
                    actionType = "Keyboard Reply button";
                    sourceType = "keyboard";

                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    actionType = "Talkey button";
                    sourceType = "talkey";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    actionType = "Talkey button test";
                    sourceType = "talkey";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    actionType = "Bot Mode";
                    sourceType = "bot";
                    Toast.makeText(context, "Bot Reply: " + request.text, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    category = "Message";
                    actionType = "Reply Selected";
                    sourceType = "watch";
                    break;
                case 5:
                    actionType = "Sharing";
                    sourceType = "recommend";
                    Toast.makeText(context, context.getResources().getString(R.string.keyboard_message_sent), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    category = "Message";
                    actionType = "Reply Selected";
                    sourceType = "gear";
                    break;

            }

            // Tracking order matches replyFromNotification: after the popup or SMS, before the
            // remote-input sends.
            switch(type)
            {
                case 0:
                    showPopup(request);
                    tracker.trackEventWithValue(category, actionType + langPostfix, "TEST: " + sourceType + " reply", linkingNotiID);
                    break;
                case 2:
                    sendSms(request);
                    tracker.trackEventWithValue(category, actionType + langPostfix, "SMS: " + sourceType + " reply", linkingNotiID);
                    break;
                case 3:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "Whatsapp: " + sourceType + " reply", linkingNotiID);
                    // Uses the given actionIntent and remoteInput with no lookup by position, so
                    // position only appears in the log.
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 4:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "FB: " + sourceType + " reply", linkingNotiID);
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 5:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "KAKAO: " + sourceType + " reply", linkingNotiID);
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 7:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "Hangouts: " + sourceType + " reply", linkingNotiID);
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 8:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "telegram: " + sourceType + " reply", linkingNotiID);
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;
                case 9:
                    tracker.trackEventWithValue(category, actionType + langPostfix, "line: " + sourceType + " reply", linkingNotiID);
                    sendPendingIntent(context, actionIntent, remoteInput, request);
                    Logger.info(logTag, "action is used idx: " + position);
                    break;

            }



        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndCopy(request.text);
        }

        return true;
    }

    /**
     * Puts the same text under the result key of every remote input of the action, attaches the
     * results to a fresh fill-in intent and fires action.actionIntent with it.
     */
    private void sendRemoteInput(final Context context, NotificationCompat.Action action, MessageRequest request){
        final Intent fillInIntent = new Intent();
        Bundle results = new Bundle();
        String text = request.text;

        settings.logReply(request.recvMsg, request.text, request.idx);

        final RemoteInput[] remoteInputs = action.getRemoteInputs();
        // An action with two inputs gets the text under both keys; with no inputs, results stays
        // empty.
        for (RemoteInput remoteInput : remoteInputs) {
            Logger.debug("", "RemoteInput: " + remoteInput.getLabel());
            results.putCharSequence(remoteInput.getResultKey(), text);
        }
        // addResultsToIntent stores the bundle in the intent's ClipData, keyed by these inputs,
        // where the receiving app reads it back through RemoteInput.getResultsFromIntent.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillInIntent, results);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the current time in milliseconds as the action gives consecutive replies different
        // action strings.
        fillInIntent.setAction(Long.toString(System.currentTimeMillis()));

        try {
            // The system merges the fill-in intent into the PendingIntent's base intent when it
            // fires.
            action.actionIntent.send(context, 0, fillInIntent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            showErrorAndCopy(text);
            return;
        }

        // The reply is logged before sending, and counted here once the PendingIntent was sent.
        settings.incrementReplyCount();
    }
    /**
     * Works like sendRemoteInput, but with a caller-supplied PendingIntent and a single input
     * converted from the WearMessage by toCompat.
     */
    private void sendPendingIntent(final Context context, PendingIntent actionIntent, WearMessage remoteInput, MessageRequest request){
        final Intent fillInIntent = new Intent();
        Bundle results = new Bundle();
        String text = request.text;
        RemoteInput[] remoteInputArray = new RemoteInput[1];
        // Only the single remote input described by remoteInput is filled.
        remoteInputArray[0] = remoteInput.toCompat();

        settings.logReply(request.recvMsg, request.text, request.idx);
        results.putCharSequence(remoteInputArray[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(remoteInputArray, fillInIntent, results);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fillInIntent.setAction(Long.toString(System.currentTimeMillis()));

        try {
            actionIntent.send(context, 0, fillInIntent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            showErrorAndCopy(text);
            return;
        }
        settings.incrementReplyCount();
    }

    /**
     * PopupActivity receives the request fields through writeToIntent under the custom SEND
     * action.
     */
    public void showPopup(MessageRequest request) {
        Intent intent = new Intent(this.context, PopupActivity.class);
        intent.setAction("co.mirivik.app.talkey.message.SEND");
        request.writeToIntent(intent);
        launchActivity(intent);
    }

    public void sendSms(MessageRequest request)
    {
        // An address that fails this check is only logged as an error: nothing is sent and the
        // reply is not logged, though the count below still increases.
        if (PhoneNumberUtils.isWellFormedSmsAddress(request.to)) {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits a long text into parts that each fit one SMS, and each part
            // goes out as its own message with no sent or delivery intents.
            ArrayList<String> list = smsManager.divideMessage(request.text);
            for(int j = 0; j < list.size(); j++) {
                smsManager.sendTextMessage(request.to, null, list.get(j), null, null);
            }

            // Logs through a fresh AppSettings on the same context rather than through the
            // settings field.
            AppSettings appSettings = new AppSettings(context);
            appSettings.logReply(request.recvMsg, request.text, request.idx);

            Logger.info(logTag, "send SMS " + request.to);
        } else {
            Logger.error(logTag, "invalid phone number " + request.to);
        }
        settings.incrementReplyCount();

    }

    private void showErrorAndCopy(final String text) {
        // Posting to the main looper lets background callers, such as failures inside a send, show
        // the toast and set the clipboard on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.sent_error), Toast.LENGTH_LONG).show();

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", text);
                clipboard.setPrimaryClip(clip);

            }
        });
    }

    private void launchActivity(Intent intent) {
        // A null intent is ignored without logging.
        if (intent != null) {
            // setFlags replaces any flags already on the intent. NEW_TASK is needed to start an
            // activity from a non-Activity context, and SINGLE_TOP reuses PopupActivity when it is
            // already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.context.startActivity(intent);
            Logger.debug(logTag, "open activity ");
        }
    }
}
