/*
 * Robolectric tests for PopupActivity, which shows a different dialog depending on the suffix of
 * its intent action. Each test opens the activity with an action, reads the latest dialog's
 * message and presses one button, idling the main looper afterwards. It then checks the intents
 * StartTest.started() reports, the permissions requested, and whether the activity is finishing.
 * Permissions, installed packages and resolvable activities are set up through Robolectric shadows
 * of the application and the package manager.
 */
package co.mirivik.app.talkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.smsanal.SmsAnalysis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The system pop-ups PopupActivity picks by its intent action. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private PopupActivity open(String action) {
        // Every action is the app's message prefix plus the given suffix, such as PERMISSION or
        // RATING.
        return Robolectric.buildActivity(PopupActivity.class, new Intent("co.mirivik.app.talkey.message." + action)).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling lets work posted by the click handler finish before the caller looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // The dialog body is read from the standard android.R.id.message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void overlayAndAppDetailsPermissionDialogs() {
        PopupActivity popup = open("PERMISSION");
        assertEquals(app.getString(R.string.grant_explain), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent overlay = StartTest.started().get(0);
        // The overlay settings screen is opened for the app's own package.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:co.mirivik.app.talkey", overlay.getDataString());
        assertTrue(popup.isFinishing());

        PopupActivity other = open("PERMISSION_OTHER");
        assertEquals(app.getString(R.string.permission_warning), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The second permission dialog leads instead to the app-details settings, with a package
        // URI built by Uri.fromParts.
        Intent details = StartTest.started().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", "co.mirivik.app.talkey", null), details.getData());
        assertTrue(other.isFinishing());
    }

    @Test
    public void smsPermissionsAskedOnlyWhereMissing() {
        PopupActivity popup = open("B_PERMISSION");
        press(DialogInterface.BUTTON_POSITIVE);
        // both missing: one request holds both (a second one would be dropped)
        ShadowActivity.PermissionsRequest last = shadowOf(popup).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}, last.requestedPermissions);
        assertEquals(100, last.requestCode);
        assertTrue(popup.isFinishing());

        // With READ_CONTACTS granted, only READ_SMS is still missing, so the request lists it
        // alone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PopupActivity smsOnly = open("B_PERMISSION");
        press(DialogInterface.BUTTON_POSITIVE);
        last = shadowOf(smsOnly).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS}, last.requestedPermissions);
        // The request code is 100 whichever permissions the request lists.
        assertEquals(100, last.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // With both permissions granted nothing is requested, yet the pop-up still closes.
        PopupActivity none = open("B_PERMISSION");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(none).getLastRequestedPermission());
        assertTrue(none.isFinishing());
    }

    @Test
    public void ratingOpensStoreOrWebPage() {
        PopupActivity rating = open("RATING");
        press(DialogInterface.BUTTON_POSITIVE);
        // By default Robolectric records every start without checking that an activity resolves
        // it, so the market link is what gets recorded.
        assertEquals("market://details?id=co.mirivik.app.talkey", StartTest.started().get(0).getDataString());
        assertTrue(rating.isFinishing());

        // no store app answers: the web page
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=co.mirivik.app.talkey"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        open("RATING");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), StartTest.started().get(0).getDataString());

        PopupActivity notNow = open("RATING");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Not now dismisses the dialog, opens nothing and closes the pop-up.
        assertFalse(dialog().isShowing());
        assertTrue(StartTest.started().isEmpty());
        assertTrue(notNow.isFinishing());
    }

    @Test
    public void autoPresetButtons() {
        // The setting is read through a separate AppSettings, so the assertions see what the
        // activity stored.
        AppSettings settings = new AppSettings(app);
        // every button also closes the pop-up screen
        PopupActivity notNow = open("AUTO_PRESET");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        // Not now leaves auto preset off.
        assertFalse(settings.isAutoPreset());
        assertTrue(notNow.isFinishing());

        PopupActivity ignore = open("AUTO_PRESET");
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button turns auto preset on without opening anything.
        assertTrue(settings.isAutoPreset());
        assertTrue(StartTest.started().isEmpty());
        assertTrue(ignore.isFinishing());

        // Reset to off, so the next assertion shows that the positive button itself turns it on.
        settings.setAutoPreset(false);
        PopupActivity letsTry = open("AUTO_PRESET");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isAutoPreset());
        // The positive button also starts SmsAnalysis by explicit component.
        assertEquals(SmsAnalysis.class.getName(), StartTest.started().get(0).getComponent().getClassName());
        assertTrue(letsTry.isFinishing());
    }

    @Test
    public void oldPackageInstalledPromptsItsUninstall() {
        PackageInfo beta = new PackageInfo();
        beta.packageName = "co.mirivik.talkey";
        // Installing the old package name is what makes MainActivity start the check pop-up.
        shadowOf(app.getPackageManager()).installPackage(beta);
        Robolectric.buildActivity(MainActivity.class).setup();
        // StartTest.find picks the PopupActivity start with the BETA_CHECK action out of the
        // recorded starts.
        Intent check = StartTest.find(StartTest.started(), PopupActivity.class, "co.mirivik.app.talkey.message.BETA_CHECK");

        // The pop-up is built from that very intent, so it runs the way MainActivity launched it.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, check).setup().get();
        assertEquals(app.getString(R.string.beta_delete_text), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent delete = StartTest.started().get(0);
        // The positive button asks the system to uninstall the old package.
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:co.mirivik.talkey", delete.getDataString());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void sendShowsReplyAndUnknownActionCloses() {
        Intent send = new Intent("co.mirivik.app.talkey.message.SEND").putExtra("text", "See you at six");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, send).setup().get();
        // The text extra becomes the dialog message, and the pop-up stays open until the button is
        // pressed.
        assertEquals("See you at six", message());
        assertFalse(popup.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(popup.isFinishing());

        // An unknown action suffix and an intent with no action both finish the activity at once.
        assertTrue(open("NOTHING").isFinishing());
        assertTrue(Robolectric.buildActivity(PopupActivity.class).setup().get().isFinishing());
    }
}
