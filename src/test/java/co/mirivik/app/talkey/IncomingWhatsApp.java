/*
 * Drives one incoming chat message end to end for Robolectric tests. prepare must run first: it
 * signs in and puts one ReplyAction, built from a reply action with a remote input and a content
 * intent, into NotificationListener.actions under CODE. receive then sends a TalkeyMessage with
 * the same notification code through AppSettings.sendAutoReply, runs the services the app starts,
 * and polls until a new pop-up window is up and the notification with id CODE is posted. popup and
 * phoneNotified let tests inspect the outcome.
 */
package co.mirivik.app.talkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;

import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Test helper: a WhatsApp message handed to the reply request as the capture
 * hands it on, answered by the server stand-in, ending in the pop-up and the status-bar notification.
 */
public final class IncomingWhatsApp {
    /**
     * Shared key: the stored reply action, the message's notiCode and the notification id checked
     * by phoneNotified all use it.
     */
    public static final int CODE = 42;

    private IncomingWhatsApp() {
    }

    /**
     * Signs in with the app's test account, and stores what the capture keeps of the WhatsApp
     * notification: its reply action and its content intent.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings prefs = new AppSettings(app);
        prefs.setEmail(app.getString(R.string.test_id));
        prefs.setToken(app.getString(R.string.test_token));
        // Mutable, because the reply action carries a remote input whose answer is filled in when
        // the intent is sent.
        PendingIntent messengerReply = PendingIntent.getBroadcast(app, 1, new Intent("com.whatsapp.REPLY"), PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", messengerReply)
                .addRemoteInput(new RemoteInput.Builder("answer").setLabel("Reply").build()).build();
        ReplyAction stored = new ReplyAction(CODE, action);
        stored.setContentIntent(PendingIntent.getActivity(app, 2, new Intent("com.whatsapp.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE));
        // Replaces the whole list, so actions left by an earlier test are dropped.
        NotificationListener.actions = new ArrayList<>(Arrays.asList(stored));
    }

    /**
     * Sends the message and waits until the server answered and the pop-up is up; returns the
     * service starts made meanwhile (other than TalkeyService, which is run).
     */
    public static List<Intent> receive() {
        Application app = RuntimeEnvironment.getApplication();
        // the pop-up of an earlier message is gone by now
        try {
            // Clears the static instance field by reflection so the next message builds a new
            // pop-up manager; if the field is missing, the test fails at once.
            Field instance = NotificationPopupManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Remembers the current top window so the wait below can tell a new pop-up from an old
        // one; null is used when no window is open.
        View before = windows().isEmpty() ? null : popup();
        TalkeyMessage msg = new TalkeyMessage();
        msg.from = "Kim";
        msg.name = "Kim";
        msg.text = "Are you coming to dinner tonight?";
        msg.showText = msg.text;
        msg.msgerType = 3;
        msg.notiCode = CODE;
        msg.action = 0;
        msg.vibe = true;
        new AppSettings(app).sendAutoReply(msg, PendingIntent.getBroadcast(app, 3, new Intent("callback"), PendingIntent.FLAG_IMMUTABLE));
        // The TalkeyService starts queued by sendAutoReply run first, and their intents are kept
        // with the rest.
        List<Intent> started = new ArrayList<>(TestServer.runServices(TalkeyService.class));
        TestServer.waitFor(() -> {
            // Each poll runs any new service starts and keeps their intents, until a window
            // exists, the top one differs from before, and the notification is posted.
            started.addAll(TestServer.runServices());
            return !windows().isEmpty() && popup() != before && phoneNotified();
        });
        // One last run picks up starts queued while the final poll passed.
        started.addAll(TestServer.runServices());
        return started;
    }

    public static boolean phoneNotified() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(CODE) != null;
    }

    /** The last pop-up shown. */
    public static View popup() {
        List<View> views = windows();
        // Throws if no window is open; receive checks for an empty list before calling it.
        return views.get(views.size() - 1);
    }

    private static List<View> windows() {
        // Reads the views the window manager holds through its Robolectric shadow.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }
}
