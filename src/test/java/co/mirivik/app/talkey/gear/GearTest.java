package co.mirivik.app.talkey.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;

import com.c.b.a.a.GearWatch;
import com.c.b.a.a.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Issue 8: Samsung Gear rich notification, reply, open, cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class GearTest {
    private static final int CODE = 42;

    private Application app;
    private ApiServer server;
    private ServiceController<GearService> gear;
    private PendingIntent messengerReply;
    private PendingIntent conversation;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        AppSettings prefs = new AppSettings(app);
        prefs.setEmail(app.getString(R.string.test_id));
        prefs.setToken(app.getString(R.string.test_token));
        GearWatch.reset();
        TestServer.Sends.codes.clear();
        TestServer.Sends.intents.clear();
        // what the capture stored for the WhatsApp notification: its reply action and content intent
        messengerReply = PendingIntent.getBroadcast(app, 1, new Intent("com.whatsapp.REPLY"), PendingIntent.FLAG_MUTABLE);
        conversation = PendingIntent.getActivity(app, 2, new Intent("com.whatsapp.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", messengerReply)
                .addRemoteInput(new RemoteInput.Builder("answer").setLabel("Reply").build()).build();
        ReplyAction stored = new ReplyAction(CODE, action);
        stored.setContentIntent(conversation);
        NotificationListener.actions = new ArrayList<>(Arrays.asList(stored));
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        GearWatch.reset();
    }

    private void installPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.samsung.android.gearoplugin";
        shadowOf(app.getPackageManager()).installPackage(plugin);
    }

    /** A WhatsApp message goes to the server for replies, as the capture hands it on. */
    private TalkeyMessage receive() {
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
        started.addAll(TestServer.runServices(TalkeyService.class));
        TestServer.waitFor(() -> {
            started.addAll(TestServer.runServices());
            return server.lastRequest("/talkey/reply") != null && phoneNotified();
        });
        started.addAll(TestServer.runServices());
        return msg;
    }

    private boolean phoneNotified() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(CODE) != null;
    }

    /** The started service intent with this action, handed to GearService as the OS would. */
    private Intent deliver(String action) {
        started.addAll(TestServer.runServices());
        Intent intent = null;
        for (Intent i : started)
            if (action.equals(i.getAction()))
                intent = i;
        assertNotNull(action + " not started", intent);
        started.remove(intent);
        if (gear != null && shadowOf(gear.get()).isStoppedBySelf()) {
            gear.destroy();
            gear = null;
        }
        if (gear == null)
            gear = Robolectric.buildService(GearService.class, intent).create().startCommand(0, 1);
        else
            gear.withIntent(intent).startCommand(0, 2);
        return intent;
    }

    private f shown() {
        assertEquals(1, GearWatch.notifications().size());
        return GearWatch.notifications().get(0);
    }

    @Test
    public void messageWithRepliesIsNotifiedToGear() {
        installPlugin();
        receive();
        deliver("GEAR_RECV");

        f n = shown();
        assertEquals(RichNotificationBuilder.uuidFromCode(CODE), n.uuid);
        assertEquals("Kim", n.title);
        com.c.b.a.a.b.d body = (com.c.b.a.a.b.d) n.primary;
        assertEquals("Are you coming to dinner tonight?", body.text);
        assertNotNull(body.background.bitmap);
        assertNotNull(n.icon.bitmap);
        List<String> labels = new ArrayList<>();
        for (com.c.b.a.a.d a : n.actions)
            labels.add(a.label);
        assertEquals(Arrays.asList("Smart Reply", "Keyboard", "Open App"), labels);
        com.c.b.a.a.a.b_2.f choices = (com.c.b.a.a.a.b_2.f) ((com.c.b.a.a.a.b_2) n.actions.get(0)).input;
        assertTrue(choices.texts.size() > 0);
        assertEquals("1", choices.ids.get(0));
    }

    @Test
    public void replyFromGearGoesIntoMessenger() {
        installPlugin();
        receive();
        deliver("GEAR_RECV");
        String reply = ((com.c.b.a.a.a.b_2.f) ((com.c.b.a.a.a.b_2) shown().actions.get(0)).input).texts.get(1);

        GearWatch.act(shown().uuid, "Smart Reply", reply);
        deliver("GEAR_SEND");

        int sent = TestServer.Sends.intents.size() - 1;
        assertEquals(reply, RemoteInput.getResultsFromIntent(TestServer.Sends.intents.get(sent)).getCharSequence("answer").toString());
        assertTrue(GearWatch.notifications().isEmpty());
        assertTrue(!phoneNotified());
    }

    @Test
    public void openAppOpensConversationAndClearsBoth() {
        installPlugin();
        receive();
        deliver("GEAR_RECV");

        GearWatch.act(shown().uuid, "Open App", null);
        deliver("GEAR_OPEN");

        assertEquals("com.whatsapp.OPEN_CHAT", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(GearWatch.notifications().isEmpty());
        assertTrue(!phoneNotified());
    }

    @Test
    public void tapOnPhoneDismissesGearAndRemovalOnGearCancelsPhone() {
        installPlugin();
        receive();
        deliver("GEAR_RECV");
        // tapping the status-bar notification starts what its content intent holds
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.startService(shadowOf(shadowOf(nm).getNotification(CODE).contentIntent).getSavedIntent());
        started.addAll(TestServer.runServices(TalkeyService.class));
        deliver("GEAR_CANCEL");
        assertTrue(GearWatch.notifications().isEmpty());

        receive();
        deliver("GEAR_RECV");
        UUID uuid = shown().uuid;
        GearWatch.remove(uuid);
        assertTrue(GearWatch.notifications().isEmpty());
        assertTrue(!phoneNotified());
    }

    @Test
    public void withoutPluginNothingGoesToGear() {
        receive();
        started.addAll(TestServer.runServices());
        for (Intent i : started)
            assertTrue(!"GEAR_RECV".equals(i.getAction()));
        assertTrue(GearWatch.notifications().isEmpty());
    }
}
