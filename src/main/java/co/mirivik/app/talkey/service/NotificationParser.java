/*
 * Converts a posted Notification into a TalkeyMessage by reading its extras. The title becomes
 * sender and name, and the text lines or big text become showText. A single message text is picked
 * for text, the large icon becomes PNG bytes, and the vibrate and sound fields set two flags. It
 * also maps a messenger type number to its enable setting and finds an entry in the reply actions
 * list by notiCode.
 */
package co.mirivik.app.talkey.service;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.TalkeyMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NotificationParser {

    private final String tag = NotificationParser.class.getSimpleName();

    private AppSettings settings;

    public NotificationParser(AppSettings settings){
        this.settings = settings;
    }


    /**
     * Only types 2, 3, 4, 5, 7, 8 and 9 have a setting; any other number returns false.
     */
    public boolean isTypeEnabled(int type){
        boolean isTypeEnabled = false;

        switch (type) {
            case 2:
                isTypeEnabled = settings.isSmsEnabled();
                break;

            case 3:
                isTypeEnabled = settings.isWhatsappEnabled();
                break;

            case 4:
                isTypeEnabled = settings.isFbEnabled();
                break;

            case 5:
                isTypeEnabled = settings.isKakaoEnabled();
                break;

            case 7:
                isTypeEnabled = settings.isHangoutEnabled();
                break;

            case 8:
                isTypeEnabled = settings.isTelegramEnabled();
                break;

            case 9:
                isTypeEnabled = settings.isLineEnabled();
                break;

        }

        return isTypeEnabled;
    }



    public TalkeyMessage parse(Notification noti, int type){

        Bundle bundle = noti.extras;
        TalkeyMessage msg = new TalkeyMessage();

        msg.from = extractTitle(bundle);        // sender = title
        msg.name = msg.from;
        // showText is extracted before text because extractText falls back to it.
        msg.showText = extractExtendedText(bundle);
        msg.msgerType = type;
        msg.text = extractText(bundle, msg.showText, type);
        msg.photoBytes = extractLargeIcon(bundle);

        // Only the vibrate and sound fields are checked; each non-null one turns its flag on.
        if(noti.vibrate != null){
            msg.vibe = true;
            Logger.info(tag, "noti vibe: " + noti.vibrate.toString());
        }

        if(noti.sound != null){
            msg.sound = true;
            Logger.info(tag, "noti sound: " + noti.sound.toString());
        }

        return msg;
    }



    private String extractTitle(Bundle bundle){
        // Many messengers post a styled title, which getString would read as null.
        CharSequence title = bundle.getCharSequence(Notification.EXTRA_TITLE);
        return (title == null) ? null : title.toString();
    }

    /**
     * Type 7 takes the extended text, and every other type takes EXTRA_TEXT. If that gives null,
     * the last line of the extended text is used. For lines a, b and c, the substring starts at
     * the last newline and gives c after trim. With no newline, lastIndexOf returns -1,
     * substring(-1) throws, and the catch returns the whole extended text.
     */
    private String extractText(Bundle bundle, String extendedText, int type) {
        String msg = null;

        try {
            switch(type){
                case 7:
                    msg = extendedText;
                    break;

                default:
                    CharSequence text = bundle.getCharSequence(Notification.EXTRA_TEXT);
                    msg = (text == null) ? null : text.toString();
            }

            if(msg == null){
                if(extendedText != null) {
                    // extract latest msg from textlines
                    msg = extendedText.substring(extendedText.lastIndexOf("\n")).trim();
                }
            }
        }catch (Exception e){
            msg = extendedText;
            Logger.info(tag, "fail to get Text on notification");
        }

        return msg;
    }




    /**
     * Non-empty text lines are joined with newlines and trimmed. Without text lines it chooses
     * between big text and plain text. Big text wins when it is non-empty and at least as long,
     * for example 12 characters against 10; otherwise plain text is used, which may be null.
     */
    private String extractExtendedText(Bundle extras) {
        CharSequence[] charSequences = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        String additionalText = null;

        if (charSequences != null && charSequences.length > 0) {
            StringBuilder textBuilder = new StringBuilder();
            for (CharSequence charSequence : charSequences) {
                if (!TextUtils.isEmpty(charSequence)) {
                    textBuilder.append(charSequence.toString()).append('\n');
                }
            }

            additionalText = textBuilder.toString().trim();
        } else {
            CharSequence bigTextCS = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence textCS = extras.getCharSequence(Notification.EXTRA_TEXT);
            String bigText = null;
            if (textCS != null) {
                bigText = textCS.toString();
                Logger.info(tag, "extended text: " + bigText);
            }
            if (!TextUtils.isEmpty(bigTextCS) && (bigText == null || bigTextCS.length() >= bigText.length())) {
                additionalText = bigTextCS.toString();
            }else {
                additionalText = bigText;
                if(bigText == null){
                    Logger.info(tag, "extended text: wrong");
                }
            }
        }
        return additionalText;
    }


    /**
     * Returns null when there is no large icon, or when an Icon does not load as a BitmapDrawable.
     * The quality of 100 has no effect for PNG, which is lossless.
     */
    private byte[] extractLargeIcon(Bundle bundle){
        // From API 23 the large icon is kept as an Icon rather than a Bitmap.
        Parcelable icon = bundle.getParcelable(Notification.EXTRA_LARGE_ICON);
        Bitmap bmp = null;
        if (icon instanceof Bitmap) {
            bmp = (Bitmap) icon;
        } else if (icon instanceof Icon) {
            // Loading an Icon needs a context, which is taken from settings.
            Drawable drawable = ((Icon) icon).loadDrawable(settings.getContext());
            if (drawable instanceof BitmapDrawable)
                bmp = ((BitmapDrawable) drawable).getBitmap();
        }
        byte[] pngBytes = null;
        if(bmp != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            pngBytes = stream.toByteArray();
        }

        return pngBytes;

    }


    /**
     * Linear search for the first entry with the given notiCode. Returns -1 when none matches or
     * the list is null.
     */
    public int indexOfAction(ArrayList<ReplyAction> array, int noticode){
        int index = -1;

        if(array != null) {

            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).getNotiCode() == noticode) {
                    index = i;
                    break;
                }
            }

        }

        return index;
    }


}
