/*
 * Robolectric tests of sign-up and sign-in by email, Google and Facebook, played end to end
 * against the test ApiServer. LoginActivity starts the Google and Facebook activities for result
 * with request code 2000, and the tests play the OS: they build those activities from the started
 * intent, answer the account picker, and return the result with returnTo. Requests handed to
 * TalkeyService are run with TestServer.runServices, and TestServer.waitFor polls until the
 * background work shows its effect. Assertions read the stored account through AppSettings and
 * check that MainActivity comes next. The PendingResults shadows route createPendingResult through
 * broadcasts, so a PendingIntent the activity hands out reaches its onActivityResult when sent.
 */
package co.mirivik.app.talkey.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.mirivik.app.talkey.MainActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.WelcomeActivity;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.stub.ApiServer;

import com.facebook.Session;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sign up and sign in by email, Google and Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginTest.PendingResults.class, LoginTest.FragmentPendingResults.class})
public class LoginTest {

    /**
     * Plays the OS for Activity.createPendingResult: sending the PendingIntent hands its code and
     * intent to the activity's onActivityResult on the main thread.
     */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {
        /**
         * One receiver per request code for this activity. A newer call for the same code replaces
         * and unregisters the older receiver, so only the latest PendingIntent delivers.
         */
        private final Map<Integer, BroadcastReceiver> receivers = new HashMap<>();
        @RealObject private Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            // The action is unique per activity instance and request code, so results meant for
            // one activity, such as the instance destroyed by a recreate, never reach another.
            String action = "pending-result/" + System.identityHashCode(activity) + "/" + requestCode;
            final Activity target = activity;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    // onActivityResult is protected, hence the reflective call. The broadcast's
                    // result code is passed on as the activity result code, and the received
                    // intent carries the data.
                    ReflectionHelpers.callInstanceMethod(Activity.class, target, "onActivityResult",
                            ClassParameter.from(int.class, requestCode),
                            ClassParameter.from(int.class, getResultCode()),
                            ClassParameter.from(Intent.class, result));
                }
            };
            Context app = RuntimeEnvironment.getApplication();
            // Replacing the map entry, unregistering the old receiver and registering the new one
            // happen under one lock, so the map and the registered receivers stay in step.
            synchronized (receivers) {
                BroadcastReceiver old = receivers.put(requestCode, receiver);
                if (old != null) app.unregisterReceiver(old);
                // Registered on the application, not the activity, so the receiver outlives the
                // activity's own context.
                app.registerReceiver(receiver, new IntentFilter(action));
            }
            // Extras of the given data are copied into the broadcast intent, and the request code
            // and flags pass through to getBroadcast.
            return PendingIntent.getBroadcast(app, requestCode, new Intent(action).putExtras(data), flags);
        }
    }

    /**
     * The same for LoginActivity, which extends FragmentActivity directly: its shadow is made in
     * FragmentActivity's constructor, and a shadow made there for an earlier test class would not
     * be a PendingResults.
     */
    @Implements(FragmentActivity.class)
    public static class FragmentPendingResults extends PendingResults {
    }

    private Context context;
    private AppSettings settings;
    private ApiServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        settings = new AppSettings(context);
        // Clears a Facebook session an earlier test left active, so each test starts signed out.
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    // Email sign-up; an empty field or a rejected EULA sends nothing.
    @Test
    public void emailSignUpStoresAccountAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty password is refused with a toast before the EULA dialog is ever shown.
        type(login, "ann@example.com", "");
        login.findViewById(R.id.button_sign_up_with_email).performClick();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(login, "ann@example.com", "secret");
        login.findViewById(R.id.button_sign_up_with_email).performClick();
        // Declining the EULA starts no service, so no request reaches the server.
        eula(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The third click shows the EULA again; signUp accepts it this time.
        login.findViewById(R.id.button_sign_up_with_email).performClick();
        signUp(login);

        assertEquals("ann@example.com", settings.getEmail());
        assertFalse(settings.getToken().isEmpty());
        // Login kind is 3 after email sign-up, 2 after Google and 1 after Facebook, as the other
        // tests assert.
        assertEquals(3, settings.getLogin());
        // The password is sent to the server as typed.
        assertEquals("secret", server.lastRequest("/talkey/user/sign-up/email").get("password").getAsString());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.button_show_eula).performClick();
        // The terms dialog's custom frame holds a WebView as its first child.
        WebView terms = (WebView) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/terms_of_service.html", shadowOf(terms).getLastLoadedUrl());
    }

    // Rotated while the sign-up runs: the answer reaches the new screen, which shows the
    // email check while no email is stored yet.
    @Test
    public void signUpAnswerAfterRotationShowsEmailCheck() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        type(controller.get(), "gil@example.com", "pw");
        controller.get().findViewById(R.id.button_sign_up_with_email).performClick();
        eula(DialogInterface.BUTTON_POSITIVE);
        // recreate destroys this instance and builds a new one, as a rotation would.
        LoginActivity login = controller.recreate().get();

        // Called directly on the new instance because a pending result made by the old instance
        // targets only the old one. Request and result code 1000 with the email and password
        // extras is the answer shape these tests expect from sign-up.
        login.onActivityResult(1000, 1000, new Intent().putExtra("email", "gil@example.com").putExtra("password", "pw"));
        ShadowLooper.idleMainLooper();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EmailCheckFragment);
        assertFalse(login.isFinishing());
    }

    // Sign-in from the email check screen; a wrong password shows the server's error.
    @Test
    public void emailCheckSignInChecksPassword() throws Exception {
        // Registers the account straight at the server over HTTP, so only the sign-in path of the
        // app is exercised.
        post("/talkey/user/sign-up/email", "{\"email\":\"bo@example.com\",\"password\":\"right\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        pressOk(login, EmailCheckFragment.newInstance("bo@example.com", "wrong"));
        // The lower-case text comes from the server, unlike the app's own "Wrong password" toast
        // in the sign-up test.
        TestServer.waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.getToken().isEmpty());
        assertFalse(login.isFinishing());

        pressOk(login, EmailCheckFragment.newInstance("bo@example.com", "right"));
        TestServer.waitFor(login::isFinishing);
        assertEquals("bo@example.com", settings.getEmail());
        assertFalse(settings.getToken().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // Google sign-in with an account the device holds.
    @Test
    public void googleSignInSendsTokenAndStoresName() {
        Account account = new Account("cy@gmail.com", "com.google");
        // The account and its "name" user data live in the shadow AccountManager, which is where
        // the stored name is expected to come from.
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setUserData(account, "name", "Cy Park");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GoogleLoginActivity google = startThirdParty(login, R.id.button_sign_up_with_google, GoogleLoginActivity.class);

        pickAccount(google, "cy@gmail.com");
        // A recorded service start shows the token was obtained and the login request queued; only
        // then is there work for runServices.
        TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        TestServer.runServices(TalkeyService.class);
        // Waits for both the activity finishing and the name being stored, since the background
        // work may complete them in either order.
        TestServer.waitFor(() -> google.isFinishing() && !settings.getName().isEmpty());

        JsonObject sent = server.lastRequest("/talkey/user/login/google");
        assertEquals("cy@gmail.com", sent.get("email").getAsString());
        assertTrue(sent.get("token").getAsString().startsWith("ya29."));
        assertEquals("Cy Park", settings.getName());
        assertEquals(2, settings.getLogin());
        assertEquals("cy@gmail.com", settings.getEmail());
        returnTo(login, google);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // Errors: no account picked, or an account the device does not hold (token refused).
    @Test
    public void googleWithoutAccountEndsWithError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GoogleLoginActivity google = startThirdParty(login, R.id.button_sign_up_with_google, GoogleLoginActivity.class);
        // The account picker is answered with RESULT_CANCELED and no data.
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(google.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(google).getResultCode());
        assertEquals("", shadowOf(google).getResultIntent().getStringExtra("error"));

        GoogleLoginActivity refused = startThirdParty(login, R.id.button_sign_up_with_google, GoogleLoginActivity.class);
        // This account was never added to the AccountManager, so the token request is refused.
        pickAccount(refused, "nobody@gmail.com");
        TestServer.waitFor(refused::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        returnTo(login, refused);
        assertEquals("Can't login with Google", ShadowToast.getTextOfLatestToast());
        // Nothing is queued for the server, and no token is stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(login.isFinishing());
        assertTrue(settings.getToken().isEmpty());
    }

    // Facebook session, /me, /login/facebook.
    @Test
    public void facebookSignInStoresPictureAndOpensMain() {
        facebookUser("{\"id\":\"4711\",\"name\":\"Dee Fox\",\"email\":\"dee@example.com\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FacebookLoginActivity facebook = facebookSignIn(login);

        JsonObject sent = server.lastRequest("/talkey/user/login/facebook");
        assertEquals("dee@example.com", sent.get("email").getAsString());
        assertTrue(sent.get("token").getAsString().startsWith("EAA."));
        assertEquals("dee@example.com", settings.getEmail());
        assertFalse(settings.getToken().isEmpty());
        // The picture URL is built from the Graph id of the seeded user, with type=large.
        assertEquals("http://graph.facebook.com/4711/picture?type=large", settings.getPicUrl());
        assertEquals(1, settings.getLogin());
        returnTo(login, facebook);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // Rule: a Facebook user without an email signs in by Graph id and the name is stored.
    @Test
    public void facebookUserWithoutEmailUsesIdAndName() {
        facebookUser("{\"id\":\"815\",\"name\":\"Eve Ng\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebookSignIn(login);

        // With no email in the user data, the Graph id goes in the email field and is also stored
        // as the email.
        assertEquals("815", server.lastRequest("/talkey/user/login/facebook").get("email").getAsString());
        assertEquals("Eve Ng", settings.getName());
        assertEquals("815", settings.getEmail());
    }

    // After sign-in the next launch goes past the welcome screen.
    @Test
    public void launchAfterSignInSkipsWelcome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "fay@example.com", "pw");
        login.findViewById(R.id.button_sign_up_with_email).performClick();
        signUp(login);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted up to three seconds ahead, so any delayed navigation from MainActivity
        // has happened before the check.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Either nothing was started or something other than the welcome screen.
        assertTrue(next == null || !WelcomeActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
    }

    private static void eula(int button) {
        // The dialog must be showing; clicking a hidden one would prove nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling runs what the click posted, such as starting the sign-up service.
        ShadowLooper.idleMainLooper();
    }

    /** The EULA dialog is showing for an email sign-up: accept it and let the server answer. */
    private static void signUp(LoginActivity login) {
        eula(DialogInterface.BUTTON_POSITIVE);
        // Runs the queued sign-up request against the server; LoginActivity finishes once the
        // answer arrives.
        TestServer.runServices(TalkeyService.class);
        TestServer.waitFor(login::isFinishing);
    }

    private static void pressOk(LoginActivity login, EmailCheckFragment check) {
        // commitNow attaches the fragment synchronously, so its view exists for the click on the
        // next line.
        login.getSupportFragmentManager().beginTransaction().replace(R.id.container, check).commitNow();
        check.getView().findViewById(R.id.button_ok_sign_up).performClick();
        // Runs the sign-in request the OK button queued.
        TestServer.runServices(TalkeyService.class);
    }

    private static <T extends Activity> T startThirdParty(LoginActivity login, int button, Class<T> type) {
        login.findViewById(button).performClick();
        // All three sign-in routes show the EULA first; accepting it starts the third-party
        // activity.
        eula(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(2000, started.requestCode);
        // Robolectric does not launch started activities, so the target is built from the started
        // intent, which keeps any extras LoginActivity put in it.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static void pickAccount(GoogleLoginActivity google, String name) {
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        // Answers the account picker with the chosen name and the Google account type.
        shadowOf(google).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    private void facebookUser(String json) {
        // Stores the user JSON under Session.SETTING_USER in the session's preferences; the Graph
        // data the Facebook tests assert matches what is seeded here.
        context.getSharedPreferences(Session.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Session.SETTING_USER, json).commit();
    }

    private FacebookLoginActivity facebookSignIn(LoginActivity login) {
        // An installed app is signed; the activity logs its key hash.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        FacebookLoginActivity facebook = startThirdParty(login, R.id.button_sign_up_with_facebook, FacebookLoginActivity.class);
        // Same pattern as the Google flow: wait for the queued request, run it, then wait for the
        // activity to finish.
        TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        TestServer.runServices(TalkeyService.class);
        TestServer.waitFor(facebook::isFinishing);
        return facebook;
    }

    /** Hands a finished third-party activity's result back to LoginActivity, as the OS does. */
    private static void returnTo(LoginActivity login, Activity finished) {
        // The finished activity's own intent is used as the request, which lets the shadow find
        // the request code LoginActivity started it with.
        Intent started = finished.getIntent();
        shadowOf(login).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private void post(String path, String body) throws Exception {
        // Talks to the ApiServer directly over HTTP, not through the app.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getHost() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the account is relied on.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
