/*
 * Robolectric tests for the voice conversation screen. Each test signs in with the app's test
 * account, and setUp starts a test server that tearDown stops. Speech is simulated through
 * ShadowSpeechRecognizer: a tap on the robot image starts or stops a recognizer, and results or
 * errors are pushed into the latest one. Work the activity posts to the main looper runs only when
 * the looper is idled, which click does after each tap.
 */
package co.mirivik.app.talkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The hidden voice conversation demo. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        AppSettings settings = new AppSettings(app);
        settings.setEmail(app.getString(R.string.test_id));
        settings.setToken(app.getString(R.string.test_token));
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Clicks the view, then idles the main looper so handlers posted by the click have run before
     * the caller asserts.
     */
    private static void click(ConversationActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers one recognition result to the most recently created recognizer, in the form its
     * listener would receive it.
     */
    private static void recognize(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void spokenTextGetsServerReplyInBalloon() {
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // With RECORD_AUDIO not granted, the activity asks for it when it starts.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        click(activity, R.id.robotIV);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is asked for US English.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognize("Thanks, where are you?");
        assertEquals("Thanks, where are you?", ((TextView) activity.findViewById(R.id.Spoken_result)).getText().toString());

        View teach = activity.findViewById(R.id.Teach);
        // The reply arrives through TalkeyService, so each poll runs the pending service starts;
        // the Teach button turning visible marks that the reply has been shown.
        TestServer.waitFor(() -> {
            TestServer.runServices(TalkeyService.class);
            return teach.getVisibility() == View.VISIBLE;
        });
        String balloon = ((TextView) activity.findViewById(R.id.TalkBallon)).getText().toString();
        // Any of these replies passes; the failure message shows the balloon text actually found.
        List<String> serverReplies = Arrays.asList("You're welcome", "No problem", "Anytime", "On my way", "I'm at home");
        assertTrue(balloon, serverReplies.contains(balloon));

        click(activity, R.id.Demo_back_key);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondTapStopsListeningAndErrorsShowPrompt() {
        // Granting the permission beforehand means no request is made, which the next assertion
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        TextView balloon = activity.findViewById(R.id.TalkBallon);

        click(activity, R.id.robotIV);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NO_MATCH is answered with the retry prompt.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Say again", balloon.getText().toString());

        // the session ended with the error: the next tap starts a new one, the tap after stops it
        click(activity, R.id.robotIV);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A different recognizer proves that the tap started a new session.
        assertNotSame(first, second);
        click(activity, R.id.robotIV);
        // The third tap creates no new recognizer; it stops the running one.
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        // ERROR_CLIENT after the stop returns the balloon to the idle prompt and leaves Teach
        // hidden.
        assertEquals("Tap me to talk", balloon.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Teach).getVisibility());
    }

    @Test
    public void teachDialogSendsAnswerToAnalytics() {
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        click(activity, R.id.robotIV);
        recognize("How is the weather");
        // Teach opens a dialog whose only input is the first child of the custom panel, and its
        // hint quotes the recognised question.
        click(activity, R.id.Teach);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("What is a proper reply to How is the weather?", input.getHint().toString());
        input.setText("Sunny and warm");
        // Confirming should log a Teach hit with the question as action and the typed answer as
        // label; the test polls because the hit may be recorded after the click returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TestServer.waitFor(() -> {
            for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getHits())
                if ("Teach".equals(hit.get("category")) && "How is the weather".equals(hit.get("action"))
                        && "Sunny and warm".equals(hit.get("label")))
                    return true;
            return false;
        });
    }
}
