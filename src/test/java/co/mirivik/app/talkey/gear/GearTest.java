/*
 * Robolectric tests that an incoming message is mirrored to a Gear watch as a rich notification,
 * and that reply, open and cancel actions from the watch reach the messenger, the phone
 * notification and the pop-up. Robolectric only records started services, so started intents are
 * gathered in `started`, from IncomingWhatsApp.receive and TestServer.runServices. deliver hands
 * the one with a given action to a single GearService controller, which it rebuilds after the
 * service stops itself. GearWatch records what the service showed and lets tests act on it, and
 * the TestServer.Sends shadow collects intents the app sends. setUp and tearDown reset the server,
 * the watch and the sent intents, so each test starts with no notifications.
 */
package co.mirivik.app.talkey.gear;

import static co.mirivik.app.talkey.IncomingWhatsApp.CODE;
import static co.mirivik.app.talkey.IncomingWhatsApp.phoneNotified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.RemoteInput;
import android.view.KeyEvent;

import co.mirivik.app.talkey.IncomingWhatsApp;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;

import com.samsung.android.sdk.richnotification.GearWatch;
import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.actions.SrnRemoteInputAction;
import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Samsung Gear rich notification, reply, open, cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class GearTest {
    private Application app;
    private ApiServer server;
    /**
     * Null until the first deliver. It is then reused so the service keeps its in-memory state
     * across actions, as a running service would.
     */
    private ServiceController<GearService> gear;
    /**
     * Intents started but not yet delivered. deliver removes the one it hands over, and the rest
     * stay for later calls.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        IncomingWhatsApp.prepare();
        GearWatch.reset();
        TestServer.Sends.intents.clear();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        GearWatch.reset();
    }

    private Intent receiveWithPlugin() {
        // Installing this package is what enables forwarding: without it no GEAR_RECV is started,
        // as the last test shows. The GEAR_RECV intent is returned so a test can deliver the same
        // message again.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.samsung.android.gearoplugin";
        shadowOf(app.getPackageManager()).installPackage(plugin);
        started.addAll(IncomingWhatsApp.receive());
        return deliver("GEAR_RECV");
    }

    /** Hands the started intent with this action to GearService, as the OS would. */
    private Intent deliver(String action) {
        // Services started so far, including ones started by earlier deliveries, join the pool
        // before searching.
        started.addAll(TestServer.runServices());
        Intent intent = null;
        // The last match wins, so if several intents share the action the newest is delivered.
        for (Intent i : started)
            if (action.equals(i.getAction()))
                intent = i;
        assertNotNull(action + " not started", intent);
        // Removed so the same intent is never handed over twice unless a test adds it back.
        started.remove(intent);
        // An instance that called stopSelf is destroyed and replaced by a new one, as the OS would
        // create a fresh service for the next start.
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

    private SrnRichNotification shown() {
        // Exactly one notification must be on the watch; tests use this to read the current one.
        assertEquals(1, GearWatch.notifications().size());
        return GearWatch.notifications().get(0);
    }

    private Bitmap resource(int id) {
        return BitmapFactory.decodeResource(app.getResources(), id);
    }

    private List<String> choices() {
        // Reads the single-select texts of the first action, the smart-reply choices. It throws
        // ClassCastException if that action is not a single-select remote input.
        return ((SrnRemoteInputAction.SingleSelectInputMode) ((SrnRemoteInputAction) shown().actions.get(0)).input).texts;
    }

    @Test
    public void messageWithRepliesIsNotifiedToGear() {
        receiveWithPlugin();

        SrnRichNotification n = shown();
        // The uuid derives from the message CODE, so the message can later be tied to this
        // notification.
        assertEquals(RichNotificationBuilder.uuidFromCode(CODE), n.uuid);
        assertEquals("Kim", n.title);
        SrnStandardTemplate body = (SrnStandardTemplate) n.primary;
        assertEquals("Are you coming to dinner tonight?", body.text);
        // Bitmaps are compared by pixels with sameAs against freshly decoded resources.
        assertTrue(body.background.bitmap.sameAs(resource(R.drawable.watch_background_1)));
        assertTrue(n.icon.bitmap.sameAs(resource(R.mipmap.ic_whatsapp_noti)));
        // Rules out the SMS icon, so the icon follows the message's source.
        assertFalse(n.icon.bitmap.sameAs(resource(R.mipmap.ic_sms_noti)));
        List<String> labels = new ArrayList<>();
        for (SrnAction a : n.actions)
            labels.add(a.label);
        assertEquals(Arrays.asList("Smart Reply", "Keyboard", "Open App"), labels);
        assertTrue(choices().size() > 1);
        // The first choice carries id "1".
        assertEquals("1", ((SrnRemoteInputAction.SingleSelectInputMode) ((SrnRemoteInputAction) n.actions.get(0)).input).ids.get(0));
    }

    @Test
    public void replyFromGearGoesIntoMessenger() {
        receiveWithPlugin();
        // The second choice is used, so the check proves the chosen text is sent and not merely
        // the first.
        String reply = choices().get(1);

        // GearWatch.act plays the wearer picking the choice; the GEAR_SEND intent this starts is
        // then delivered to the service.
        GearWatch.act(shown().uuid, "Smart Reply", reply);
        deliver("GEAR_SEND");

        // The newest sent intent carries the reply as a RemoteInput result under the key "answer".
        Intent sent = TestServer.Sends.intents.get(TestServer.Sends.intents.size() - 1);
        assertEquals(reply, RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
        assertTrue(GearWatch.notifications().isEmpty());
        // After the reply, both the watch notification and the phone notification are gone.
        assertFalse(phoneNotified());
    }

    @Test
    public void openAppOpensConversationAndClearsBoth() {
        receiveWithPlugin();

        GearWatch.act(shown().uuid, "Open App", null);
        deliver("GEAR_OPEN");

        // The open-chat action goes to the messenger, and both notifications are cleared as with a
        // reply.
        assertEquals("com.whatsapp.OPEN_CHAT", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(GearWatch.notifications().isEmpty());
        assertFalse(phoneNotified());
    }

    @Test
    public void phoneDismissalReachesGearAndRemovalOnGearCancelsPhone() {
        Intent recv = receiveWithPlugin();
        // tapping the status-bar notification starts what its content intent holds
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent's PendingIntent holds a service intent; starting it directly plays
        // the tap.
        app.startService(shadowOf(shadowOf(nm).getNotification(CODE).contentIntent).getSavedIntent());
        // Running TalkeyService handles the tap and starts the GEAR_CANCEL that is delivered next.
        started.addAll(TestServer.runServices(TalkeyService.class));
        deliver("GEAR_CANCEL");
        assertTrue(GearWatch.notifications().isEmpty());

        // the message reaches the Gear again; its user removes it there
        started.add(recv);
        deliver("GEAR_RECV");
        // GearWatch.remove plays the wearer deleting the notification, which clears the phone
        // notification.
        GearWatch.remove(shown().uuid);
        assertFalse(phoneNotified());

        // again; this time the pop-up is closed with Back
        started.add(recv);
        deliver("GEAR_RECV");
        // A full key press, down then up, as the device would send it.
        IncomingWhatsApp.popup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        IncomingWhatsApp.popup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        deliver("GEAR_CANCEL");
        assertTrue(GearWatch.notifications().isEmpty());
    }

    @Test
    public void cancelWithoutCodeKeepsGearNotification() {
        receiveWithPlugin();
        // A hand-built cancel that carries CODE under the extra "code" alone. The assertions show
        // the watch notification stays and the service does not stop itself.
        started.add(new Intent(app, GearService.class).setAction("GEAR_CANCEL").putExtra("code", CODE));
        deliver("GEAR_CANCEL");
        assertEquals(1, GearWatch.notifications().size());
        assertFalse(shadowOf(gear.get()).isStoppedBySelf());
    }

    @Test
    public void withoutPluginNothingGoesToGear() {
        // No plugin package is installed here, unlike in receiveWithPlugin.
        started.addAll(IncomingWhatsApp.receive());
        for (Intent i : started)
            assertFalse("GEAR_RECV".equals(i.getAction()));
        assertTrue(GearWatch.notifications().isEmpty());
    }
}
