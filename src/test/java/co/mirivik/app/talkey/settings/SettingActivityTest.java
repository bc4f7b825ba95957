/*
 * Robolectric tests drive the settings screen and the screens it opens, checking that each control
 * writes its value to AppSettings and that the rest of the app then behaves accordingly. Before
 * each test, setUp starts the stub TestServer and prepares the phone: overlays allowed, a default
 * SMS package with a launcher activity, and no NotificationPopupManager singleton; tearDown stops
 * the server. The helpers open screens, click views and idle the main looper so that posted work
 * runs before any assertion. receiveSms sends a message through AppSettings and TalkeyService to
 * the server and waits for it, and sendFromPopup answers it from the pop-up window. The settings
 * field is built on the same application the screens use, so values stored before a screen opens
 * are the ones it shows.
 */
package co.mirivik.app.talkey.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.mirivik.app.talkey.MainActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.login.LoginActivity;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.FloatView;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.smsanal.SmsAnalysis;
import co.mirivik.app.talkey.stub.ApiServer;
import co.mirivik.app.talkey.views.DiscreteSeekBar;
import co.mirivik.app.talkey.views.SubsGuide;
import co.mirivik.app.talkey.views.bubble.BubbleTextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Settings hub, web pages, sound, notices, logout and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class SettingActivityTest {
    /**
     * A sent body the smart preset leaves out: it never reaches the preset in
     * smartPresetTurnsMostUsedSentMessagesIntoDefaultReplies, and on its own it yields the
     * sms_analysis_none status.
     */
    private static final String LONG = "This message is far too long to be a short reply";
    /**
     * JUnit makes a new instance for each test, so these fields bind to the application
     * Robolectric prepared for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app);
    /**
     * Assigned in setUp and stopped in tearDown; the logout test reads the requests it received.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before phone() runs, and the handle is kept so that tearDown can stop
        // it.
        server = TestServer.start();
        phone();
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps one test's server from outliving that test.
        TestServer.stop(server);
    }

    /** Overlays allowed, an SMS app installed (the notification opens it), no pop-up showing. */
    private static void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Allowing overlays lets the app add its pop-up window, which windows() and sendFromPopup
        // then read.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.example.sms";
        // Installing the package alone is not enough to launch it; the activity and the
        // MAIN/LAUNCHER filter below let the package manager resolve a launch intent for it.
        shadowOf(app.getPackageManager()).installPackage(sms);
        ComponentName main = new ComponentName("com.example.sms", "com.example.sms.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // A static singleton survives from one test to the next in the same JVM, so it is cleared
        // by reflection and NotificationPopupManager builds a fresh one.
        Field instance = NotificationPopupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The windows on screen outside activities (the pop-up), last added last. */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added through the window manager in the order they were
        // added, so callers take the last one as the newest.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void idle() {
        // This runs only the tasks that are already due; delayed tasks wait for idleFor, which
        // advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton switchOf(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    private static String checked(Activity a, int... ids) {
        // List.toString joins the states as "[true, false]", so a test can compare several
        // switches in a single assertion.
        List<Boolean> states = new ArrayList<>();
        for (int id : ids)
            states.add(switchOf(a, id).isChecked());
        return states.toString();
    }

    private static void click(Activity a, int id) {
        // Idling after the click lets any work the click handler posted finish before the caller
        // asserts.
        a.findViewById(id).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and checks the view itself first. It returns the first match
        // in child order, or null when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static SettingActivity open() {
        // setup() runs create, start and resume and makes the activity visible; the idle
        // afterwards runs work posted during those steps.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // getLatestDialog returns the most recently shown dialog, so call this right after the
        // click that shows it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An SMS to the sample account: to the server and back, then the watch and the phone. */
    private void receiveSms(String text) {
        // The sample account from the resources is stored so that the send is made as that user.
        settings.setEmail(app.getString(R.string.test_id));
        settings.setToken(app.getString(R.string.test_token));
        TalkeyMessage m = new TalkeyMessage();
        m.from = "+15550100";
        m.text = m.showText = text;
        m.msgerType = 2;
        // 40 is also the id the phone's notification is looked up by in
        // eachSwitchStoresItsSettingAndTheAppFollowsIt.
        m.notiCode = 40;
        // The current count is taken first so that the wait ends only on a new send, not on one
        // left over from an earlier call.
        int before = TestServer.Sends.codes.size();
        settings.sendAutoReply(m, PendingIntent.getBroadcast(app, 0, new Intent("watch"), 0));
        // Each check runs any queued TalkeyService intents and then looks for growth in the
        // recorded send codes.
        TestServer.waitFor(() -> {
            TestServer.runServices(TalkeyService.class);
            return TestServer.Sends.codes.size() > before;
        });
        // Advancing the clock 300 ms lets delayed main-looper work, such as the notification or
        // the pop-up, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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

        // The expected values follow the order of the ids. The watch switch is not set above, so
        // its true is what AppSettings holds when it is unset.
        assertEquals("[false, true, true, true, true]", checked(a, R.id.mobile_noti_switch, R.id.watch_noti_switch,
                R.id.On_Lockscreen_switch, R.id.private_switch, R.id.leave_alarm_switch));
        // A stored duration of 15 shows the dur_15 label, and a politeness of 2 shows
        // polite_polite.
        assertEquals(a.getString(R.string.dur_15), text(a, R.id.duration_content_TV));
        assertEquals(a.getString(R.string.polite_polite), text(a, R.id.polite_content_TV));
        assertEquals("1.0", text(a, R.id.textview_version));
        // The account row shows the name and the email on separate lines.
        assertEquals("Kim\nkim@example.com", text(a, R.id.email_account));
    }

    @Test
    public void eachSwitchStoresItsSettingAndTheAppFollowsIt() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SettingActivity a = open();
        // Each click flips one switch from its starting state, giving mobile off and location,
        // privacy and leave alarm on. The watch switch is left alone here.
        for (int id : new int[]{R.id.mobile_noti_switch, R.id.On_Lockscreen_switch, R.id.private_switch, R.id.leave_alarm_switch})
            click(a, id);
        assertFalse(settings.isMobileNoti());
        assertTrue(settings.isNotiLocation());
        assertTrue(settings.isPrivacy());
        assertTrue(settings.isLeaveAlarm());

        // Pop-ups off: the watch still gets the message, the phone shows nothing.
        receiveSms("Where are you now?");
        // With mobile notices off, the message was sent but no phone notification with id 40
        // exists.
        assertNull(shadowOf(nm).getNotification(40));

        // Pop-ups on in private mode: the status bar hides the message text.
        click(a, R.id.mobile_noti_switch);
        receiveSms("Where are you now?");
        assertEquals(app.getString(R.string.new_messages),
                shadowOf(nm).getNotification(40).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The watch switch is clicked only after both sends, so they both ran with it in its
        // starting state.
        click(a, R.id.watch_noti_switch);
        assertFalse(settings.isWatchNoti());
    }

    @Test
    public void durationAndPolitenessDialogsStoreTheChoice() {
        SettingActivity a = open();
        click(a, R.id.duration_layout);
        // Position 4, the fifth entry, stores -1, which the screen shows as dur_inf.
        dialog().getListView().performItemClick(null, 4, 4);
        assertEquals(-1, settings.getDuration());
        assertEquals(a.getString(R.string.dur_inf), text(a, R.id.duration_content_TV));
        click(a, R.id.polite_layout);
        // Position 1 stores politeness 1, which is shown as polite_casual.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1, settings.getPolite());
        assertEquals(a.getString(R.string.polite_casual), text(a, R.id.polite_content_TV));
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        SettingActivity a = open();
        // These are parallel arrays: the row at index i must open the screen at index i, so the
        // two orders must stay in step.
        int[] rows = {R.id.setting_default_reply, R.id.setting_watch_appearance, R.id.setting_application_permission,
                R.id.setting_sound, R.id.setting_filters, R.id.setting_bot, R.id.setting_extend_reply, R.id.notice};
        Class<?>[] screens = {CustomReplyListActivity.class, AppearanceSettingActivity.class, MessengerSettingActivity.class,
                SoundSettingActivity.class, FilterSettingActivity.class, BotSettingActivity.class, SubsGuide.class, NoticeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        int[] webRows = {R.id.terms_of_service, R.id.privacy_policy, R.id.open_source_license, R.id.faq, R.id.send_feedback};
        // Each name serves both as the intent's action and as the base name of the asset page.
        String[] pages = {"terms_of_service", "privacy_policy", "open_source_license", "faq", "send_feedback"};
        for (int i = 0; i < webRows.length; i++) {
            click(a, webRows[i]);
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(pages[i], web.getAction());
            // The web screen shows the local page of that name.
            WebView page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get().findViewById(R.id.web_view);
            assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
            // Opening the asset throws an IOException if the file is missing, so this checks that
            // the page really ships.
            a.getAssets().open(pages[i] + ".html").close();
        }

        click(a, R.id.invite);
        // The invite click starts a chooser, and the share intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.invite_sms), share.getStringExtra(Intent.EXTRA_TEXT));

        click(a, R.id.mirivik_website);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(a.getString(R.string.mirivik_website_url), site.getDataString());

        click(a, R.id.textview_version);
        // The version click shows a dialog with a WebView inside it, so find searches the dialog's
        // decor view for it.
        WebView history = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/version_history.html", shadowOf(history).getLastLoadedUrl());
        a.getAssets().open("version_history.html").close();
    }

    @Test
    public void logoutReachesServerAndReturnsToLogin() throws Exception {
        settings.setEmail("kim@example.com");
        settings.setToken("token-1");
        settings.setName("Kim");
        // MainActivity is built first so that the logout can be shown to finish it as well.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tour flag is set to true here. After logout the read uses a default of true, so
        // reading false proves the flag was written.
        MainActivity.setTourTaken(true);
        SettingActivity a = open();

        click(a, R.id.logout);
        // The positive button confirms the logout.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both values are cleared to the empty string rather than removed.
        assertEquals("", settings.getEmail());
        assertEquals("", settings.getName());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MainActivity.preferences.getBoolean("isTakenTour", true));
        assertTrue(main.isFinishing());
        assertTrue(a.isFinishing());

        // TalkeyService posts the logout. Its answer goes to the screen's pending result, which
        // Robolectric does not make (null), so the answer is left queued on the main looper.
        Intent logout;
        // Other services may be started before it, so started services are taken off the queue
        // until the TalkeyService one comes up.
        do
            logout = shadowOf(app).getNextStartedService();
        while (!TalkeyService.class.getName().equals(logout.getComponent().getClassName()));
        // Calling onHandleIntent directly on the test thread makes the logout request to the stub
        // server right away.
        Robolectric.buildService(TalkeyService.class, logout).create().get().onHandleIntent(logout);
        // This waits up to 10 s of real time for the answer to reach the main looper; the looper
        // is never idled afterwards.
        for (long end = System.currentTimeMillis() + 10000;
             shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        // The request carries the email and token stored before the logout, even though the
        // settings were cleared above.
        assertEquals("kim@example.com", server.lastRequest("/talkey/user/logout").get("email").getAsString());
        assertEquals("token-1", server.lastRequest("/talkey/user/logout").get("token").getAsString());
    }

    @Test
    public void soundScreenStoresItsSettingsAndSentReplyPlaysOnlyWhenOn() {
        // A one-element array acts as a counter the lambda can change. The provider is consulted
        // each time a MediaPlayer is given a data source, so the counter counts the sounds played.
        int[] played = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0]++;
            return new ShadowMediaPlayer.MediaInfo();
        });
        SoundSettingActivity a = Robolectric.buildActivity(SoundSettingActivity.class).setup().get();
        // The starting states are incoming sound off, sent sound on and vibrate on.
        assertEquals("[false, true, true]", checked(a, R.id.income_sound_toggle, R.id.sent_sound_toggle, R.id.vibrate_toggle));
        // One click each flips them, giving incoming sound on, sent sound off and vibrate off.
        for (int id : new int[]{R.id.income_sound_toggle, R.id.sent_sound_toggle, R.id.vibrate_toggle})
            click(a, id);
        assertEquals(settings.SOUND_ON, settings.getIncomeSound());
        assertEquals(settings.SOUND_OFF, settings.getSentSound());
        assertEquals(settings.SOUND_OFF, settings.getInVibe());

        receiveSms("Where are you now?");
        sendFromPopup("Almost home");
        // No player was given a source during either the incoming message or the reply while the
        // sent sound was off.
        assertEquals(0, played[0]);
        // With the sent sound on again, the second exchange plays exactly one sound.
        click(a, R.id.sent_sound_toggle);
        receiveSms("Are you there?");
        sendFromPopup("Yes");
        assertEquals(1, played[0]);
    }

    /** Types a reply in the pop-up on screen and sends it; the pop-up then closes. */
    private static void sendFromPopup(String reply) {
        // The newest window is the pop-up that receiveSms has just shown.
        View popup = windows().get(windows().size() - 1);
        popup.findViewById(R.id.text_button).performClick();
        ((EditText) popup.findViewById(R.id.text_send_ET)).setText(reply);
        popup.findViewById(R.id.text_send_bt).performClick();
        // Advancing the clock 1.5 s lets the send and the closing of the pop-up finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    // Appearance, bot, messengers, default replies, filters and the smart preset.

    private static void idleFor(long ms) {
        // Advancing the clock runs delayed tasks such as timeouts and animation steps, which
        // idle() alone leaves waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // This builds a single-pointer event whose down time equals its event time; it is recycled
        // into the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Types text into the open edit dialog and presses OK. */
    private static void enter(String text) {
        // The EditText sits in the dialog's own view, so it is found by searching the decor view.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter's items are read as Strings, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** The stored "index|text" set, in index order. */
    private static List<String> ordered(Set<String> stored) {
        // Each stored entry is "index|text"; for example "1|OK" puts OK in slot 1. The indexes
        // must run from 0 to size-1 with no gaps, or a slot is left null or out of range.
        String[] texts = new String[stored.size()];
        for (String item : stored)
            texts[Integer.parseInt(item.substring(0, item.indexOf('|')))] = item.substring(item.indexOf('|') + 1);
        return Arrays.asList(texts);
    }

    private static int drawn(ImageView view) {
        // The shadow reports the resource id the drawable was loaded from, so it can be compared
        // with the mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appearanceStoresChoicesAndTheSamplePopupFollowsThem() {
        AppearanceSettingActivity a = Robolectric.buildActivity(AppearanceSettingActivity.class).setup().get();
        // Black is checked when the screen first opens.
        assertEquals(R.mipmap.rec_check_black, drawn(a.findViewById(R.id.color_set_black)));
        click(a, R.id.color_set_navy);
        // Navy is stored as 2, and its check image replaces the plain one.
        assertEquals(2, settings.getColor());
        assertEquals(R.mipmap.rec_check_navy, drawn(a.findViewById(R.id.color_set_navy)));
        ((DiscreteSeekBar) a.findViewById(R.id.text_size_bar)).setProgress(5);
        ((DiscreteSeekBar) a.findViewById(R.id.transparency_bar)).setProgress(3);
        // Setting the progress in code stores the value straight away, without any touch.
        assertEquals(5, settings.getSize());
        assertEquals(3, settings.getTransparency());

        // None stores -1 and starts no service; peekNextStartedService looks at the queue without
        // removing anything from it.
        click(a, R.id.radio_none);
        assertEquals(-1, settings.getDisplay());
        assertNull(shadowOf(app).peekNextStartedService());

        // A size shows a sample pop-up in the stored look.
        click(a, R.id.radio_small);
        // Small stores 2 and unchecks the none option.
        assertEquals(2, settings.getDisplay());
        assertFalse(switchOf(a, R.id.radio_none).isChecked());
        // This runs the service the radio click started, then waits so that the sample pop-up gets
        // added.
        TestServer.runServices(TalkeyService.class);
        idleFor(500);
        FloatView sample = (FloatView) windows().get(windows().size() - 1);
        // The sample's alpha of 0.6 follows the transparency of 3 stored above.
        assertEquals(0.6f, sample.rootView.getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.minitext).getVisibility());
    }

    @Test
    public void seekBarShowsValueInBubbleWhileDraggingAndStoresIt() {
        AppearanceSettingActivity a = Robolectric.buildActivity(AppearanceSettingActivity.class).setup().get();
        DiscreteSeekBar bar = a.findViewById(R.id.text_size_bar);

        // Pressing at the left edge and dragging to the full width moves the bar to its top value
        // of 5.
        touch(bar, MotionEvent.ACTION_DOWN, 0, 10);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth(), 10);
        idleFor(300);
        // The bubble lives in a window of the activity's window manager, and it is the newest view
        // there.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        BubbleTextView bubble = find(windows.get(windows.size() - 1), BubbleTextView.class);
        assertEquals("5", bubble.getText().toString());
        // A scale of 1 means the opening animation finished within the 300 ms.
        assertEquals(1f, bubble.getScaleX(), 0.001f);
        // The size is already stored while the drag is still going on, before any ACTION_UP.
        assertEquals(5, settings.getSize());

        // Moving back to x=0 updates the bubble to 1 during the drag, and the release then stores
        // 1.
        touch(bar, MotionEvent.ACTION_MOVE, 0, 10);
        assertEquals("1", bubble.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 0, 10);
        idleFor(300);
        assertEquals(1, settings.getSize());
        // The bubble closes, and its window goes when the closing animation ends.
        assertNull(bubble.getParent().getParent());
    }

    @Test
    public void botSwitchStoresAndDisableAllClearsEveryConversation() {
        SharedPreferences prefs = app.getSharedPreferences("co.mirivik.app.talkey.user.Preferences", Context.MODE_PRIVATE);
        // Both records start with "e" set to true; disable-all must turn that to false on each one
        // and keep both records.
        prefs.edit().putStringSet("co.mirivik.app.talkey.user.RecList", new HashSet<>(Arrays.asList(
                "{\"b\":1,\"c\":\"Ann\",\"d\":3,\"e\":true}",
                "{\"b\":2,\"c\":\"Sam\",\"d\":5,\"e\":true}"))).apply();
        BotSettingActivity a = Robolectric.buildActivity(BotSettingActivity.class).setup().get();
        // The switch starts off, so a single click turns it on.
        assertFalse(switchOf(a, R.id.bot_onoff_toggle).isChecked());
        click(a, R.id.bot_onoff_toggle);
        assertTrue(settings.isBotShown());

        click(a, R.id.setting_bot_disable_all);
        Set<String> records = prefs.getStringSet("co.mirivik.app.talkey.user.RecList", null);
        assertEquals(2, records.size());
        for (String record : records)
            assertTrue(record, record.contains("\"e\":false"));
    }

    @Test
    public void defaultRepliesEditAddRefuseReorderResetAndBack() {
        settings.initMessageList(false);
        List<String> defaults = Arrays.asList(app.getResources().getStringArray(R.array.default_message));
        ActivityController<CustomReplyListActivity> controller = Robolectric.buildActivity(CustomReplyListActivity.class).setup();
        CustomReplyListActivity a = controller.get();
        DynamicListView list = a.findViewById(R.id.listview);
        assertEquals(defaults, rows(list));

        // A tap edits the row; the add button puts a new reply at the top.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        assertEquals(defaults.get(1), find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        enter("Thanks a lot");
        a.findViewById(R.id.multiple_actions).performClick();
        enter("On my way");
        // Editing row 1 and then adding at the top gives this list. It also shows that the first
        // default is OK, which the duplicate check below depends on.
        assertEquals(Arrays.asList("On my way", "OK", "Thanks a lot", defaults.get(2), defaults.get(3)), rows(list));

        // Blank and duplicate entries are refused.
        a.findViewById(R.id.multiple_actions).performClick();
        // Text made only of spaces is refused as blank, and OK is refused because it is already in
        // the list; either way the list still has five rows.
        enter("   ");
        assertEquals("The blank cannot be updated.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.multiple_actions).performClick();
        enter("OK");
        assertEquals("This sentence is already existed.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rows(list).size());

        // A long press picks the first row up; dragging it over the third row moves it there.
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // Holding past the tap and long-press timeouts, with 100 ms to spare, lets the long press
        // pick the row up.
        touch(list, MotionEvent.ACTION_DOWN, 10, first.getTop() + first.getHeight() / 2f);
        idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_MOVE, 10, third.getTop() + third.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, 10, third.getTop() + third.getHeight() / 2f);
        // Moving row 0 to row 2 turns [On my way, OK, Thanks a lot, …] into [OK, Thanks a lot, On
        // my way, …].
        List<String> moved = Arrays.asList("OK", "Thanks a lot", "On my way", defaults.get(2), defaults.get(3));
        assertEquals(moved, rows(list));
        // The screen is paused and resumed before the settings are read, and the order stored then
        // matches the order on screen.
        controller.pause().resume();
        assertEquals(moved, ordered(settings.getDefaultList()));

        // Reset restores the defaults and opens the screen again.
        click(a, R.id.default_reply_list_more_key);
        click(a, R.id.menu_reset);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reset finishes this screen and starts a new one, and the stored list goes back to the
        // defaults.
        controller.pause();
        assertTrue(a.isFinishing());
        assertEquals(CustomReplyListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(defaults, ordered(settings.getDefaultList()));

        CustomReplyListActivity again = Robolectric.buildActivity(CustomReplyListActivity.class).setup().get();
        // The back key finishes the new screen.
        click(again, R.id.default_reply_list_back_key);
        assertTrue(again.isFinishing());
    }

    @Test
    public void filterSwitchesAndPhrasesStoreAndHoldBackMatchingMessages() {
        ActivityController<FilterSettingActivity> controller = Robolectric.buildActivity(FilterSettingActivity.class).setup();
        FilterSettingActivity a = controller.get();
        // Both filters start off, so one click each turns them on.
        click(a, R.id.bad_words_toggle);
        click(a, R.id.imoji_toggle);
        assertTrue(settings.isWordFilter());
        assertTrue(settings.isEmoFilter());

        a.findViewById(R.id.filter_actions).performClick();
        enter("Secret");
        // The phrase is read from the settings only after the screen has paused.
        controller.pause();
        assertEquals(Arrays.asList("Secret"), ordered(settings.getFilterMessages()));

        TalkeyMessage m = new TalkeyMessage();
        m.from = "Ann";
        // The stored phrase is Secret, yet this lowercase text is still held back, so no service
        // is started for it.
        m.text = "the secret plan";
        settings.sendAutoReply(m, null);
        assertNull(shadowOf(app).getNextStartedService());
        // Text with no filtered phrase passes and starts TalkeyService.
        m.text = "Dinner at eight?";
        settings.sendAutoReply(m, null);
        assertEquals(TalkeyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messengerSwitchesStoreFlagsMissingAppsAreOffAndGuidesToggle() {
        // Only this one messenger package is installed, so its switch is on and enabled while the
        // other is off and disabled.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        MessengerSettingActivity a = Robolectric.buildActivity(MessengerSettingActivity.class).setup().get();
        assertEquals("[true, false]", checked(a, R.id.whatsapp_toggle, R.id.fb_toggle));
        assertTrue(switchOf(a, R.id.whatsapp_toggle).isEnabled());
        assertFalse(switchOf(a, R.id.fb_toggle).isEnabled());

        // Both clicked switches are stored off. The flag behind the disabled switch stays true.
        click(a, R.id.sms_toggle);
        click(a, R.id.whatsapp_toggle);
        assertFalse(settings.isSmsEnabled());
        assertFalse(settings.isWhatsappEnabled());
        assertTrue(settings.isFbEnabled());

        View guide = a.findViewById(R.id.whatsapp_guide);
        // The guide icon shows the guide on the first click and hides it on the second.
        click(a, R.id.whatsapp_guide_ic);
        assertEquals(View.VISIBLE, guide.getVisibility());
        click(a, R.id.whatsapp_guide_ic);
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void messengerInstalledWhileAwayCanBeTurnedOnAndLineTelegramGuidesToggle() {
        ActivityController<MessengerSettingActivity> c = Robolectric.buildActivity(MessengerSettingActivity.class).setup();
        MessengerSettingActivity a = c.get();
        // The switch is disabled while the package is missing. Installing it and then running the
        // full stop and restart cycle enables it when the screen comes back.
        assertFalse(switchOf(a, R.id.tele_toggle).isEnabled());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(app.getPackageManager()).installPackage(telegram);
        c.pause().stop().restart().start().resume();
        assertTrue(switchOf(a, R.id.tele_toggle).isEnabled());
        // The enabled switch takes the accent tint.
        assertEquals(a.getResources().getColor(R.color.colorAccent),
                ((SwitchButton) switchOf(a, R.id.tele_toggle)).getTintColor());

        click(a, R.id.line_guide_ic);
        click(a, R.id.tele_guide_ic);
        assertEquals(View.VISIBLE, a.findViewById(R.id.line_guide).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tele_guide).getVisibility());
    }

    /** The user's sent SMS, as the phone's SMS store answers. */
    private void sentSms(String... bodies) {
        // The cursor has a single BODY column with one row per body, and it answers queries on the
        // sent-SMS URI once READ_SMS is granted.
        RoboCursor sent = new RoboCursor();
        sent.setColumnNames(Arrays.asList(Telephony.Sms.BODY));
        Object[][] results = new Object[bodies.length][];
        for (int i = 0; i < bodies.length; i++)
            results[i] = new Object[]{bodies[i]};
        sent.setResults(results);
        shadowOf(app.getContentResolver()).setCursor(Telephony.Sms.Sent.CONTENT_URI, sent);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    }

    @Test
    public void smartPresetTurnsMostUsedSentMessagesIntoDefaultReplies() {
        // "ok" appears twice, plus once with a trailing space, and "On my way" twice. The preset
        // ranks them ok, On my way, See you soon, and LONG and "a|b" do not appear in it.
        sentSms("On my way", "ok", "See you soon", "ok ", "On my way", "ok",
                LONG, "a|b");
        // Setting up the analysis screen runs the analysis and stores its result.
        Robolectric.buildActivity(SmsAnalysis.class).setup();
        List<String> preset = Arrays.asList("ok", "On my way", "See you soon");
        assertEquals(preset, ordered(settings.getDefaultList()));

        CustomReplyListActivity list = Robolectric.buildActivity(CustomReplyListActivity.class).setup().get();
        assertEquals(preset, rows((ListView) list.findViewById(R.id.listview)));
    }

    @Test
    public void smartPresetKeepsRepliesWithoutPermissionOrShortSentMessages() {
        // sentSms is not called first, so READ_SMS is not granted and the screen asks for it.
        settings.initMessageList(false);
        Set<String> defaults = new HashSet<>(settings.getDefaultList());
        SmsAnalysis denied = Robolectric.buildActivity(SmsAnalysis.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_SMS, asked.requestedPermissions[0]);
        // Denying the request shows the no-permission status and leaves the stored replies
        // unchanged.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.sms_analysis_no_permission),
                ((TextView) denied.findViewById(R.id.sms_analysis_status)).getText().toString());
        assertEquals(defaults, settings.getDefaultList());

        // With only the long message sent, nothing qualifies, so the none status shows and the
        // replies are kept as they were.
        sentSms(LONG);
        SmsAnalysis none = Robolectric.buildActivity(SmsAnalysis.class).setup().get();
        assertEquals(none.getString(R.string.sms_analysis_none),
                ((TextView) none.findViewById(R.id.sms_analysis_status)).getText().toString());
        assertEquals(defaults, settings.getDefaultList());
    }
}
