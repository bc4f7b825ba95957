/*
 * Logs the user in with a Google account through a chain of activity results. onCreate checks
 * Google Play services, and the account picker answers on 2001. fetchToken then gets an OAuth
 * token on a background task and hands it to loginGoogle. Recoverable auth or Play-services
 * problems return on 2002 or 2003 and retry with the stored accountName. Alongside this, a
 * GoogleApiClient for Plus connects only to read the display name, and its failures are resolved
 * on request code 0 using the shared resolvingError and connectionResult fields.
 */
package co.mirivik.app.talkey.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

/**
 * Picks a Google account, fetches an OAuth token, and passes it to AppSettings.loginGoogle. The
 * answer returns on code 2004, and result 1000 is then reported to the caller.
 */
public class GoogleLoginActivity extends Activity
                                 implements GoogleApiClient.ConnectionCallbacks,
                                            GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleLoginActivity.class.getSimpleName();

    /**
     * Kept so the recovery paths on 2002 and 2003 can fetch the token again for the same account;
     * null sends fetchToken back to the picker.
     */
    private String accountName;

    private ConnectionResult connectionResult;
    /**
     * True while a connection resolution started on code 0 is running, so onConnectionFailed does
     * not start a second one.
     */
    private boolean resolvingError;
    private AppSettings accountService;

    /**
     * Assigned on the background thread in fetchToken and used later from the connection callbacks
     * and onActivityResult; it stays null until a token fetch succeeds.
     */
    GoogleApiClient apiClient;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        this.accountService = new AppSettings(this);

        // Only SUCCESS starts the picker. The three fixable states show a Play-services dialog
        // that answers on 2003. Any other code is only logged, leaving the activity open on the
        // wait screen with no result set.
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        switch (code) {
            case ConnectionResult.SUCCESS:
                startAccountPicker();
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                GooglePlayServicesUtil.getErrorDialog(code, this, 2003).show();
                break;
            case ConnectionResult.SERVICE_INVALID:
            default:
                Logger.error(TAG, "Not available GooglePlayService");
                break;
        }
    }

    private void startAccountPicker() {
        // Limits the picker to "com.google" accounts; with alwaysPromptForAccount false the
        // chooser may be skipped when a single account fits, and the answer returns on 2001.
        Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(accountPicker, 2001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2001:
                if (resultCode == RESULT_OK) {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    fetchToken(accountName);
                } else if (resultCode == RESULT_CANCELED) {
                    Logger.error(TAG, "cancel in pick_account");
                    // An empty error marks a user cancel, so the caller shows no toast; other
                    // failures carry a visible message.
                    finishWithError("");
                } else {
                    Logger.error(TAG, "error in pick_account");
                    finishWithError("Can't login with Google");
                }
                break;

            case 2002:
            case 2003:
                // After a recovery intent (2002) or a Play-services dialog (2003) succeeds, the
                // token is fetched again for the same account.
                if (resultCode == RESULT_OK) {
                    fetchToken(accountName);
                } else if (resultCode == RESULT_CANCELED) {
                    Logger.error(TAG, "cancel in recover");
                    finishWithError("");
                } else {
                    Logger.error(TAG, "error in recover");
                    finishWithError("Can't login with Google");
                }
                break;

            case 2004:
                // 1000 means the app's login accepted the token. Any other result clears the token
                // from the Google token cache and reopens the account picker, so the next fetch
                // requests a new token.
                if (resultCode == 1000) {
                    setResult(1000);
                    finish();
                } else {
                    String token = data.getStringExtra("token");
                    clearToken(token);
                }
                break;

            case 0:
                // The connection resolution has returned: a later failure may resolve again, and
                // a resolved client connects once more.
                resolvingError = false;
                if (resultCode == RESULT_OK) {
                    apiClient.connect();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void fetchToken(final String account) {
        // A null account goes back to the picker instead of fetching.
        if (account == null) {
            startAccountPicker();
            return;
        }

        // When offline, only a toast is shown: the activity stays on the wait screen and no result
        // is set.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Device is offline", Toast.LENGTH_SHORT).show();
        } else {
            final String SCOPE = "oauth2:email profile";

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Play-services and recoverable auth problems are sent to the UI for user
                    // action, which returns on 2003 or 2002. I/O and other auth errors end the
                    // activity with an error message.
                    try {
                        Intent authenticationIntent = new Intent();
                        // getToken blocks and does network I/O, which is why it runs inside
                        // doInBackground.
                        String token = GoogleAuthUtil.getToken(
                                GoogleLoginActivity.this, // Activity
                                account, // Account name
                                SCOPE // Scope for our request
                        );
                        authenticationIntent.putExtra("token", token);

                        // The token goes into the default data of the pending result, and the 2004
                        // handler reads it from there to clear it if the login is refused.
                        PendingIntent pendingIntent =
                                createPendingResult(2004, authenticationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        accountService.loginGoogle(account, token, pendingIntent);

                        Logger.debug(TAG, "verify google token start... " + account);

                        // The Plus client only reads the display name in onConnected; it is built
                        // after loginGoogle has been called, so its outcome does not decide the
                        // login result.
                        apiClient = new GoogleApiClient.Builder(GoogleLoginActivity.this)
                                .addConnectionCallbacks(GoogleLoginActivity.this)
                                .addOnConnectionFailedListener(GoogleLoginActivity.this)
                                .addApi(Plus.API).setAccountName(account).addScope(Plus.SCOPE_PLUS_LOGIN)
                                .build();

                        apiClient.connect();

                        Logger.debug(TAG, "is connecting " + apiClient.isConnecting());

                        // If connect did not enter the connecting state, a stored failure is
                        // resolved at once; with no stored connectionResult this does nothing.
                        if (!apiClient.isConnecting()) {
                            resolveConnectionFailure();
                        }

                        Logger.debug(TAG, "is connected " + apiClient.isConnected());

                    } catch (GooglePlayServicesAvailabilityException playEx) {
                        handleAuthException(playEx);
                        Logger.debug(TAG, "error: " + playEx);
                    } catch (UserRecoverableAuthException e) {
                        handleAuthException(e);
                        Logger.debug(TAG, "error: " + e);
                    } catch (IOException transientEx) {
                        handleFatalError(transientEx);
                        Logger.debug(TAG, "error: " + transientEx);
                    } catch (GoogleAuthException authEx) {
                        handleFatalError(authEx);
                        Logger.debug(TAG, "error: " + authEx);
                    }
                    return null;
                }

            }.execute();
        }
    }

    private void clearToken(final String token) {
        // Runs as a background task because clearToken does I/O. On success the picker restarts;
        // errors are routed the same way as in fetchToken.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleAuthUtil.clearToken(GoogleLoginActivity.this, token);
                    Logger.debug(TAG, "clear token ...");
                    GoogleLoginActivity.this.startAccountPicker();
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    handleAuthException(playEx);
                } catch (UserRecoverableAuthException userAuthEx) {
                    handleAuthException(userAuthEx);
                } catch (IOException transientEx) {
                    handleFatalError(transientEx);
                } catch (GoogleAuthException authEx) {
                    handleFatalError(authEx);
                }
                return null;
            }

        }.execute();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Picks the action by exception type: the Play-services case shows a dialog that answers on
     * 2003, and the recoverable case starts the recovery activity, which answers on 2002. Any
     * other type is ignored.
     */
    public void handleAuthException(final Exception exception) {
        // Because this call comes from the AsyncTask, we must ensure
        // that the following code instead executes on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (exception instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old,
                    // disabled, or not present. The user can
                    // resolve the issue or install Google Play
                    // services.
                    // Obtain a dialog from
                    // GooglePlayServicesUtil.getErrorDialog(),
                    // then display the dialog.
                    int code = ((GooglePlayServicesAvailabilityException) exception).getConnectionStatusCode();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code,
                            GoogleLoginActivity.this,
                            2003);
                    dialog.show();
                } else if (exception instanceof UserRecoverableAuthException) {
                    // Unable to authenticate the user.
                    // The user needs to authorize your app to use
                    // their Google account. Fire the user intent
                    // contained within the exception. If the
                    // activity for the Intent has returned a
                    // result already, try again to fetch the authentication token.
                    Intent recoveryIntent =
                            ((UserRecoverableAuthException) exception).getIntent();
                    startActivityForResult(recoveryIntent, 2002);
                }
            }
        });
    }

    /**
     * Every I/O or non-recoverable auth error ends the activity, on the UI thread, with a fixed
     * visible message.
     */
    public void handleFatalError(final Exception error) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "fatal exception: " + error.toString());
                        finishWithError("Can't login with Google");
                    }
                });
    }

    private void finishWithError(String error) {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("error", error);
        setResult(RESULT_CANCELED, responseIntent);
        finish();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.debug(TAG, "Connected");
        try {
            // The display name is stored as the user's name. Any exception, such as a null person,
            // calls resolveConnectionFailure, which acts only when a failure with a resolution has
            // been stored.
            String googleId = Plus.PeopleApi.getCurrentPerson(apiClient).getDisplayName();
            accountService.setName(googleId);
            // The client is needed only for this read.
            apiClient.disconnect();
        } catch (Exception e) {
            resolveConnectionFailure();
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        Logger.debug(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.debug(TAG, "onConnectionFailed");
        // Without a resolution an error dialog is shown with request code 0, so its outcome also
        // reaches the case 0 handler.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            Logger.debug(TAG, "dialog up");
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
        }

        // A failure is stored and resolved only when no resolution is running; failures that
        // arrive during one are dropped.
        if (!resolvingError) {
            connectionResult = result;
            resolveConnectionFailure();
        }
    }

    /**
     * Does nothing until a failure has been stored. The resolution returns on request code 0,
     * where onActivityResult clears the flag and connects again. On SendIntentException the flag
     * is cleared so a later failure can try again.
     */
    private void resolveConnectionFailure() {
        if (connectionResult != null && connectionResult.hasResolution()) {
            try {
                resolvingError = true;
                connectionResult.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                resolvingError = false;
                apiClient.connect();
            }
        }
    }
}
