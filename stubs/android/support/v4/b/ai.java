package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

/**
 * Short name of the support library's NotificationCompat (phone side), forwarding to the served
 * class. The Action, RemoteInput and WearableExtender types are used under their real names.
 */
public class ai extends NotificationCompat {

    public static boolean b(Notification notification) {
        return NotificationCompat.isGroupSummary(notification);
    }

    /** The NotificationCompat.Builder setters that d and ad.d share; each returns its builder. */
    abstract static class Base<T extends Base<T>> extends NotificationCompat.Builder {

        Base(Context context) {
            super(context);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T a(int icon) {
            setSmallIcon(icon);
            return self();
        }

        public T b(int defaults) {
            setDefaults(defaults);
            return self();
        }

        public T c(int priority) {
            setPriority(priority);
            return self();
        }

        public T d(int color) {
            setColor(color);
            return self();
        }

        public T a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return self();
        }

        public T a(CharSequence title) {
            setContentTitle(title);
            return self();
        }

        public T b(CharSequence text) {
            setContentText(text);
            return self();
        }

        public T b(PendingIntent deleteIntent) {
            setDeleteIntent(deleteIntent);
            return self();
        }

        public T a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
            return self();
        }
    }

    /** NotificationCompat.Builder, with the setters of Base */
    public static class d extends Base<d> {

        public d(Context context) {
            super(context);
        }

        public d b(boolean showWhen) {
            setShowWhen(showWhen);
            return this;
        }

        public d c(boolean localOnly) {
            setLocalOnly(localOnly);
            return this;
        }

        public d a(PendingIntent contentIntent) {
            setContentIntent(contentIntent);
            return this;
        }

        public d a(Bitmap largeIcon) {
            setLargeIcon(largeIcon);
            return this;
        }

        public d a(long[] pattern) {
            setVibrate(pattern);
            return this;
        }

        public d a(Uri sound) {
            setSound(sound);
            return this;
        }
    }

    /** NotificationCompat.BigTextStyle */
    public static class c extends NotificationCompat.BigTextStyle {

        public c(NotificationCompat.Builder builder) {
            super(builder);
        }

        public c a(CharSequence text) {
            bigText(text);
            return this;
        }

        public Notification a() {
            return build();
        }
    }
}
