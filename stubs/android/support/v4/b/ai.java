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

    /** NotificationCompat.Builder */
    public static class d extends NotificationCompat.Builder {

        public d(Context context) {
            super(context);
        }

        public d a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public d b(int defaults) {
            setDefaults(defaults);
            return this;
        }

        public d c(int priority) {
            setPriority(priority);
            return this;
        }

        public d d(int color) {
            setColor(color);
            return this;
        }

        public d a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        public d b(boolean showWhen) {
            setShowWhen(showWhen);
            return this;
        }

        public d c(boolean localOnly) {
            setLocalOnly(localOnly);
            return this;
        }

        public d a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public d b(CharSequence text) {
            setContentText(text);
            return this;
        }

        public d a(PendingIntent contentIntent) {
            setContentIntent(contentIntent);
            return this;
        }

        public d b(PendingIntent deleteIntent) {
            setDeleteIntent(deleteIntent);
            return this;
        }

        public d a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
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
