/*
 * Robolectric tests of the Eula activity. setup() makes it show an AlertDialog, and each test
 * answers that dialog through the shadow of the latest dialog. It then checks AppSettings, whether
 * the activity is finishing and which activity was started. Accepting must show the eula.txt
 * asset, store acceptance and finish; refusing or cancelling must ask to uninstall the app's own
 * package and leave acceptance unset.
 */
package co.mirivik.app.talkey.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.service.AppSettings;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The EULA screen. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    /**
     * Clicks a button of the dialog shown last, then runs the main looper so that work the click
     * posts (saving, finishing, starting an intent) is done before the caller asserts.
     */
    private static AlertDialog press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void acceptStoresItAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String terms;
        try (InputStream in = app.getAssets().open("eula.txt")) {
            // The \A delimiter makes next() return the whole stream as one token; both sides are
            // trimmed for the comparison below, so whitespace at either end of the text doesn't
            // count.
            terms = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertEquals(terms.trim(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim());

        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new AppSettings(app).isEulaAccepted());
        assertTrue(eula.isFinishing());

        // accepted: no dialog the next time
        ShadowDialog.reset();
        // reset() drops the dialog kept from the first launch, so a null below means this second
        // launch showed none.
        Robolectric.buildActivity(Eula.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refuseOrCancelPromptsUninstall() {
        Application app = RuntimeEnvironment.getApplication();
        Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:co.mirivik.app.talkey", delete.getDataString());
        assertTrue(eula.isFinishing());
        assertFalse(new AppSettings(app).isEulaAccepted());

        // A new instance checks that cancelling the dialog, rather than pressing a button, also
        // leads to the uninstall prompt and finishes.
        Eula cancelled = Robolectric.buildActivity(Eula.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(cancelled.isFinishing());
    }
}
