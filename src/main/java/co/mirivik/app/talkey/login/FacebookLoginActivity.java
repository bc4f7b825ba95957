/*
 * Drives a Facebook login in three stages. onStart opens or reopens the active session, and the
 * status callback waits for an opened state. A Graph "me" request then stores the user's email or
 * name in AppSettings and hands an id and token on for the app's own login. UiLifecycleHelper is
 * fed each lifecycle event and activity result so the Facebook session can follow them.
 */
package co.mirivik.app.talkey.login;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Runs the Facebook session, asks the Graph API for the current user, and passes the id and token
 * to AppSettings.loginFacebook. Its answer comes back on request code 3000, and result 1000 is
 * then handed to the caller.
 */
public class FacebookLoginActivity extends Activity {

    private static final String TAG = FacebookLoginActivity.class.getSimpleName();

    private UiLifecycleHelper lifecycleHelper;
    private AppSettings accountService;

    /**
     * Shared by openSession and the UiLifecycleHelper, so every session state change, from either
     * source, goes through onSessionStateChange.
     */
    private Session.StatusCallback statusCallback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    onSessionStateChange(session, state, exception);
                }
            };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // A cancel or authorization error finishes without setResult, so the caller gets a
        // canceled result with no data and shows no toast; other exceptions and non-opened states
        // are ignored, and the activity keeps waiting.
        if (    (exception instanceof FacebookOperationCanceledException)
             ||
                (exception instanceof FacebookAuthorizationException)) {
            Logger.debug(TAG, "callback - error " + exception.toString());
            finish();
        }
        else if (state.isOpened()) {
            Intent requestIntent = new Intent();

            // FLAG_UPDATE_CURRENT keeps a single pending result for code 3000, so repeated opened
            // callbacks reuse it with refreshed extras.
            PendingIntent pendingResult =
                    createPendingResult(3000, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            requestUserInfo(session,pendingResult);
            Logger.debug(TAG, "callback - ok");
        }
    }

    private void requestUserInfo(final Session session, final PendingIntent pendingIntent) {
        Request request = Request.newMeRequest(
                session,
                new Request.GraphUserCallback() {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            String facebookId;

                            // An email of at least three characters becomes the login id and is
                            // saved. Otherwise the Graph id is used, the name is saved and the
                            // stored email is set to null. Example: "a@b" is used as the id, while
                            // null or "ab" falls back to user.getId().
                            String email = (String) user.getProperty("email");
                            if (    (email != null)
                                    && (email.length() >= 3)) {
                                facebookId = email;
                                accountService.setEmail(email);
                            }
                            else {
                                facebookId = user.getId();
                                String name = user.getName();
                                Logger.debug(TAG, "user name: " + name);
                                accountService.setName(name);
                                accountService.setEmail(null);
                            }
                            if (response == null)
                                Logger.debug(TAG, "response null");

                            String userInfo = user.getUsername() + ", "
                                            + user.getFirstName() + ", "
                                            + user.getName() + ", "
                                            + user.getLink() + ", ";
                            String token = session.getAccessToken();

                            Logger.debug(TAG, "facebook id: " + facebookId);
                            Logger.debug(TAG, "facebook info: " + userInfo);
                            Logger.debug(TAG, "facebook token present: " + (token != null));

                            // This check only logs: its own exception, and any from a null id or
                            // token, is caught here, and loginFacebook below still runs with the
                            // values read.
                            try {
                                if (    (facebookId.isEmpty())
                                     || (token.isEmpty())) {
                                    throw new IllegalStateException("Facebook Api changed");
                                }
                            }catch (Exception e) {
                                Logger.debug(TAG, "something is null");
                            }

                            // The answer comes back through the pending result into
                            // onActivityResult with request code 3000.
                            accountService.loginFacebook(facebookId, token, pendingIntent);

                            // Built from the Graph id even when the email became the login id.
                            final String imageUrl = "http://graph.facebook.com/" + user.getId() + "/picture?type=large";
                            accountService.setPicUrl(imageUrl);


                        }
                        // A Graph error goes to reportFatalError, which reopens the session on the
                        // UI thread.
                        if (response.getError() != null) {
                            reportFatalError(response.getError().toString());
                        }
                    }

                });
        request.executeAsync();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        this.accountService = new AppSettings(this);
        lifecycleHelper = new UiLifecycleHelper(this, statusCallback);
        lifecycleHelper.onCreate(savedInstanceState);

        // Log the hash of the app's signing key
        try {
            // Logs a Base64 digest of each signing certificate of the package; a missing package
            // or algorithm is ignored and does not affect the login.
            Signature[] signatures = getPackageManager().getPackageInfo(
                    "co.mirivik.app.talkey",
                    PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.debug("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded before the switch so the Facebook SDK gets its own login result; only code
        // 3000 is handled here.
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3000:
                if (resultCode == 1000) {
                    {
                        setResult(1000);
                        Logger.debug(TAG, "finish facebook login activity");
                        finish();
                    }
                } else {
                    // Any result other than 1000 counts as failure. The error extra from the login
                    // is only logged, and the caller gets a fixed message pointing to another
                    // login method.
                    String error = data.getStringExtra("error");
                    Logger.error(TAG, "facebook login error : " + error);
                    finishWithError("Please try with Google or email.");
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        openSession();
    }

    private void openSession() {
        Session currentSession = Session.getActiveSession();
        // A session that is neither opened nor closed is opened for read with the email
        // permission. An opened or closed one goes through openActiveSession with login UI
        // allowed.
        if (    (!currentSession.isOpened()) &&
                (!currentSession.isClosed()) ) {
            currentSession.openForRead(new Session
                    .OpenRequest(this)
                    .setPermissions("email")
                    .setCallback(statusCallback));
            Logger.debug(TAG, "openForRead");
        } else {
            Session.openActiveSession(this, true, statusCallback);
            Logger.debug(TAG, "already opened?");
        }
    }

    /**
     * Ends with RESULT_CANCELED and an "error" extra, which LoginActivity shows as a toast when it
     * is not empty.
     */
    private void finishWithError(String error) {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("error", error);
        setResult(RESULT_CANCELED, responseIntent);
        finish();
    }

    /**
     * Posts to the UI thread; the retry is a new openSession, whose state callback issues another
     * me request.
     */
    private void reportFatalError(final String message) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "fatal exception: " + message);
                        openSession();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle call goes to UiLifecycleHelper after the superclass, so the Facebook
        // session can track, save and restore its state.
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState(outState);
    }
}
