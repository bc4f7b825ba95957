/*
 * Drives the smart-reply flow end to end: AppSettings.sendAutoReply hands a TalkeyMessage to
 * TalkeyService, which asks the ApiServer started by TestServer and answers by starting the
 * RemoteService callback intent with a "replies" string array. awaitRecv keeps running pending
 * TalkeyService starts and collecting the intents they start until that callback turns up. setUp
 * fakes a device with overlay permission and a launchable default SMS app, and resets the pop-up
 * manager singleton by reflection. TestServer.Sends is installed as a shadow and keeps static code
 * and intent lists, so each test starts by clearing them.
 */
package co.mirivik.app.talkey.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import app.crypto.CipherEngine;
import app.crypto.factory.CipherFactory;
import app.crypto.padding.Pkcs7Padding;
import app.crypto.wrapper.CipherWrapper;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.SampleMessageActivity;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.login.LoginActivity;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.stub.ApiServer;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class SmartReplyTest {

    /**
     * Together with the RemoteService component in recv, this action picks the reply callback out
     * of everything the service starts.
     */
    private static final String RECV = "co.mirivik.app.talkey.message.RECV";
    /**
     * These defaults follow any server replies in the array; the filter test checks that none of
     * them appears twice.
     */
    private static final List<String> DEFAULTS = Arrays.asList("OK", "Thanks", "I will call you later", "Can't talk now");

    private Application app;
    private AppSettings settings;
    private ApiServer server;
    /**
     * Grows across waitFor polls and sends; a test that sends twice must clear it, or recv would
     * return the first callback again.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        TestServer.Sends.codes.clear();
        TestServer.Sends.intents.clear();
        server = TestServer.start();
        // the device: overlays allowed, a default SMS app that can be launched
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Main");
        // Adding the activity plus a MAIN/LAUNCHER filter makes the default SMS package resolve as
        // launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, launcher);
        // the pop-up manager is a process singleton: start each test with a fresh process' one
        Field instance = NotificationPopupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private Intent awaitRecv() {
        // The lambda is polled; each poll runs the queued TalkeyService starts and keeps whatever
        // intents they start.
        TestServer.waitFor(() -> {
            started.addAll(TestServer.runServices(TalkeyService.class));
            return recv() != null;
        });
        return recv();
    }

    private Intent recv() {
        for (Intent i : started)
            if (RECV.equals(i.getAction()) && RemoteService.class.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    private void send(int msgerType, String text) {
        TalkeyMessage msg = new TalkeyMessage();
        msg.from = "+15550100";
        msg.name = msg.from;
        msg.text = text;
        msg.showText = text;
        msg.msgerType = msgerType;
        Intent callback = new Intent(app, RemoteService.class).setAction(RECV);
        // Request code 0 with FLAG_UPDATE_CURRENT lets every send reuse one PendingIntent for the
        // same RemoteService intent.
        settings.sendAutoReply(msg, PendingIntent.getService(app, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Test
    public void sampleMessageTapShowsServerReplies() {
        Intent open = new Intent(app, SampleMessageActivity.class)
                .setAction(new String("co.mirivik.app.talkey.message.NO_LOGIN"));
        SampleMessageActivity activity = Robolectric.buildActivity(SampleMessageActivity.class, open).setup().get();
        // This action shows the bottom bar and hides the clear button; the tour below expects the
        // opposite.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_clear).getVisibility());

        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(null, 1, 1); // "Are you coming to dinner tonight?"
        List<String> replies = Arrays.asList(awaitRecv().getStringArrayExtra("replies"));

        // The server's replies for the tapped message come first, followed by the four defaults.
        List<String> expected = new ArrayList<>(Arrays.asList("Yes", "No", "Maybe", "Dinner?"));
        expected.addAll(DEFAULTS);
        assertEquals(expected, replies);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));
        ListView popupList = null;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Scans every window added through WindowManager for the pop-up list, and the last match
        // wins; if none is found, popupList stays null and the next line throws.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (window.findViewById(R.id.noti_talkey_list) != null)
                popupList = window.findViewById(R.id.noti_talkey_list);
        assertEquals("Dinner?", popupList.getAdapter().getItem(3));

        activity.findViewById(R.id.bt_next).performClick();
        Intent next;
        // Skips other started activities until LoginActivity; if the queue runs out first, next is
        // null and assertNotNull fails.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        assertTrue(activity.isFinishing());

        // from the tour: no login bar, the close button ends the screen
        SampleMessageActivity tour = Robolectric.buildActivity(SampleMessageActivity.class,
                new Intent(app, SampleMessageActivity.class)).setup().get();
        assertEquals(View.GONE, tour.findViewById(R.id.bottom_bar).getVisibility());
        tour.findViewById(R.id.bt_clear).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void filtersShapeRepliesAndFilterPhraseBlocksSending() {
        settings.setWordFilter(true);
        settings.setEmoFilter(true);
        send(0, "That damn movie was long \uD83D\uDE00");
        List<String> replies = Arrays.asList(awaitRecv().getStringArrayExtra("replies"));

        // The first four replies come from the server after filtering and are compared exactly,
        // including the trailing space.
        assertEquals(Arrays.asList("OK", "Sounds good", "I see", "Same here "), replies.subList(0, 4));
        for (String reply : replies) {
            assertFalse(reply, reply.toLowerCase().contains("damn"));
            // With (?s), this matches any surrogate code unit anywhere, so no reply may keep a
            // character outside the BMP, such as the emoji sent.
            assertFalse(reply, reply.matches("(?s).*[\\uD800-\\uDFFF].*"));
        }
        for (String each : DEFAULTS)
            assertEquals(each, 1, Collections.frequency(replies, each));

        // Once the filter list is initialised, a message with a filter phrase is stopped before
        // any service start is queued.
        settings.initFilterList(false);
        send(0, "Here is my Bank Account number");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void serverErrorAndNoServerStillGiveDefaults() {
        settings.setEmail("nobody@replies.example");
        settings.setToken("stale-token");
        send(2, "Where are you now?");
        assertEquals(DEFAULTS, Arrays.asList(awaitRecv().getStringArrayExtra("replies")));
        // Codes are compared in sending order: 1000, then the bad-token error for the stale token.
        assertEquals(Arrays.asList(1000, ApiServer.ERROR_BAD_TOKEN), TestServer.Sends.codes);

        started.clear();
        TestServer.Sends.codes.clear();
        // With the server down the request fails, but the callback still carries all the defaults.
        server.stop();
        send(2, "Where are you now?");
        assertEquals(DEFAULTS, Arrays.asList(awaitRecv().getStringArrayExtra("replies")));
        // The codes may be recorded after the callback arrives, so the test waits until both are
        // there.
        TestServer.waitFor(() -> TestServer.Sends.codes.size() == 2);
        assertEquals(Arrays.asList(1000, 9001), TestServer.Sends.codes);
    }

    @Test
    public void unreachableTranslatorSendsTextAsIsAndSwitchesKeys() {
        settings.setMultiLang(true);
        // Multi-language mode is on and the text is not English, so the service tries to translate
        // it first.
        send(0, "\u041f\u0440\u0438\u0432\u0435\u0442, \u043a\u0430\u043a \u0434\u0435\u043b\u0430?");
        assertEquals("Good question", awaitRecv().getStringArrayExtra("replies")[0]);
        // The translator is unreachable, so the reply request carries the message text unchanged.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442, \u043a\u0430\u043a \u0434\u0435\u043b\u0430?",
                server.lastRequest("/talkey/reply").get("msg").getAsString());
        // The failed translation leaves the key type at 1.
        assertEquals(1, settings.getMsKeyType());
    }

    @Test
    public void requestCarriesEncryptedReplyLogAndFlags() {
        settings.setLogAccepted(1);
        settings.setPolite(2);
        settings.logReply("Jamie Park", "On my way", 2);
        // The stored log is read back before sending, so the decrypted p_data can be compared with
        // it byte for byte.
        String log = settings.getReply();
        send(0, "Where are you now?");
        awaitRecv();

        JsonObject body = server.lastRequest("/talkey/reply");
        // Without a stored email, the request uses the test_id string resource.
        assertEquals(app.getString(R.string.test_id), body.get("email").getAsString());
        // setPolite(2) shows up in the request as the "polite" test mode.
        assertEquals("polite", body.get("test_mode").getAsString());
        JsonObject meta = body.getAsJsonObject("meta");
        // setLogAccepted(1) shows up in the meta as is_p_agree 1.
        assertEquals(1, meta.get("is_p_agree").getAsInt());
        assertTrue(meta.get("smart_link").getAsBoolean());
        assertFalse(meta.get("is_sr_upgraded").getAsBoolean());
        assertTrue(meta.has("is_abtest"));

        CipherWrapper cipher = new CipherFactory.PaddedCipher();
        // Decrypts with the key bytes taken as UTF-8 and 16-byte PKCS#7 padding; flag 0 is
        // Base64.DEFAULT for decoding p_data.
        cipher.init(CipherEngine.Mode.DECRYPT, "REPLACE_WITH_24_BYTE_KEY".getBytes(Charset.forName("UTF-8")));
        cipher.setPadding(new Pkcs7Padding(16));
        byte[] plain = cipher.doFinal(Base64.decode(meta.get("p_data").getAsString(), 0));
        assertArrayEquals(log.getBytes(Charset.forName("UTF-8")), plain);
        // Sending the log in a request clears it from settings.
        assertEquals("", settings.getReply());
    }
}
