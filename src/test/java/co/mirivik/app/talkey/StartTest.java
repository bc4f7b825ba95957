/*
 * Robolectric tests that drive MainActivity and WelcomeActivity through real lifecycles, after
 * first preparing AppSettings and the "MainActivity" preferences file. Each test then reads
 * Robolectric's shadow queues to see which activities and services were started. started() drains
 * the activity-start queue, so each call returns only the starts made since the previous call, and
 * find() picks the first matching intent from that list. Delays such as the logo wait and the
 * back-press expiry are reached by advancing the paused main looper, not by sleeping.
 * MainActivity.pager is static, so each assertion on it reads the pager of the activity built most
 * recently.
 */
package co.mirivik.app.talkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.settings.MessengerSettingActivity;
import co.mirivik.app.talkey.settings.SettingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher's routing, the tour, the consent pages, the main page and the welcome page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives every test a fresh application, so each test starts with no account,
        // no tour flag and no consent until it writes them here.
        settings = new AppSettings(app);
    }

    /**
     * Storing an email and a token counts as having an account: with them the launcher does not go
     * to WelcomeActivity (compare the first test).
     */
    private void storeAccount() {
        settings.setEmail("user@example.com");
        settings.setToken("token-1");
    }

    private static void idle() {
        // idle() runs only tasks that are already due on the paused looper; tasks posted with a
        // delay need idleFor with a long enough duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every activity start so far (activity and application context), oldest first. */
    static List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            list.add(i);
        return list;
    }

    /**
     * A null cls or null action matches anything. With cls null the component is never read, which
     * lets this match implicit intents such as the market link that have no component.
     */
    static Intent find(List<Intent> intents, Class<?> cls, String action) {
        for (Intent i : intents)
            if ((cls == null || cls.getName().equals(i.getComponent().getClassName())) && (action == null || action.equals(i.getAction())))
                return i;
        return null;
    }

    private static void click(MainActivity activity, int id) {
        // Idling after the click lets work the handler posted run before the test asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Account stored, tour taken, consent and access given: the logo page leads to the main page. */
    private ActivityController<MainActivity> launchToMainPage() {
        storeAccount();
        // Writes the tour flag straight into the preferences file the activity reads, the same
        // flag the activity sets itself once the short tour starts.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("isTakenTour", true).commit();
        // A value of 1 is what a ticked consent box stores (see the consent steps, where unticked
        // stores 2).
        settings.setLogAccepted(1);
        settings.setNotiAccess(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 1500 ms lets the logo page's delay pass so the activity can route onward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Pager indices as these tests use them: 0 to 2 short tour, 3 consent, 4 notification
        // access, 5 wear app, 6 main page, 7 logo.
        assertEquals(6, MainActivity.pager.getCurrentItem());
        return controller;
    }

    @Test
    public void launchWithoutAccountShowsLogoThenWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account the activity first shows the logo page (7) and has started nothing yet.
        assertEquals(7, MainActivity.pager.getCurrentItem());
        assertNull(find(started(), WelcomeActivity.class, null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Only after the 1500 ms delay does it start WelcomeActivity and finish itself.
        assertNotNull(find(started(), WelcomeActivity.class, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstTourConsentAndWearPages() {
        storeAccount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the short tour with its page dots; it counts as taken once started
        assertEquals(3, MainActivity.pager.getAdapter().getCount());
        // The tour flag is already true after setup, although the user has not finished the tour.
        assertTrue(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("isTakenTour", false));
        MainActivity.pager.setCurrentItem(2);
        idle();
        assertEquals(1.0f, activity.findViewById(R.id.tour_page_ind_2).getAlpha(), 0);
        // Unselected dots sit at 0.3 alpha; the tolerance covers float rounding.
        assertEquals(0.3f, activity.findViewById(R.id.tour_page_ind_0).getAlpha(), 0.001);
        click(activity, R.id.bt_sample);
        assertNotNull(find(started(), SampleMessageActivity.class, null));

        // bt_main: the consent page of the full tour; not ticked and no access -> the access page
        click(activity, R.id.bt_main);
        assertEquals(3, MainActivity.pager.getCurrentItem());
        // Full-tour pages hide the short tour's dots.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tour_page_ind_0).getVisibility());
        click(activity, R.id.bt_next);
        // Next with the box unticked stores 2 and, with no notification access, moves to the
        // access page (4).
        assertEquals(2, settings.getLogAccepted());
        assertEquals(4, MainActivity.pager.getCurrentItem());
        // no wear app: skip goes on to the wear page
        click(activity, R.id.bt_skip);
        assertEquals(5, MainActivity.pager.getCurrentItem());

        // ticked, access granted, no wear app -> the wear page again
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".service.NotificationListener");
        // goToPage jumps back to the consent page without running the tour again.
        activity.goToPage(3);
        idle();
        ((CheckBox) activity.findViewById(R.id.checkbox_agree)).setChecked(true);
        click(activity, R.id.bt_next);
        assertEquals(1, settings.getLogAccepted());
        assertEquals(5, MainActivity.pager.getCurrentItem());

        click(activity, R.id.bt_wear_install);
        // The install button sets notification access in AppSettings, moves to the main page and
        // fires an implicit ACTION_VIEW to the store, which find matches with a null class.
        assertTrue(settings.getNotiAccess());
        assertEquals(6, MainActivity.pager.getCurrentItem());
        assertEquals("market://details?id=com.google.android.wearable.app",
                find(started(), null, Intent.ACTION_VIEW).getDataString());
        activity.goToPage(5);
        idle();
        click(activity, R.id.bt_wear_skip);
        assertEquals(6, MainActivity.pager.getCurrentItem());

        // with the wear app and the flag, skip goes straight to the main page
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        // Registering a PackageInfo with the wear app's package name makes the app see it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(wear);
        activity.goToPage(4);
        idle();
        click(activity, R.id.bt_skip);
        assertEquals(6, MainActivity.pager.getCurrentItem());
    }

    @Test
    public void mainPageButtonsVisitsAndBack() {
        // Ten replies are stored before launch, and the main page's saved-time text is checked
        // against them.
        for (int i = 0; i < 10; i++)
            settings.incrementReplyCount();
        // The visit counter starts at 20; the rating pop-up is offered on the 20th visit.
        settings.setRate(20);
        ActivityController<MainActivity> controller = launchToMainPage();
        MainActivity activity = controller.get();
        // the 20th visit offers the rating; overlay and SMS/contacts permissions are missing
        List<Intent> popups = started();
        for (String action : new String[] {"RATING", "PERMISSION", "B_PERMISSION"})
            assertNotNull(find(popups, PopupActivity.class, "co.mirivik.app.talkey.message." + action));
        // 20 % 3 is 2, so the first visit does not offer the smart preset.
        assertNull(find(popups, PopupActivity.class, "co.mirivik.app.talkey.message.AUTO_PRESET"));

        assertEquals("You saved 3 minutes with Talkey", ((TextView) activity.findViewById(R.id.save_time_tv)).getText().toString());
        // the visit is counted and the connection check goes to RemoteService
        assertEquals(21, settings.getRate());
        List<Intent> services = new ArrayList<>();
        // Drains every service start; only the connection check is asserted.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            services.add(i);
        assertNotNull(find(services, RemoteService.class, "co.mirivik.app.talkey.message.CHECK"));
        // Pausing and resuming counts as a new visit, taking the count to 22.
        controller.pause().resume();
        idle();
        assertEquals(22, settings.getRate());
        // 21 % 3 == 0: this visit also offers the smart preset
        assertNotNull(find(started(), PopupActivity.class, "co.mirivik.app.talkey.message.AUTO_PRESET"));
        click(activity, R.id.textview_setting);
        assertNotNull(find(started(), SettingActivity.class, null));
        click(activity, R.id.trouble_layout);
        assertNotNull(find(started(), MessengerSettingActivity.class, null));

        click(activity, R.id.textview_take_a_tour);
        Intent tour = find(started(), MainActivity.class, null);
        // Defaulting to true makes the assertion prove that the extra is present and set to false.
        assertFalse(tour.getBooleanExtra("check", true));

        // back on the main page needs two presses
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // the restarted activity takes the short tour again
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tour).setup().get();
        idle();
        assertEquals(3, MainActivity.pager.getAdapter().getCount());
        assertEquals(0, MainActivity.pager.getCurrentItem());
        assertFalse(again.isFinishing());
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainOnTheResumeAfterTheDialog() {
        ActivityController<MainActivity> controller = launchToMainPage();
        MainActivity activity = controller.get();
        // back from the explanation pop-up: the system dialog asks
        controller.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(19, asked.requestCode);

        // the user denies; closing the dialog resumes the page, which does not ask at once again
        controller.pause();
        // One denial for each requested permission, so the arrays match in length.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(19, asked.requestedPermissions, denied);
        controller.resume();
        // The same request object means no new request was made on this resume.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // a later visit asks again
        controller.pause().resume();
        // A new request object shows that this later visit asked again.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hiddenTapsToggleUnlockAndOpenConversation() {
        MainActivity activity = launchToMainPage().get();
        // The starting value is read first, so the test checks that the flag toggles rather than
        // expecting a fixed value.
        boolean unlock = settings.isUnlock();
        for (int i = 0; i < 9; i++)
            click(activity, R.id.talkey_main_title);
        assertEquals(unlock, settings.isUnlock());
        click(activity, R.id.talkey_main_title);
        assertEquals(!unlock, settings.isUnlock());
        // taps past the tenth leave it alone
        click(activity, R.id.talkey_main_title);
        // An eleventh tap keeps the value the tenth set.
        assertEquals(!unlock, settings.isUnlock());

        // A second activity starts its own tap count; started() then drops the pop-ups that
        // launching it queued.
        MainActivity other = launchToMainPage().get();
        started();
        for (int i = 0; i < 4; i++)
            click(other, R.id.once_you_take_a_tour);
        assertNull(find(started(), ConversationActivity.class, null));
        click(other, R.id.once_you_take_a_tour);
        // The fifth tap opens ConversationActivity; four taps do not.
        assertNotNull(find(started(), ConversationActivity.class, null));
    }

    @Test
    public void welcomeNeedsTwoBacksAndNextOpensSamples() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onBackPressed();
        // the first press expires after two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());

        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        next.findViewById(R.id.bt_next).performClick();
        // Next opens the sample messages with the NO_LOGIN action and closes the welcome page.
        assertNotNull(find(started(), SampleMessageActivity.class, "co.mirivik.app.talkey.message.NO_LOGIN"));
        assertTrue(next.isFinishing());
    }
}
