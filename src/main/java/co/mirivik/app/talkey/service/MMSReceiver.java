/*
 * Reads a newly arrived MMS from the system MMS provider and hands it to AppSettings.sendAutoReply
 * as a TalkeyMessage. onReceive acts only when the stored token is longer than 5 characters, SMS
 * is enabled, the API level is below 21 and isDefaultSmsHandled is false. It then runs
 * tryDeliverMms on a main-thread Handler after 10 s and retries every 3 s, up to 5 tries. Each try
 * takes the MMS row with the highest _id, reads its sender through getSenderAddress and its text
 * through getMessageText and readPartText. getSessionToken must run first, because it creates the
 * settings and parser the other methods use.
 */
package co.mirivik.app.talkey.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class MMSReceiver extends BroadcastReceiver {

    private static String TAG = MMSReceiver.class.getSimpleName();
    private Context context;
    private AppSettings settings;
    private NotificationParser parser;
    private boolean retrying;
    /**
     * Counts the tries made and is passed to tryDeliverMms as the try index, 0 for the first and 4
     * for the last.
     */
    private int trialCount = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug(TAG, "on Received");
        this.context = context;
        retrying = false;

        // getSessionToken runs first because it creates settings; the && keeps isSmsEnabled from
        // running before that.
        if (getSessionToken(this.context).length() > 5 && settings.isSmsEnabled()) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (!settings.isDefaultSmsHandled(context)) {
                    Runnable retryMMS = new Runnable() {
                        @Override
                        public void run() {
                            // Tries are numbered 0 to 4: after try 4 trialCount reaches 5 and
                            // nothing more is posted. A try that returns false ends the chain
                            // early; if try 1 delivers, only tries 0 and 1 run.
                            retrying = tryDeliverMms(trialCount);
                            trialCount++;
                            Logger.debug(TAG, "num of trial for mms: " + trialCount);
                            if (trialCount == 5) {
                                return;
                            }
                            if (retrying) {
                                new Handler().postDelayed(this, 3000);
                            }
                        }
                    };
                    // The Handler binds to the looper of the current thread. onReceive runs on the
                    // main thread, so each try runs there, and the next one is posted, not slept for.
                    Handler h = new Handler();
                    // The first try waits 10 s and each later one 3 s more, so try 4 runs at about
                    // 22 s.
                    h.postDelayed(retryMMS, 10000);
                }
            }
        }
    }

    /**
     * Returns true to ask for another try: when the provider has no MMS row, when msg is null
     * because the message is not recent or has no text or image part, or when the text is empty
     * before the last try. Returns false once the message has gone to sendAutoReply.
     */
    private boolean tryDeliverMms(int trial) {
        String mms = "content://mms";
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id"};

        Cursor mmsCursor = cr.query(Uri.parse(mms), projection,
                null, null, "_id desc limit 1");

        if (mmsCursor.getCount() == 0) {
            mmsCursor.close();
            return true;
        }

        mmsCursor.moveToFirst();
        String msgRawId = mmsCursor.getString(mmsCursor.getColumnIndex("_id"));
        mmsCursor.close();


        String sender = getSenderAddress(msgRawId);
        String msg = getMessageText(msgRawId);

        Logger.info("MMSReceiver.java | parseMMS", "|" + sender + "|" + msg);

        if (msg != null) {

            // Empty text is retried unless trial equals 4 (the last of the 5 tries), in which case
            // a placeholder text is sent instead.
            if (msg.equals("")) {
                if (trial != 4) {
                    return true;
                } else {
                    msg = "(Sorry, cannot get your MMS message)";
                }
            }

            Intent replyIntent = new Intent(context, RemoteService.class);
            replyIntent.setAction("co.mirivik.app.talkey.message.RECV");

            TalkeyMessage talkeyMessage = new TalkeyMessage();
            talkeyMessage.from = sender;
            talkeyMessage.text = msg;
            talkeyMessage.showText = msg;
            talkeyMessage.msgerType = 2;
            talkeyMessage.action = -1;

            talkeyMessage.vibe = true;
            talkeyMessage.sound = true;

            try {
                // Merges the text into the shared NotificationListener.actions entry for this
                // sender's reply code. With no entry, a new ReplyAction is appended and its index
                // becomes action. Otherwise the stored text and the new text are joined with a
                // newline, so "hi" then "ok" gives two lines, the entry is replaced, and showText
                // becomes getLastLines of that joined text with 7.
                if (NotificationListener.actions != null) {
                    talkeyMessage.notiCode = settings.matchReplyCode(talkeyMessage.from, talkeyMessage.msgerType).getCode();
                    ReplyAction action = new ReplyAction(talkeyMessage.notiCode, null);
                    int actionIndex = parser.indexOfAction(NotificationListener.actions, talkeyMessage.notiCode);
                    if (actionIndex == -1) { //new action array
                        action.setText(talkeyMessage.text);
                        NotificationListener.actions.add(action);
                        talkeyMessage.action = NotificationListener.actions.size() - 1;
                        Logger.debug(TAG, "new action array is created");
                    } else {
                        if (NotificationListener.actions.get(actionIndex).getText().equals("")) {
                            action.setText(talkeyMessage.showText);
                        } else {
                            action.setText(NotificationListener.actions.get(actionIndex).getText() + '\n' + talkeyMessage.showText);
                        }
                        NotificationListener.actions.set(actionIndex, action);
                        talkeyMessage.action = actionIndex;

                        //for noti display
                        talkeyMessage.showText = settings.getLastLines(action.getText(), 7);
                    }
                }
            } catch (Exception e) {
                //Do nothing
            }


            // Reached even when the merge above threw, since that exception is swallowed; the
            // pending intent targets the RECV action of RemoteService.
            PendingIntent replyPI = PendingIntent.getService(
                    context, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            settings.sendAutoReply(talkeyMessage, replyPI);

            Logger.debug(TAG, "sms from " + talkeyMessage.from);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Returns the address of the first row by _id among this message's addr rows of type 137, or
     * null when there is none.
     */
    private String getSenderAddress(String id) {
        String address = null;
        Uri uri = Uri.parse(MessageFormat.format("content://mms/{0}/addr", id));

        String[] columns = {"address"};
        String selection = "msg_id = ? and type = 137"; // 137 from
        String[] selectionArgs = {id};
        String sortOrder = "_id asc limit 1";

        Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, sortOrder);

        if (cursor.getCount() == 0) {
            cursor.close();
            return address;
        }

        cursor.moveToFirst();
        address = cursor.getString(cursor.getColumnIndex("address"));
        cursor.close();

        return address;
    }

    private String getMessageText(String id) {
        String msg = null;

        Cursor mmsCursor = context.getContentResolver().query(
                Uri.parse("content://mms"), null, null, null, null);

        if (mmsCursor.getCount() > 0) {
            mmsCursor.moveToFirst();
            long millis = mmsCursor.getLong(2);
            millis *= 1000;
            Date date = new java.util.Date(millis);
            Logger.debug(TAG, "time: " + date.toString());

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Calendar now = Calendar.getInstance();

            // The message counts as recent when the current minute is at most 10 past the stored
            // minute. For example, stored 14:05 and now 14:12 passes, and so do stored 14:55 and
            // now 15:01.
            if (now.getTimeInMillis() / 60000 <= cal.getTimeInMillis() / 60000 + 10) {
            } else {
                mmsCursor.close();
                return msg;
            }
        }
        mmsCursor.close();

        // Queries every MMS part and keeps only those whose mid equals id. A text/plain part takes
        // its text from the TEXT column when _data is empty and from the part stream otherwise,
        // and each later text part replaces msg. An image part prefixes "(Image)" and a newline to
        // what msg holds so far, so text then image gives "(Image)" above the text, while image
        // then text leaves only the text.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[]{
                        "mid",
                        Telephony.Mms.Part._ID,
                        Telephony.Mms.Part.CONTENT_TYPE,
                        Telephony.Mms.Part._DATA,
                        Telephony.Mms.Part.TEXT
                }, null, null, null);

        Logger.info("MMSReceiver.java | parseMessage", "|mms 메시지 갯수 : " + cursor.getCount() + "|");

        if (cursor.getCount() == 0) {
            cursor.close();
            return msg;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            if (id.equals(cursor.getString(cursor.getColumnIndex("mid")))) {
                String pid = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part._ID));

                String type = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));

                if ("text/plain".equals(type)) {
                    String data = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part._DATA));
                    if (TextUtils.isEmpty(data)) {
                        msg = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part.TEXT));
                    } else {
                        msg = readPartText(pid);
                    }
                }
                if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
                        "image/gif".equals(type) || "image/jpg".equals(type) ||
                        "image/png".equals(type)) {

                    Logger.debug(TAG, "MMS with image");

                    if (msg != null) {
                        msg = "(Image)" + '\n' + msg;
                    } else {
                        msg = "(Image)";
                    }
                }
            }

            cursor.moveToNext();
        }

        cursor.close();

        return msg;
    }

    /**
     * Decodes the part as UTF-8 and reads all of its lines, joined with newlines. Returns "" if the
     * stream is missing or reading fails.
     */
    private String readPartText(String pid) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            Uri partURI = Uri.parse("content://mms/part/" + pid);
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                    // The newline goes in only when another line follows, so three lines get two
                    // separators and no trailing newline.
                    if (line != null) {
                        sb.append('\n');
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return sb.toString();
    }


    /**
     * Creates settings on first use but builds a new parser on every call, then returns the stored
     * token; onReceive relies on it to set both fields.
     */
    private String getSessionToken(Context context) {
        if (settings == null) {
            settings = new AppSettings(context);
            Logger.debug(TAG, "init TalkeyApi");
        }
        parser = new NotificationParser(settings);
        return settings.getToken();
    }
}
