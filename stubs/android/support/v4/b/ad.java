package android.support.v4.b;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

/**
 * Short name of the support library's NotificationCompat as the watch side uses it, forwarding
 * to the served class.
 */
public class ad extends NotificationCompat {

    /** NotificationCompat.Builder, with the setters of ai.Base */
    public static class d extends ai.Base<d> {

        public d(Context context) {
            super(context);
        }

        public d a(s extender) {
            extend(extender.extender);
            return this;
        }

        public d a(NotificationCompat.Style style) {
            setStyle(style);
            return this;
        }

        public d a(String category) {
            setCategory(category);
            return this;
        }

        public d b(String group) {
            setGroup(group);
            return this;
        }

        public Notification b() {
            return build();
        }
    }

    /** NotificationCompat.BigTextStyle */
    public static class c extends NotificationCompat.BigTextStyle {

        public c a(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            bigText(text);
            return this;
        }
    }

    /** NotificationCompat.WearableExtender (a final class, so this one forwards to it) */
    public static class s {

        final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();

        public s a(Bitmap background) {
            extender.setBackground(background);
            return this;
        }

        public s a(int sizePreset) {
            extender.setCustomSizePreset(sizePreset);
            return this;
        }

        public s a(Notification page) {
            extender.addPage(page);
            return this;
        }
    }
}
