/*
 * Handles incoming SMS broadcasts on devices below API 21, where NotificationListener does not
 * take over SMS. It acts only when the user is logged in, SMS is enabled and
 * settings.isDefaultSmsHandled is false. It then joins the message parts and builds a type 2
 * message with vibe and sound on. It records the message in NotificationListener's shared actions
 * list the way sendReply does, and passes it to sendAutoReply with a PendingIntent to
 * RemoteService.
 */
package co.mirivik.app.talkey.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;

public class SMSReceiver extends BroadcastReceiver {
    private static final String TAG = SMSReceiver.class.getSimpleName();

    /**
     * Created by getSessionToken on the first broadcast and kept for this receiver instance.
     */
    private AppSettings settings;
    private NotificationParser parser;

    public SMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){

            Bundle bundle = intent.getExtras();
            if(bundle != null){


                // getSessionToken must come first: it creates settings and parser, which the following
                // checks use. From API 21 on, SMS is handled by NotificationListener instead.
                if(getSessionToken(context).length() >5 && settings.isSmsEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // Acts only when isDefaultSmsHandled returns false; otherwise the broadcast
                    // passes on untouched.
                    if (!settings.isDefaultSmsHandled(context)) {

                        // Only an SMS handled here is stopped for lower-priority receivers.
                        abortBroadcast();

                        // The standard extra holding each part as a raw PDU byte array.
                        Object[] pdus = (Object[]) bundle.get("pdus");

                        // The PDUs of one broadcast are the parts of one SMS: their bodies are
                        // joined, and the last part makes the one message and reply.
                        String body = "";
                        for (Object obj : pdus) {
                            SmsMessage sms = SmsMessage.createFromPdu((byte[]) obj);
                            body += sms.getDisplayMessageBody();
                            // Compared by identity with the last array element. With three parts,
                            // the body grows on each pass and the message is built only on the
                            // third, using the complete body.
                            if (obj != pdus[pdus.length - 1]) {
                                continue;
                            }
                            Intent replyIntent = new Intent(context, RemoteService.class);
                            replyIntent.setAction("co.mirivik.app.talkey.message.RECV");


                            TalkeyMessage msg = new TalkeyMessage();
                            // The sender is read from the last part.
                            msg.from = sms.getOriginatingAddress();
                            msg.text = body;
                            msg.showText = msg.text;
                            msg.msgerType = 2;
                            msg.vibe = true;
                            msg.sound = true;
                            // Stays -1 when the listener's actions list has not been created.
                            msg.action = -1;

                            if(NotificationListener.actions != null) {

                                msg.notiCode = settings.matchReplyCode(msg.from, msg.msgerType).getCode();

                                    // Entries made here carry no notification action, unlike those
                                    // from NotificationListener.
                                    ReplyAction replyAction = new ReplyAction(msg.notiCode, null);
                                    int index = parser.indexOfAction(NotificationListener.actions, msg.notiCode);

                                    if (index == -1) {
                                        replyAction.setText(msg.text);
                                        NotificationListener.actions.add(replyAction);
                                        msg.action = NotificationListener.actions.size() - 1;
                                        Logger.info(TAG, "new action array is created");
                                    } else {

                                        // Text grows as in sendReply: stored text, a newline, then
                                        // the new message. showText then becomes getLastLines of
                                        // it with 7.
                                        if (NotificationListener.actions.get(index).getText().equals("")) {
                                            replyAction.setText(msg.showText);
                                        } else {
                                            replyAction.setText(NotificationListener.actions.get(index).getText() + "\n" + msg.showText);
                                        }

                                        NotificationListener.actions.set(index, replyAction);
                                        msg.action = index;
                                        msg.showText = settings.getLastLines(replyAction.getText(), 7);

                                    }
                            }


                            // Request code 0, the same intent and the same flag as in
                            // NotificationListener, so both share one PendingIntent.
                            PendingIntent replyPI = PendingIntent.getService(
                                    context,
                                    0,
                                    replyIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                            // Every SMS built here is sent, with no vibe or sound check, since
                            // both flags are set true above.
                            settings.sendAutoReply(msg, replyPI);


                            Logger.info(TAG, "sms from " + msg.from);


                        }

                    }



                }else{
                    // Also reached when SMS is disabled or on API 21 and above, not only before
                    // log-in.
                    Logger.warn(TAG, "Log-in is not completed");
                }




            }

        }



    }



    /**
     * Creates settings once per receiver instance and a new parser on every call, then returns the
     * stored token.
     */
    private String getSessionToken(Context context) {
        if(settings == null) {
            settings = new AppSettings(context);
            Logger.info(TAG, "init TalkeyApi");
        }

        parser = new NotificationParser(settings);

        return settings.getToken();
    }


}
