/*
 * Wraps a built Notification with the extra state a popup needs: the message it shows, a code, a
 * priority, an actions array, and the muted, hide-on-tap and handled flags. Because the
 * constructor is private, instances come only from the nested Builder. The Builder creates its
 * popup up front and records the priority on it; buildPopup then stores the built Notification and
 * links the builder. Callers then read the notification and code, and set the message, actions and
 * handled flag as they process the popup.
 */
package co.mirivik.app.talkey.notipopup;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.NotificationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotiPopup implements Serializable {

    /**
     * Filled by Builder.buildPopup with the result of build().
     */
    private Notification notification;
    private int priority;
    private long initialDelay = 10;
    private boolean ready = false;
    private Context context;
    private Application application;
    private long displayDuration = 700;
    private boolean hideOnTap = false;
    private boolean muted = false;
    private TalkeyMessage message;
    /**
     * handled starts false and is reset whenever a builder is attached through setPopupBuilder.
     */
    private boolean handled;
    public NotificationCompat.Action action;
    /**
     * Null until setActions is called; getActions returns the same array reference it was given.
     */
    private NotificationData[] actions = null;
    private Builder popupBuilder;
    /**
     * NotiPopupHelper.cancelNotification passes this value to NotificationManager.cancel and to
     * the RemoteService and GearService cancel requests.
     */
    private int code;

    /**
     * Separate from popupBuilder: it is set only through setBuilder and stays null until then.
     */
    private NotificationCompat.Builder builder;


    /**
     * Private, so only code inside NotiPopup, in practice the Builder, can create a popup.
     */
    private NotiPopup(Context context) {
        this.context = context;
        handled = false;
    }

    protected void setPriority(int priority) {
        this.priority = priority;
    }


    public long getDisplayDuration() {
        return displayDuration;
    }

    public void setHideOnTap(boolean hideOnTap) {
        this.hideOnTap = hideOnTap;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setActions(NotificationData[] actions) {
        this.actions = actions;
    }

    public NotificationData[] getActions() {
        return this.actions;
    }

    /**
     * This stores the message, not a builder. The NotificationCompat.Builder is set through
     * setBuilder.
     */
    public void setMessage(TalkeyMessage message) {
        this.message = message;
    }

    public TalkeyMessage getMessage() {
        return this.message;
    }

    public Notification getNotification() {
        return this.notification;
    }

    protected void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    private void setPopupBuilder(Builder popupBuilder) {
        this.popupBuilder = popupBuilder;
        handled = false;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    // Overrides return this builder so chained calls keep the popup type
    public static class Builder extends NotificationCompat.Builder {

        private List<NotificationCompat.Action> actionList = new ArrayList<>();
        /**
         * Created along with the Builder. Every call to buildPopup returns this same instance.
         */
        private NotiPopup popup;

        /**
         * The popup exists before any setter runs, so setPriority can store its value immediately.
         */
        public Builder (Context context) {
            super(context);
            popup = new NotiPopup(context);
        }

        // Kept on the popup only, not passed to the notification
        @Override
        public Builder setPriority(int priority) {
            popup.setPriority(priority);
            return this;
        }

        /**
         * Wraps the icon, title and intent in an Action for actionList and also forwards them to
         * the superclass, so the action still appears on the built notification.
         */
        @Override
        public Builder addAction(int icon, CharSequence title, PendingIntent
                intent) {
            NotificationCompat.Action action = new NotificationCompat.Action(icon, title, intent);
            actionList.add(action);
            super.addAction(icon, title, intent);
            return this;
        }

        /**
         * Calling this again rebuilds the notification onto the same popup object and resets
         * handled to false again.
         */
        public NotiPopup buildPopup() {
            // The result of build() becomes the stored notification. Linking this builder then resets
            // handled to false.
            popup.setNotification(build());
            popup.setPopupBuilder(this);
            return popup;
        }

        @Override
        public Builder setShowWhen(boolean value) {
            super.setShowWhen(value);
            return this;
        }

        @Override
        public Builder setColor(int value) {
            super.setColor(value);
            return this;
        }

        @Override
        public Builder setDefaults(int value) {
            super.setDefaults(value);
            return this;
        }

        @Override
        public Builder setVibrate(long[] value) {
            super.setVibrate(value);
            return this;
        }

        @Override
        public Builder setLargeIcon(Bitmap bitmap) {
            super.setLargeIcon(bitmap);
            return this;
        }

        @Override
        public Builder setWhen(long value) {
            super.setWhen(value);
            return this;
        }

        @Override
        public Builder setAutoCancel(boolean value) {
            super.setAutoCancel(value);
            return this;
        }

        @Override
        public Builder setContentIntent(PendingIntent intent) {
            super.setContentIntent(intent);
            return this;
        }

        @Override
        public Builder setDeleteIntent(PendingIntent intent) {
            super.setDeleteIntent(intent);
            return this;
        }

        @Override
        public Builder setTicker(CharSequence text) {
            super.setTicker(text);
            return this;
        }

        @Override
        public Builder setSound(Uri uri) {
            super.setSound(uri);
            return this;
        }

        @Override
        public Builder setLocalOnly(boolean value) {
            super.setLocalOnly(value);
            return this;
        }

        @Override
        public Builder setVisibility(int value) {
            super.setVisibility(value);
            return this;
        }

        @Override
        public Builder setStyle(NotificationCompat.Style value) {
            super.setStyle(value);
            return this;
        }
    }
}
