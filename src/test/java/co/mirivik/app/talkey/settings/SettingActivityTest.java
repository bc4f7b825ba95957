package co.mirivik.app.talkey.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.mirivik.app.talkey.MainActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.login.LoginActivity;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;
import co.mirivik.app.talkey.views.SubsGuide;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestServer.Sends.class, SettingActivityTest.PendingResults.class})
public class SettingActivityTest {
    private AppSettings settings;

    /** Robolectric makes no PendingIntent for an activity result; this one stands for it. */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {
        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), requestCode, data, flags);
        }
    }

    @Before
    public void setUp() {
        settings = new AppSettings(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return activity;
    }

    static CompoundButton switchOf(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void opensWithStoredValues() {
        settings.setMobileNoti(false);
        settings.setNotiLocation(true);
        settings.setPrivacy(true);
        settings.setLeaveAlarm(true);
        settings.setDuration(15);
        settings.setPolite(2);
        settings.setName("Kim");
        settings.setEmail("kim@example.com");

        SettingActivity a = open();

        assertFalse(switchOf(a, R.id.mobile_noti_switch).isChecked());
        assertTrue(switchOf(a, R.id.watch_noti_switch).isChecked());
        assertTrue(switchOf(a, R.id.On_Lockscreen_switch).isChecked());
        assertTrue(switchOf(a, R.id.private_switch).isChecked());
        assertTrue(switchOf(a, R.id.leave_alarm_switch).isChecked());
        assertEquals(a.getString(R.string.dur_15), text(a, R.id.duration_content_TV));
        assertEquals(a.getString(R.string.polite_polite), text(a, R.id.polite_content_TV));
        assertEquals("1.0", text(a, R.id.textview_version));
        assertEquals("Kim\nkim@example.com", text(a, R.id.email_account));
    }

    /** An SMS captured while the screen's switches are as set: to the server and back. */
    private void receiveSms(String text) {
        TalkeyMessage m = new TalkeyMessage();
        m.from = "+15550100";
        m.text = text;
        m.showText = text;
        m.msgerType = 2;
        m.notiCode = 40;
        int before = TestServer.Sends.codes.size();
        Application app = RuntimeEnvironment.getApplication();
        settings.sendAutoReply(m, PendingIntent.getService(app, 0,
                new Intent(app, RemoteService.class).setAction("co.mirivik.app.talkey.message.RECV"), 0));
        TestServer.waitFor(() -> {
            TestServer.runServices(TalkeyService.class);
            return TestServer.Sends.codes.size() > before;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The server stand-in with the sample account signed in, on a phone ready for pop-ups. */
    private ApiServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = TestServer.start();
        settings.setEmail(app.getString(R.string.test_id));
        settings.setToken(app.getString(R.string.test_token));
        phone();
        return server;
    }

    /** Overlays allowed, an SMS app installed (the notification opens it), no pop-up showing. */
    static void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.example.sms";
        shadowOf(app.getPackageManager()).installPackage(sms);
        ComponentName main = new ComponentName("com.example.sms", "com.example.sms.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Field instance = NotificationPopupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The window views on screen outside activities, last added last. */
    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void eachSwitchStoresItsSettingAndTheAppFollowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = startServer();
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            SettingActivity a = open();

            click(a, R.id.mobile_noti_switch);
            click(a, R.id.On_Lockscreen_switch);
            click(a, R.id.private_switch);
            click(a, R.id.leave_alarm_switch);
            assertFalse(settings.isMobileNoti());
            assertTrue(settings.isNotiLocation());
            assertTrue(settings.isPrivacy());
            assertTrue(settings.isLeaveAlarm());

            // Pop-ups off: the watch still gets the message, the phone shows nothing.
            receiveSms("Where are you now?");
            assertNull(shadowOf(nm).getNotification(40));

            // Pop-ups on in private mode: the status bar hides the message text.
            click(a, R.id.mobile_noti_switch);
            receiveSms("Where are you now?");
            Notification posted = shadowOf(nm).getNotification(40);
            assertEquals(app.getString(R.string.new_messages), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            click(a, R.id.watch_noti_switch);
            assertFalse(settings.isWatchNoti());
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void durationAndPolitenessDialogsStoreTheChoice() {
        SettingActivity a = open();

        click(a, R.id.duration_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        idle();
        assertEquals(-1, settings.getDuration());
        assertEquals(a.getString(R.string.dur_inf), text(a, R.id.duration_content_TV));

        click(a, R.id.duration_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(5, settings.getDuration());
        assertEquals(a.getString(R.string.dur_5), text(a, R.id.duration_content_TV));

        click(a, R.id.polite_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, settings.getPolite());
        assertEquals(a.getString(R.string.polite_casual), text(a, R.id.polite_content_TV));
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        SettingActivity a = open();
        int[] rows = {R.id.setting_default_reply, R.id.setting_watch_appearance, R.id.setting_application_permission,
                R.id.setting_sound, R.id.setting_filters, R.id.setting_bot, R.id.setting_extend_reply, R.id.notice};
        Class<?>[] screens = {CustomReplyListActivity.class, AppearanceSettingActivity.class, MessengerSettingActivity.class,
                SoundSettingActivity.class, FilterSettingActivity.class, BotSettingActivity.class, SubsGuide.class, NoticeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        int[] webRows = {R.id.terms_of_service, R.id.privacy_policy, R.id.open_source_license, R.id.faq, R.id.send_feedback};
        String[] pages = {"terms_of_service", "privacy_policy", "open_source_license", "faq", "send_feedback"};
        for (int i = 0; i < webRows.length; i++) {
            click(a, webRows[i]);
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(pages[i], web.getAction());
            // The page the web screen then shows is a local asset of that name.
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
            assertEquals("file:///android_asset/" + pages[i] + ".html",
                    shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
            page.getAssets().open(pages[i] + ".html").close();
        }

        click(a, R.id.invite);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.invite_sms), share.getStringExtra(Intent.EXTRA_TEXT));

        click(a, R.id.mirivik_website);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(a.getString(R.string.mirivik_website_url), site.getDataString());

        click(a, R.id.textview_version);
        Dialog history = ShadowDialog.getLatestDialog();
        assertTrue(history.isShowing());
        WebView historyView = find(history.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/version_history.html", shadowOf(historyView).getLastLoadedUrl());
    }

    @Test
    public void logoutReachesServerAndReturnsToLogin() {
        ApiServer server = TestServer.start();
        try {
            settings.setEmail("kim@example.com");
            settings.setToken("token-1");
            settings.setName("Kim");
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            MainActivity.setTourTaken(true);
            SettingActivity a = open();

            click(a, R.id.logout);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            assertEquals("", settings.getEmail());
            assertEquals("", settings.getName());
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertFalse(MainActivity.preferences.getBoolean("isTakenTour", true));
            assertTrue(main.isFinishing());
            assertTrue(a.isFinishing());

            TestServer.runServices(TalkeyService.class);
            TestServer.waitFor(() -> server.lastRequest("/talkey/user/logout") != null);
            JsonObject request = server.lastRequest("/talkey/user/logout");
            assertEquals("kim@example.com", request.get("email").getAsString());
            assertEquals("token-1", request.get("token").getAsString());
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void soundScreenStoresItsSettingsAndSentReplyPlaysOnlyWhenOn() throws Exception {
        final int[] played = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0]++;
            return new ShadowMediaPlayer.MediaInfo();
        });
        ApiServer server = startServer();
        try {
            SoundSettingActivity a = Robolectric.buildActivity(SoundSettingActivity.class).setup().get();
            assertFalse(switchOf(a, R.id.income_sound_toggle).isChecked());
            assertTrue(switchOf(a, R.id.sent_sound_toggle).isChecked());
            assertTrue(switchOf(a, R.id.vibrate_toggle).isChecked());

            click(a, R.id.income_sound_toggle);
            click(a, R.id.sent_sound_toggle);
            click(a, R.id.vibrate_toggle);
            assertEquals(settings.SOUND_ON, settings.getIncomeSound());
            assertEquals(settings.SOUND_OFF, settings.getSentSound());
            assertEquals(settings.SOUND_OFF, settings.getInVibe());

            receiveSms("Where are you now?");
            sendFromPopup("Almost home");
            assertEquals(0, played[0]);

            click(a, R.id.sent_sound_toggle);
            receiveSms("Are you there?");
            sendFromPopup("Yes");
            assertEquals(1, played[0]);
        } finally {
            TestServer.stop(server);
        }
    }

    /** Types a reply in the pop-up on screen and sends it; the pop-up then closes. */
    private static void sendFromPopup(String reply) {
        List<View> views = windows();
        View popup = views.get(views.size() - 1);
        popup.findViewById(R.id.text_button).performClick();
        ((EditText) popup.findViewById(R.id.text_send_ET)).setText(reply);
        popup.findViewById(R.id.text_send_bt).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }
}
