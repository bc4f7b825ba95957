/*
 * Tests the message path from phone to watch and back. A TalkeyMessage is written into a RECV
 * intent for RemoteService, and runRemote then runs every listener service the wear link started,
 * which post the watch notification. ReplyActivity, CheckActivity and ConfirmActivity are built
 * from the saved intents of that notification's PendingIntents, and results are fed back by hand.
 * Phone and watch share one NotificationManager here, so the single id 42 is checked for either
 * side. Wearable.setWatchConnected and NotificationListener.actions are static state, reset around
 * each test.
 */
package co.mirivik.app.talkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.WearIntentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The watch side and the Wear link between phone and watch. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private static final String PKG = "co.mirivik.app.talkey.message.";
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The list is static; a fresh one keeps reply actions added in one test out of the next.
        NotificationListener.actions = new ArrayList<>();
        Wearable.setWatchConnected(true);
    }

    @After
    public void tearDown() {
        // Reset again after each test, because the last test switches the watch off.
        Wearable.setWatchConnected(true);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs RemoteService on the intent as the OS would, then every listener service the link started. */
    @SuppressWarnings("unchecked")
    private void runRemote(Intent intent) throws Exception {
        // handleIntent runs RemoteService's work synchronously on the test thread.
        Robolectric.buildIntentService(RemoteService.class, intent).create().handleIntent();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only the wear listener binds are run; every other started service is taken off the
            // queue and dropped here.
            if ("com.google.android.gms.wearable.BIND_LISTENER".equals(started.getAction())) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Services that don't match are dropped while searching, and null comes back once the queue is
     * empty.
     */
    private Intent nextService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (cls.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    /**
     * Counts across every broadcast since the test began, because this list is not drained.
     */
    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                n++;
        return n;
    }

    private static TalkeyMessage message() {
        TalkeyMessage m = new TalkeyMessage();
        // The notification id 42 and messenger type 3 set here are what the tests check for the
        // icon, the colour and the cancelling.
        m.from = "+15550100";
        m.text = "Are you coming?";
        m.showText = m.text;
        m.name = "Ann";
        m.replies = new String[]{"Yes", "No", "OK"};
        m.length = 2;
        m.color = 1;
        m.notiCode = 42;
        m.msgerType = 3;
        m.action = 0;
        return m;
    }

    /** The phone puts the message on RECV; the watch's listener posts its notification. */
    private Notification postToWatch(TalkeyMessage m) throws Exception {
        Intent recv = new Intent(app, RemoteService.class).setAction(PKG + "RECV");
        m.writeToIntent(recv);
        runRemote(recv);
        // The notification is looked up under the message's notiCode.
        return shadowOf(nm).getNotification(m.notiCode);
    }

    private ReplyActivity openReplies(Notification n) {
        // Builds the reply screen from the first action's saved intent, as a tap on Reply would.
        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class,
                shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup().get();
        idle(100);
        return activity;
    }

    private static List<String> tap(ReplyActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.list_texts);
        // RecyclerView creates no children until measured and laid out; 320 by 2000 is enough room
        // for every item to appear.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Returns every label shown, in order, along with the click.
        List<String> shown = new ArrayList<>();
        View target = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            shown.add(item.getText().toString());
            if (text.equals(item.getText().toString()))
                target = item;
        }
        target.performClick();
        idle(10);
        return shown;
    }

    @Test
    public void messageReachesWatchNotification() throws Exception {
        Notification n = postToWatch(message());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // RemoteService's random prefix is gone again on the watch
        assertEquals("Are you coming?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ContextCompat.getColor(app, R.color.whatsapp_color), n.color);
        assertEquals(R.mipmap.ic_whatsapp_noti, n.getSmallIcon().getResId());
        assertEquals("Reply", n.actions[0].title.toString());
        // The reply intent carries the message text for the reply screen.
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("Are you coming?", reply.getStringExtra("text"));
        assertEquals("Open on phone", n.actions[1].title.toString());
        assertEquals(WearIntentService.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(PKG + "CLEAR_WATCH", delete.getAction());
        // The delete intent tells RemoteService to clear this notification id on the other side.
        assertEquals(42, delete.getIntExtra("code", -1));

        // privacy mode hides the text; an unknown messenger gets the default icon and SMS colour
        TalkeyMessage hidden = message();
        hidden.notiCode = 43;
        hidden.privacy = true;
        hidden.msgerType = 1;
        hidden.guideText = "Answer";
        Notification p = postToWatch(hidden);
        assertEquals("New message", p.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, p.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.sms_color), p.color);
        assertEquals("Answer", p.actions[0].title.toString());
    }

    @Test
    public void replyFromWatchIsSentIntoMessenger() throws Exception {
        // The messenger's reply action is mutable so the RemoteInput result can be filled in when
        // it is sent.
        PendingIntent messenger = PendingIntent.getBroadcast(app, 0, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
        // Registered under id 42, the same id as the message, which is how the reply finds this
        // action.
        NotificationListener.actions.add(new ReplyAction(42, new NotificationCompat.Action.Builder(0, "Reply", messenger)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build()));
        ReplyActivity activity = openReplies(postToWatch(message()));
        // The three stored replies are shown first, then Speak now.
        assertEquals(Arrays.asList("Yes", "No", "OK", "Speak now"), tap(activity, "No"));

        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        // The confirmation countdown is started for result with code 1000 and shows the chosen
        // reply as its title.
        assertEquals(1000, check.requestCode);
        assertEquals("No", check.intent.getStringExtra("title"));
        CheckActivity checkActivity = Robolectric.buildActivity(CheckActivity.class, check.intent).setup().get();
        idle(1500);
        // Still open at 1500 ms and finished by 2100 ms, so the countdown ends between the two.
        assertFalse(checkActivity.isFinishing());
        idle(600);
        assertTrue(checkActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkActivity).getResultCode());
        Intent confirm = shadowOf(checkActivity).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        ConfirmActivity confirmActivity = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        idle(1100);
        // The confirmation animation closes itself within 1100 ms.
        assertTrue(confirmActivity.isFinishing());

        // An OK result cancels the watch notification, closes the reply screen and starts SEND.
        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(nm).getNotification(42));
        assertTrue(activity.isFinishing());
        Intent send = nextService(RemoteService.class);
        assertEquals(PKG + "SEND", send.getAction());
        // idx 1 is the position of "No" in the replies (Yes 0, No 1).
        assertEquals(1, send.getIntExtra("idx", -1));

        // the phone: its notification goes, the reply goes into the messenger's reply action
        nm.notify(42, new Notification());
        runRemote(send);
        assertNull(shadowOf(nm).getNotification(42));
        // The last broadcast is the messenger's reply PendingIntent, carrying the chosen text
        // under its RemoteInput key.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("test.REPLY", sent.getAction());
        assertEquals("No", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
    }

    @Test
    public void tapDuringCountdownSendsNothing() throws Exception {
        ReplyActivity activity = openReplies(postToWatch(message()));
        tap(activity, "Yes");
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        CheckActivity checkActivity = Robolectric.buildActivity(CheckActivity.class, check.intent).setup().get();
        idle(500);
        // A tap before the countdown ends cancels it at once.
        checkActivity.findViewById(R.id.delayed_confirm).performClick();
        assertTrue(checkActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkActivity).getResultCode());
        idle(3000);
        Intent started;
        // Even after 3000 ms, no confirmation activity has been started.
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
            assertTrue(!ConfirmActivity.class.getName().equals(started.getComponent().getClassName()));

        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(nextService(RemoteService.class));
        // Nothing is sent and the watch notification stays.
        assertNotNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void speakNowAsksForMicrophoneThenSendsRecognizedText() throws Exception {
        ReplyActivity activity = openReplies(postToWatch(message()));
        tap(activity, "Speak now");
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // only the permission request is on screen, no recognizer yet
        assertEquals(3000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // denied with "don't ask again": not asked again
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(3000, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial no new permission request is made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, the same callback starts the speech recognizer with request code 2000.
        activity.onRequestPermissionsResult(3000, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(2000, speech.requestCode);
        // The recognizer returns two candidates; only the first is used.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("on my way", "on my weigh"));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("on my way", check.intent.getStringExtra("title"));
        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, null);
        Intent send = nextService(RemoteService.class);
        assertEquals("on my way", send.getStringExtra("text"));
        // Spoken text travels in its own extra, and idx is 0.
        assertEquals(0, send.getIntExtra("idx", -1));
    }

    @Test
    public void openOnPhoneOpensConversation() throws Exception {
        // A ReplyAction with no reply action but with a content intent serves only the
        // open-on-phone path.
        ReplyAction conversation = new ReplyAction(42, null);
        conversation.setContentIntent(PendingIntent.getBroadcast(app, 1, new Intent("test.OPEN"), PendingIntent.FLAG_IMMUTABLE));
        NotificationListener.actions.add(conversation);
        Notification n = postToWatch(message());

        Intent open = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // The second notification action runs WearIntentService, which shows the open-on-phone
        // animation and clears the watch notification.
        Robolectric.buildIntentService(WearIntentService.class, open).create().handleIntent();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
                shown.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        Activity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, shown).setup().get();
        idle(1100);
        assertTrue(confirmation.isFinishing());
        assertNull(shadowOf(nm).getNotification(42));

        Intent remote = nextService(RemoteService.class);
        assertEquals(PKG + "OPEN_APP", remote.getAction());
        runRemote(remote);
        // OPEN_APP fires the conversation's content intent once and does not touch any reply
        // action.
        assertEquals(1, broadcasts("test.OPEN"));
        assertEquals(0, broadcasts("test.REPLY"));
    }

    @Test
    public void clearingOnOneSideClearsTheOther() throws Exception {
        Notification n = postToWatch(message());
        // dismissed on the watch: the phone's notification of the conversation goes
        nm.cancel(42);
        nm.notify(42, new Notification());
        // Running the delete intent (CLEAR_WATCH) through RemoteService removes the phone's
        // notification under the same id.
        runRemote(shadowOf(n.deleteIntent).getSavedIntent());
        assertNull(shadowOf(nm).getNotification(42));

        // cleared on the phone: the watch's goes
        postToWatch(message());
        assertNotNull(shadowOf(nm).getNotification(42));
        // CLEAR_PHONE with code 42 removes the watch's notification.
        runRemote(new Intent(app, RemoteService.class).setAction(PKG + "CLEAR_PHONE").putExtra("code", 42));
        assertNull(shadowOf(nm).getNotification(42));
    }

    private MainActivity mainPage() throws Exception {
        // Sets the same stored state as StartTest's launchToMainPage, so the launcher routes to
        // the main page.
        AppSettings settings = new AppSettings(app);
        settings.setEmail("user@example.com");
        settings.setToken("token-1");
        settings.setLogAccepted(1);
        settings.setNotiAccess(true);
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("isTakenTour", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        // The main page starts the connection check on resume; running it through runRemote lets
        // the wear link answer.
        runRemote(nextService(RemoteService.class));
        // A short idle delivers the check's answer to the page before its views are read.
        idle(10);
        return activity;
    }

    @Test
    public void connectionCheckHidesWatchIconOnlyWithoutWatch() throws Exception {
        assertEquals(View.VISIBLE, mainPage().findViewById(R.id.watch_icon_layout).getVisibility());
        Wearable.setWatchConnected(false);
        // Each mainPage() call builds a new activity, so this check runs with the watch switched
        // off.
        assertEquals(View.INVISIBLE, mainPage().findViewById(R.id.watch_icon_layout).getVisibility());
    }
}
