/*
 * Shows one dialog, chosen by the action of the starting intent, and then closes itself. onCreate
 * sets the window flags so outside touches reach onTouchEvent, builds the shared context and
 * settings, and sends each known action to one show method. A missing intent or an unknown action
 * finishes at once. Every dialog button ends in finish(), and some first open a system screen, the
 * store, an uninstall prompt, SmsAnalysis or a runtime permission request. A touch outside the
 * window also finishes the activity, so the popup does not outlive its one prompt.
 */
package co.mirivik.app.talkey;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.WindowManager;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.smsanal.SmsAnalysis;

// popup activity
public class PopupActivity extends Activity {
    /**
     * Request code for the overlay settings screen and a READ_CONTACTS-only request. A request
     * that holds READ_SMS uses 100 instead.
     */
    private final int requestCode = 1001;
    /**
     * Set in onCreate before any dialog is built. The button listeners use it for permission
     * checks, the settings page URI, resources and the SmsAnalysis intent.
     */
    private Context appContext;
    /**
     * Built on the application context in onCreate. Only the auto preset dialog writes through it.
     */
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Let touches outside the dialog pass through and be reported to this activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        appContext = this.getApplicationContext();
        settings = new AppSettings(appContext);

        // Each branch compares the action with a fixed string and the first match wins. The null
        // check repeats in every branch, so a null intent falls through to the final finish().
        if (intent != null && "co.mirivik.app.talkey.message.SEND".equals(intent.getAction())) {

            showSendDialog(intent);
        } else if (intent != null && "co.mirivik.app.talkey.message.PERMISSION".equals(intent.getAction())) {

            showOverlayPermissionDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.PERMISSION_OTHER".equals(intent.getAction())) {

            showAppSettingsDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.AUTO_PRESET".equals(intent.getAction())) {
            showAutoPresetDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.BETA_CHECK".equals(intent.getAction())) {

            showBetaDeleteDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.RATING".equals(intent.getAction())) {

            showRatingDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.MULTI_LANG".equals(intent.getAction())) {

            showMultiLangDialog();
        } else if (intent != null && "co.mirivik.app.talkey.message.B_PERMISSION".equals(intent.getAction())) {

            requestSmsPermissions();
        } else {
            // Nothing to show, so the activity closes without drawing a dialog.
            finish();
        }
    }

    private void showSendDialog(Intent intent) {
        // The dialog shows only the text field that readFromIntent leaves on the request.
        MessageRequest messageRequest = new MessageRequest();
        messageRequest.readFromIntent(intent);

        // With setCancelable(false), back and outside taps cannot dismiss the dialog on their own,
        // which would leave the activity open with nothing shown.
        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(R.string.message_from_you)
                .setMessage(messageRequest.text)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.log("", "ok");
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showMultiLangDialog() {

        // Informational only: OK just closes the popup.
        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(R.string.multi_title)
                .setMessage(R.string.multi_explain)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showOverlayPermissionDialog() {

        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(R.string.grant_title)
                .setMessage(R.string.grant_explain)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.log("", "ok");
                        // Opens the system screen where the user allows drawing over other apps.
                        // The package: URI narrows that screen to this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, requestCode);
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showAppSettingsDialog() {

        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(R.string.grant_title)
                .setMessage(R.string.permission_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, where the user can
                        // grant permissions by hand.
                        Intent appSettings = new Intent();
                        appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettings.setData(Uri.fromParts("package", appContext.getPackageName(), null));
                        startActivity(appSettings);
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks in one system request for whichever of READ_SMS and READ_CONTACTS is denied: code 100
     * when READ_SMS is among them, else requestCode.
     */
    private void requestSmsPermissions() {
        // Held because inside the click listener `this` is the listener, while requestPermissions
        // needs the Activity.
        final Activity activity = this;

        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_explain)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both states are read when OK is tapped, not when the dialog opens, so a
                        // grant made in the meantime is taken into account.
                        int permissionReadSms = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_SMS);
                        int permissionReadContact = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS);

                        // Both go in one request when both are denied: a second request made while
                        // the first is still open is dropped.
                        if (permissionReadSms == PackageManager.PERMISSION_DENIED) {

                            ActivityCompat.requestPermissions(activity, permissionReadContact == PackageManager.PERMISSION_DENIED
                                            ? new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}
                                            : new String[]{Manifest.permission.READ_SMS},
                                    100);
                        } else if (permissionReadContact == PackageManager.PERMISSION_DENIED) {

                            // Reached only when READ_SMS is already granted. Example: READ_SMS
                            // granted and READ_CONTACTS denied gives the array {READ_CONTACTS}
                            // with requestCode.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
                                    requestCode);
                        }

                        // If both permissions are already granted, neither branch runs and the
                        // popup just closes.
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Each button dismisses the dialog and finishes the popup. "Not now" leaves the
     * auto preset setting untouched. "Let's try" and "Ignore" both set it to true, and only "Let's
     * try" also opens SmsAnalysis.
     */
    private void showAutoPresetDialog() {

        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(getResources().getString(R.string.popup_auto_preset_title))
                .setMessage(getResources().getString(R.string.popup_auto_preset_content))
                .setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.lets_try), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        settings.setAutoPreset(true);

                        // Started from the application context after the preset flag has been
                        // written.
                        Intent intent = new Intent(appContext, SmsAnalysis.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        settings.setAutoPreset(true);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Offers to uninstall a fixed package name rather than getPackageName(). This dialog has a
     * single button and keeps the default cancelable behaviour.
     */
    private void showBetaDeleteDialog() {

        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(getString(R.string.beta_delete_title))
                .setMessage(getString(R.string.beta_delete_text))
                .setPositiveButton("UNINSTALL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DELETE with a package: URI makes the system ask the user to
                        // confirm removal of that package.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:co.mirivik.talkey"));
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Sends the user to this app's store listing, using the package name of the running app.
     */
    private void showRatingDialog() {
        new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                .setTitle(getResources().getString(R.string.popup_rate_title))
                .setMessage(getResources().getString(R.string.popup_rate_content))
                .setNegativeButton(appContext.getResources().getText(R.string.not_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setPositiveButton(appContext.getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String packageName = getPackageName();
                                // The market: scheme opens an installed store app. When no
                                // activity handles it, startActivity throws
                                // ActivityNotFoundException and the catch opens the store's web
                                // page instead.
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id="
                                                    + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id="
                                                    + packageName)));
                                }
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
    }

    /**
     * ACTION_OUTSIDE arrives only because of the window flags set in onCreate. Returning true
     * marks the outside tap as handled once the popup is closing; every other event gets the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processOk = false;

        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();

            processOk = true;
        } else {
            processOk = super.onTouchEvent(event);
        }
        return processOk;
    }
}
