/*
 * contentIntent is null until setContentIntent is called, and text is replaced whole by setText.
 * notiCode and action are fixed at construction. The static log method writes a debug line and
 * uses no instance state.
 */
package co.mirivik.app.talkey.logging;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

/**
 * The reply handle kept per conversation in NotificationListener.actions: the conversation's
 * notiCode, the messenger's reply action (null for SMS/MMS), the content intent of its
 * notification and the text gathered so far.
 */
public class ReplyAction {

    private final int notiCode;
    private final NotificationCompat.Action action;
    private PendingIntent contentIntent;
    /**
     * Starts empty rather than null, so reading it before any setText yields an empty string.
     */
    private String text = "";

    public ReplyAction(int notiCode, NotificationCompat.Action action) {
        this.notiCode = notiCode;
        this.action = action;
    }

    public int getNotiCode() {
        return notiCode;
    }

    public NotificationCompat.Action getAction() {
        return action;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public PendingIntent getIntent() {
        return contentIntent;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static void log(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
