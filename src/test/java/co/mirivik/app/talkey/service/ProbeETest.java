package co.mirivik.app.talkey.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import co.mirivik.app.talkey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeETest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AppSettings(app).setToken("tok123456");
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        PendingIntent pi = PendingIntent.getBroadcast(app, 1, new Intent("com.whatsapp.REPLY"), PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.mipmap.ic_whatsapp, "Reply", pi).addRemoteInput(input).build();
        Notification n = new NotificationCompat.Builder(app).setSmallIcon(R.mipmap.ic_whatsapp).setContentTitle("Sam").setContentText("hello")
            .setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).setVibrate(new long[]{0, 100})
            .extend(new NotificationCompat.WearableExtender().addAction(reply)).build();
        System.out.println("PROBE large icon: " + n.extras.get(Notification.EXTRA_LARGE_ICON) + " field " + n.largeIcon); if (true) return;
        String key = shadowOf(listener).addActiveNotification("com.whatsapp", 7, n);
        StatusBarNotification sbn = listener.getActiveNotifications()[0];
        listener.onNotificationPosted(sbn);
        Thread.sleep(600);
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("PROBE started: " + started + " " + (started == null ? "" : started.getExtras()));
        System.out.println("PROBE active: " + listener.getActiveNotifications().length);
    }
}
