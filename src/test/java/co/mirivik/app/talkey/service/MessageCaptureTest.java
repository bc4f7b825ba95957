/*
 * Drives the capture path from end to end under Robolectric. chat builds a notification shaped
 * like a messenger's. post registers it as active on the listener's shadow and calls
 * onNotificationPosted by hand. sentOn then pulls the resulting TalkeyService start from the
 * application's queue of started services. ReplySender answers through the stored reply action, by
 * SMS or through the pop-up activity, and the tests read the broadcasts, toasts, clipboard and
 * AppSettings counters it leaves behind. NotificationListener.actions is static, so conversation
 * indices carry across posts within a test.
 */
package co.mirivik.app.talkey.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.android.internal.telephony.ISms;

import co.mirivik.app.talkey.PopupActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.TalkeyMessage;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messenger notifications posted as the messenger posts them (a wearable reply action with a
 * RemoteInput) reach NotificationListener; the reply goes back through ReplySender.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCaptureTest {

    /**
     * The broadcast action the reply PendingIntent carries; the reply tests pick the fired reply
     * out of all broadcast intents by it.
     */
    private static final String REPLY_ACTION = "messenger.REPLY";
    /**
     * The service action that marks the intent handed on to TalkeyService; sentOn skips every
     * started service with another action.
     */
    private static final String REPLY_REQUEST = "https://api.replies.example/talkey/reply";

    private Application app;
    private AppSettings settings;
    private NotificationListener listener;
    /**
     * Grows by one per post, so each notification id is unique and the loop in post matches only
     * the notification just added.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        // The token is set before the listener starts; filteredMessagesAreNotSentOn shows that an
        // empty token makes the listener read nothing at all.
        settings.setToken("token-123456");
        listener = Robolectric.setupService(NotificationListener.class);
    }

    /** A chat notification as a messenger builds it; a summary carries no reply action. */
    private Notification chat(CharSequence from, String text, boolean summary) {
        // The large icon is what ends up as photoBytes on the captured message, which the first
        // test requires to be non-null.
        NotificationCompat.Builder b = new NotificationCompat.Builder(app)
                .setSmallIcon(R.mipmap.ic_whatsapp)
                .setContentTitle(from)
                .setContentText(text)
                .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .setVibrate(new long[]{0, 100})
                .setGroup("chats")
                .setGroupSummary(summary);
        // Only non-summary notifications get a reply action, wrapped in a WearableExtender with a
        // RemoteInput keyed reply_text; that key is what the tests read back from the fired
        // intent.
        if (!summary) {
            PendingIntent replyPi = PendingIntent.getBroadcast(app, 9, new Intent(REPLY_ACTION), 0);
            RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
            b.extend(new NotificationCompat.WearableExtender().addAction(
                    new NotificationCompat.Action.Builder(R.mipmap.ic_whatsapp, "Reply", replyPi)
                            .addRemoteInput(input).build()));
        }
        return b.build();
    }

    /** The OS shows the notification and hands it to the listener; waits for the delayed reply task. */
    private String post(String pkg, Notification n) throws Exception {
        int id = nextId++;
        // The returned key is the one the OS would assign; shown compares against it to tell
        // whether the listener cancelled this notification.
        String key = shadowOf(listener).addActiveNotification(pkg, id, n);
        // The shadow only records the notification, so the listener is called here for the entry
        // with the matching id, as the system would.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getId() == id) listener.onNotificationPosted(sbn);
        }
        // The listener queues its work on a private scheduler field, reached by reflection.
        // Scheduling an empty task 300 ms out and blocking on its get() holds the test on that
        // same executor until that delay has passed, the window in which the delayed reply task is
        // expected to run.
        Field f = NotificationListener.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        ((ScheduledExecutorService) f.get(listener)).schedule(new Runnable() {
            public void run() {
            }
        }, 300, TimeUnit.MILLISECONDS).get();
        return key;
    }

    private boolean shown(String key) {
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) return true;
        }
        return false;
    }

    /** The message sent on to TalkeyService for smart replies, or null when none was. */
    private TalkeyMessage sentOn() {
        // Each call consumes started-service intents until it meets one with the reply action. A
        // later call therefore sees only services started after the previous match, and null means
        // nothing was sent on since then.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (REPLY_REQUEST.equals(i.getAction())) {
                // The reply action alone is not enough: the intent must also target TalkeyService.
                assertEquals(TalkeyService.class.getName(), i.getComponent().getClassName());
                TalkeyMessage m = new TalkeyMessage();
                m.readFromIntent(i);
                return m;
            }
        }
        return null;
    }

    private MessageRequest request(TalkeyMessage m, String text) {
        // Carries the captured sender, original text and notiCode with the chosen reply text;
        // copying action makes ReplySender look up the same stored conversation in
        // NotificationListener.actions.
        MessageRequest req = new MessageRequest(m.from, text, 0, m.text, m.notiCode);
        req.action = m.action;
        return req;
    }

    @Test
    public void messengerMessageIsReadSentOnAndCancelled() throws Exception {
        String key = post("com.whatsapp", chat("Sam", "Are you free tonight?", false));

        TalkeyMessage m = sentOn();
        assertEquals("Sam", m.from);
        assertEquals("Are you free tonight?", m.text);
        // Type 3 is what the listener assigns to this messenger's package.
        assertEquals(3, m.msgerType);
        assertNotNull(m.photoBytes);
        assertEquals("Reply", m.guideText);
        // m.action indexes NotificationListener.actions; the entry there must hold the same Reply
        // action and notiCode that were sent on.
        assertEquals("Reply", NotificationListener.actions.get(m.action).getAction().getTitle().toString());
        assertEquals(m.notiCode, NotificationListener.actions.get(m.action).getNotiCode());
        // After reading the message, the listener cancels the messenger's own notification, so its
        // key is no longer among the active ones.
        assertFalse(shown(key));
    }

    @Test
    public void chosenReplyFillsRemoteInputAndFiresAction() throws Exception {
        post("com.whatsapp", chat("Sam", "Are you free tonight?", false));
        TalkeyMessage m = sentOn();

        new ReplySender(app).replyFromNotification(request(m, "Sure, at eight"), m.msgerType, m.action, -1, 1, null);

        Intent fired = null;
        // The last matching broadcast is kept, so if more than one reply broadcast went out, the
        // newest is checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (REPLY_ACTION.equals(i.getAction())) fired = i;
        }
        assertEquals("Sure, at eight", RemoteInput.getResultsFromIntent(fired).getCharSequence("reply_text").toString());
        // A successful send increments the stored reply count and records the text in the saved
        // reply history.
        assertEquals(1, settings.getReplyCount());
        assertTrue(settings.getReply().contains("Sure, at eight"));
        // The reply clears the conversation's text, so the same words from Sam count as new again.
        assertEquals("", NotificationListener.actions.get(m.action).getText());
        post("com.whatsapp", chat("Sam", "Are you free tonight?", false));
        assertNotNull(sentOn());
    }

    @Test
    public void cancelledReplyActionShowsErrorAndKeepsText() throws Exception {
        post("com.whatsapp", chat("Sam", "Are you free tonight?", false));
        TalkeyMessage m = sentOn();
        // Sam's notification was dismissed in the messenger, which cancels its reply action.
        m.actionIntent.cancel();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // The cancelled PendingIntent makes the send fail. The sent_error toast goes through the
        // main looper, hence the idle before it is read, and the reply text lands on the clipboard
        // so it is not lost.
        new ReplySender(app).replyFromNotification(request(m, "Sure, at eight"), m.msgerType, m.action, -1, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sent_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Sure, at eight", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The replyFromPendingIntent path, given the message's own cancelled intent and
        // WearMessage, fails the same way; the reply count stays 0 across both failures.
        new ReplySender(app).replyFromPendingIntent(request(m, "See you"), m.msgerType, m.action, -1, 0, m.actionIntent, m.remoteInput);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sent_error), ShadowToast.getTextOfLatestToast());
        assertEquals("See you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, settings.getReplyCount());
    }

    @Test
    public void styledTitleAndNonAsciiNameKeepTheSender() throws Exception {
        SpannableString bold = new SpannableString("Sam");
        // The bold span covers all three characters; the captured sender must still equal the
        // plain, unstyled name.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        post("com.whatsapp", chat(bold, "Are you free tonight?", false));
        assertEquals("Sam", sentOn().from);

        // A name with no ASCII letters keeps one reply code, so its record is not added again.
        post("com.whatsapp", chat("\uAE40\uBBFC\uC218", "Hi", false));
        // The reply code of the first message from this name; the second message from the same
        // name must get the same code.
        int code = sentOn().notiCode;
        post("com.whatsapp", chat("\uAE40\uBBFC\uC218", "Still there?", false));
        assertEquals(code, sentOn().notiCode);
    }

    @Test
    public void smsAppNotificationIsTypeTwoAndReplyGoesBySms() throws Exception {
        // With this package as the default SMS app, its notifications are typed 2 and replies go
        // out through SmsManager to the sender address instead of firing an action.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // The phone's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        post("com.android.messaging", chat("+15551234567", "Running late", false));
        TalkeyMessage m = sentOn();
        assertEquals(2, m.msgerType);

        new ReplySender(app).replyFromNotification(request(m, "No problem"), m.msgerType, m.action, -1, 1, null);

        // ShadowSmsManager records the parameters of the last text sent, including destination and
        // body.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15551234567", sms.getDestinationAddress());
        assertEquals("No problem", sms.getText());
    }

    @Test
    public void noDefaultSmsAppLeavesSmsToThisApp() {
        // A tablet has no default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        // A null default package makes isDefaultSmsHandled report false.
        assertFalse(settings.isDefaultSmsHandled(app));
    }

    @Test
    public void sampleReplyOpensPopupWithText() {
        MessageRequest req = new MessageRequest("Talkey", "Hello there", 0, "Hi", 0);
        // With type 0, action index -1 and last argument 2, nothing is sent; PopupActivity is
        // started with the SEND action and the reply in the text extra.
        new ReplySender(app).replyFromNotification(req, 0, -1, -1, 2, null);

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("co.mirivik.app.talkey.message.SEND", popup.getAction());
        assertEquals("Hello there", popup.getStringExtra("text"));
    }

    @Test
    public void failedSendShowsErrorAndKeepsTextOnClipboard() {
        // No conversation is stored under index 4, so the messenger's reply action can't be found.
        MessageRequest req = new MessageRequest("Sam", "See you soon", 0, "Where?", 12);
        new ReplySender(app).replyFromNotification(req, 3, 4, -1, 1, null);
        // The error toast is posted to the main looper, so it is drained before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.sent_error), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you soon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void filteredMessagesAreNotSentOn() throws Exception {
        // The same text again: not sent on, the messenger's notification is still cancelled.
        post("com.whatsapp", chat("Sam", "Hi", false));
        assertNotNull(sentOn());
        // The same sender and text a second time is filtered as a repeat, yet its notification is
        // still cancelled.
        String again = post("com.whatsapp", chat("Sam", "Hi", false));
        assertNull(sentOn());
        assertFalse(shown(again));

        // A group summary has no reply action.
        post("com.whatsapp", chat("2 new messages", "Sam: Hi", true));
        // The summary notification has no reply action, so nothing is sent on.
        assertNull(sentOn());

        // Type 4 is FB Messenger: its own switch counts, the Kakao switch does not.
        settings.setKakaoEnabled(false);
        post("com.facebook.orca", chat("Ana", "Lunch?", false));
        // With the Kakao switch off, this package still comes through as type 4.
        assertEquals(4, sentOn().msgerType);
        settings.setFbEnabled(false);
        post("com.facebook.orca", chat("Ana", "Dinner?", false));
        // Turning the FB switch off is what stops type 4.
        assertNull(sentOn());

        // Leave-alarm keeps the messenger's notification.
        settings.setLeaveAlarm(true);
        String kept = post("com.whatsapp", chat("Lee", "Call me", false));
        assertNotNull(sentOn());
        // With leave-alarm on, the message is still sent on but its notification stays active.
        assertTrue(shown(kept));

        // Not signed in: nothing is read.
        settings.setToken("");
        post("com.whatsapp", chat("Lee", "Call me back", false));
        // With the token emptied, the listener reads nothing.
        assertNull(sentOn());
    }
}
