/*
 * Hosts the login screens and acts as the LoginRequest for its fragments, dispatching every login
 * path. Email sign-up and sign-in go through AppSettings with pending results on 1000 and 1001.
 * Google and Facebook run in their own activities started for a result. A progress dialog covers
 * each email request until its result returns, and each success path ends in openMain.
 */
package co.mirivik.app.talkey.login;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import co.mirivik.app.talkey.MainActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

public class LoginActivity extends FragmentActivity implements LoginRequest {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private AnalyticsTracker analyticsTracker;
    /**
     * Created with the activity but added only on a fresh start; after recreation the fragment
     * manager restores its own copy, so this field may not be the fragment on screen.
     */
    private LoginStartFragment loginStartFragment = new LoginStartFragment();
    private AppSettings accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        analyticsTracker = new AnalyticsTracker(getApplication());
        analyticsTracker.trackScreen("LoginActivity");

        this.accountService = new AppSettings(this);

        // Skipped on recreation so a second start fragment is not stacked over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, loginStartFragment).commit();
            Logger.debug(TAG, "create EmailLoginFragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        analyticsTracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analyticsTracker.stopSession(this);
    }

    private void showEmailCheck(String email, String password) {
        // The swap happens only from the start fragment, so a repeated sign-up answer while the
        // check screen is showing changes just the header image and hint.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // image change
        ImageView image = (ImageView) findViewById(R.id.talkey_title);
        image.setImageDrawable(ContextCompat.getDrawable(LoginActivity.this, R.mipmap.ic_email));
        findViewById(R.id.reply_in_a_second).setVisibility(View.GONE);

        if(fragment instanceof LoginStartFragment) {
            Fragment emailCheckFragment = EmailCheckFragment.newInstance(email, password);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, emailCheckFragment).addToBackStack(null).commit();
            Logger.debug(TAG, "transition to EmailCheckFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1000:
                // progressDialog is set by signUp or signIn before codes 1000 and 1001 can arrive,
                // unless the activity was recreated while the request ran.
                if(progressDialog != null) progressDialog.dismiss();

                if(resultCode == 1000) {
                    // These extras come from the request intent built in signUp.
                    String email = data.getStringExtra("email");
                    String password = data.getStringExtra("password");

                    // An empty stored email opens the check screen with the entered pair; a
                    // non-empty one opens the main screen.
                    if(accountService.getEmail().isEmpty()) {
                        showEmailCheck(email, password);
                    }
                    else {
                        Logger.debug(TAG, "ok already activated email login " + requestCode);
                        openMain();
                    }
                }
                else {
                    showIntentError(data);
                }
                break;
            case 1001:
                if(progressDialog != null) progressDialog.dismiss();

                if(resultCode == 1000) {
                    Logger.debug(TAG, "ok email login " + requestCode);
                    openMain();
                }
                else {
                    showIntentError(data);
                }
                break;
            case 2000:
            // loginWithGoogle and loginWithFacebook both start with 2000; 3000 is handled the same
            // way, and 1000 is the success result both activities set.
            case 3000:
                if(resultCode == 1000) {
                    Logger.debug(TAG, "ok 3rd party login " + requestCode);
                    openMain();
                }
                else {
                    showIntentError(data);
                }
                break;
        }
    }

    /**
     * A null Intent, or a missing or empty error, shows nothing, so user cancels end silently.
     */
    private void showIntentError(Intent data) {
        if(data != null) {
            String error = data.getStringExtra("error");
            if (error != null && !error.isEmpty()) {
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void signUp(String email, String password) {
        analyticsTracker.trackEvent("LogInActivity", "EmailLogin", "SignUp");

        Intent requestIntent =new Intent();
        requestIntent.putExtra("email", email);
        requestIntent.putExtra("password", password);

        // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending result for 1000, so a
        // repeated sign-up answer carries the latest email and password.
        PendingIntent pendingIntent =
                createPendingResult(1000, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        accountService.signUpEmail(email, password, pendingIntent);
        Logger.debug(TAG, "api sign-up with email: " + email);

        // An indeterminate dialog, dismissed in onActivityResult for 1000 or 1001.
        progressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.please_wait), true);
    }

    @Override
    public void signIn(String email, String password) {
        analyticsTracker.trackEvent("LogInActivity", "EmailLogin", "LogIn");

        Intent requestIntent = new Intent();
        // No extras are needed for 1001, because its success only opens the main screen.
        PendingIntent pendingResult =
                createPendingResult(1001, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        accountService.loginEmail(email, password, pendingResult);
        Logger.debug(TAG, "api sign-in with email: " + email);

        progressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.please_wait), true);
    }

    @Override
    public void loginWithGoogle() {
        analyticsTracker.trackEvent("LogInActivity", "GoogleLogin", "");

        Intent intent = new Intent(this, GoogleLoginActivity.class);
        startActivityForResult(intent, 2000);
        Logger.debug(TAG, "request loginWithGoogle");
    }

    @Override
    public void loginWithFacebook() {
        analyticsTracker.trackEvent("LogInActivity", "FacebookLogin", "");

        Intent intent = new Intent(this, FacebookLoginActivity.class);
        startActivityForResult(intent, 2000);
        Logger.debug(TAG, "request loginWithFacebook");
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);

        // finish takes the login screen off the stack, so Back from the main screen does not
        // return here.
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Read before super.onBackPressed, because that call pops the back stack and would make
        // the count zero.
        boolean onCheckScreen = getSupportFragmentManager().getBackStackEntryCount() > 0;
        super.onBackPressed();
        Logger.debug(TAG, "back pressed");

        // Back from the email check screen returns to the start screen. Anywhere else, after the
        // default handling, Back ends the whole app process.
        if(!onCheckScreen) android.os.Process.killProcess(android.os.Process.myPid());
    }
}
