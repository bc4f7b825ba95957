/*
 * Robolectric tests of the subscription upsell: the SubsGuide screen, the upgrade banner on
 * incoming-message pop-ups, the multi-language switch in settings, and the upgrade flag sent with
 * reply requests. Each test shapes what the store holds through
 * InAppBillingService.recordPurchase, then drives activities and checks button text, visibilities,
 * toasts and the flags in AppSettings. setUp empties the store and makes AsyncTask work run
 * inline, so once the main looper is idled the checks have finished. tearDown undoes both so other
 * test classes see neither. Purchase flows go through storeAnswers, which plays the store's
 * purchase screen for whichever activity started it.
 */
package co.mirivik.app.talkey.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mirivik.app.talkey.IncomingWhatsApp;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.settings.SettingActivity;
import co.mirivik.app.talkey.stub.ApiServer;
import co.mirivik.app.talkey.views.SubsGuide;

import com.android.vending.billing.InAppBillingService;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Subscription upsell and purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Application app;
    /**
     * Shares storage with the app code: flags set here are seen by the activities, and flags they
     * store are read back here.
     */
    private AppSettings prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppSettings(app);
        // Drops purchases recorded by an earlier test, so each test starts with nothing bought.
        InAppBillingService.reset();
        // the checks' background work runs where the test can wait for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Undoes the inline executor from setUp so it does not carry over into other test classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
        InAppBillingService.reset();
    }

    private SubsGuide openGuide(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs what the inline background work posted back, so the button already reflects the
        // check when the caller reads it.
        SubsGuide guide = Robolectric.buildActivity(SubsGuide.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    private String upgradeText(Activity a) {
        return ((TextView) a.findViewById(R.id.bt_upgrade)).getText().toString();
    }

    /** The store's purchase screen answers the flow the activity started; its result comes back. */
    private void storeAnswers(Activity a, String sku) {
        // Fails with a NullPointerException if the activity started nothing for result, and fails
        // the assertion if it asked for another sku. InAppBillingService.answer builds the result
        // from what has been recorded so far, and receiveResult routes it into the activity's
        // onActivityResult.
        ShadowActivity.IntentForResult buy = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(sku, buy.intent.getStringExtra("sku"));
        Instrumentation.ActivityResult r = InAppBillingService.answer(buy.intent);
        shadowOf(a).receiveResult(buy.intent, r.getResultCode(), r.getResultData());
    }

    @Test
    public void guideFromSettingsChecksTheSubscription() {
        // Starting with the flag set shows that the check also clears it: with only another
        // product bought it ends up false.
        prefs.setUpSubs(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_extend_reply).performClick();
        // The intent from the settings row is kept so the guide can be opened twice with it, once
        // for each store state.
        Intent fromSettings = shadowOf(settings).getNextStartedActivity();

        // another product does not count
        InAppBillingService.recordPurchase("ms_multi_language");
        SubsGuide guide = openGuide(fromSettings);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.bt_upgrade).getVisibility());
        assertEquals(app.getString(R.string.subs_guide_upgrade), upgradeText(guide));
        assertFalse(prefs.isUpSubs());

        // Opening a fresh guide reruns the check, now with the subscription sku recorded.
        InAppBillingService.recordPurchase("extend_replies_subs");
        guide = openGuide(fromSettings);
        assertEquals(app.getString(R.string.thx), upgradeText(guide));
        assertTrue(prefs.isUpSubs());
    }

    @Test
    public void upgradeButtonRunsThePurchaseFlow() {
        // Opened directly, not from settings; the purchase flow is the same.
        SubsGuide guide = openGuide(new Intent(app, SubsGuide.class));

        guide.findViewById(R.id.bt_upgrade).performClick();
        // Nothing is recorded yet, so the store's answer leaves the flag false and shows no toast.
        storeAnswers(guide, "extend_replies_subs");
        assertFalse(prefs.isUpSubs());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Second round: with the sku recorded, the same answer path gives the success toast, the
        // thanks text and the flag.
        InAppBillingService.recordPurchase("extend_replies_subs");
        guide.findViewById(R.id.bt_upgrade).performClick();
        storeAnswers(guide, "extend_replies_subs");
        assertEquals(app.getString(R.string.purchase_up_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.thx), upgradeText(guide));
        assertTrue(prefs.isUpSubs());
    }

    @Test
    public void popupBannerFollowsTheHourlyCheck() {
        ApiServer server = TestServer.start();
        try {
            IncomingWhatsApp.prepare();
            // Storing the next hour, never the current one, makes the pop-up run the store check.
            // The modulo keeps the value in 0..23; at hour 23 it stores 0.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            prefs.setDate((hour + 1) % 24);
            IncomingWhatsApp.receive();
            View banner = IncomingWhatsApp.popup().findViewById(R.id.upgrade_layout);
            assertEquals(View.VISIBLE, banner.getVisibility());
            // the banner opens the guide
            banner.performClick();
            assertEquals(SubsGuide.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // bought meanwhile: within the same hour the pop-up does not ask the store again
            InAppBillingService.recordPurchase("extend_replies_subs");
            // The first pop-up's check evidently stored the current hour: this receive does not
            // query the store, so the purchase is not seen yet.
            IncomingWhatsApp.receive();
            assertFalse(prefs.isUpSubs());
            assertEquals(View.VISIBLE, IncomingWhatsApp.popup().findViewById(R.id.upgrade_layout).getVisibility());

            // an hour on, it checks again; the next pop-up has no banner
            prefs.setDate((hour + 1) % 24);
            // This pop-up runs the check and stores the flag. The banner is read from the pop-up
            // after it.
            IncomingWhatsApp.receive();
            assertTrue(prefs.isUpSubs());
            IncomingWhatsApp.receive();
            assertEquals(View.GONE, IncomingWhatsApp.popup().findViewById(R.id.upgrade_layout).getVisibility());
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void multiLanguageNeedsItsPurchase() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets the settings screen's own purchase check finish before the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, settings.findViewById(R.id.multi_lang_switch).getVisibility());
        settings.findViewById(R.id.setting_multi_lang).performClick();
        // With nothing recorded the store's answer leaves the switch hidden.
        storeAnswers(settings, "ms_multi_language");
        assertEquals(View.GONE, settings.findViewById(R.id.multi_lang_switch).getVisibility());

        InAppBillingService.recordPurchase("ms_multi_language");
        // A fresh settings screen is built because the switch is decided when the screen is set
        // up, after the purchase is recorded.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.multi_lang_switch).getVisibility());
    }

    @Test
    public void replyRequestTellsTheSubscription() {
        ApiServer server = TestServer.start();
        try {
            IncomingWhatsApp.prepare();
            // Storing the current hour keeps the pop-up from running the store check, so isUpSubs
            // stays as the test sets it.
            prefs.setDate(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            IncomingWhatsApp.receive();
            assertFalse(upgraded(server));
            prefs.setUpSubs(true);
            IncomingWhatsApp.receive();
            assertTrue(upgraded(server));
            prefs.setUpSubs(false);
            // The unlock flag alone also makes the request report the upgrade.
            prefs.setUnlock(true);
            IncomingWhatsApp.receive();
            assertTrue(upgraded(server));
        } finally {
            TestServer.stop(server);
        }
    }

    private static boolean upgraded(ApiServer server) {
        // Reads the meta flag from the last body posted to the reply endpoint. It throws if no
        // such request was seen or the field is missing.
        return server.lastRequest("/talkey/reply").getAsJsonObject("meta").get("is_sr_upgraded").getAsBoolean();
    }
}
