package co.mirivik.app.talkey.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.service.AppSettings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Activity that displays an EULA ("End User License Agreement") that the user has to accept
 * before using the application. If the user accepts the EULA, it will never be shown again.
 * If the user refuses, uninstalling the application is requested and the activity finishes.
 */
public class Eula extends Activity {
    /**
     * Callback that's invoked when the user clicks the "accept" button.
     */
    interface AcceptCallback {
        /**
         * Called when the user accepts the EULA.
         */
        public void onAccept();
    }

    /**
     * headup is null when the extra is absent; it is passed on unchanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TalkeyMessage headup = (TalkeyMessage)intent.getSerializableExtra("headup");
        if (intent != null) {
            showEulaIfNeeded(this, headup);
        } else finish();
    }
    /**
     * Displays the EULA if it has not been accepted yet.
     *
     * @param activity The Activity to finish if the user declines the EULA.
     * @return Whether the user has accepted the EULA.
     */
    private boolean showEulaIfNeeded(final Activity activity, final TalkeyMessage headup) {
        final AppSettings settings = new AppSettings(activity);
        // Returns before any dialog is built. onCreate ignores the result, so this path does not
        // call finish().
        if (settings.isEulaAccepted()) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.FluentytDialogStyle);
        builder.setTitle(R.string.eula_title);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Acceptance is stored before the callback and finish(), so the dialog is skipped
                // on later launches.
                markEulaAccepted(settings);
                if (activity instanceof AcceptCallback) {
                    ((AcceptCallback) activity).onAccept();
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setType("vnd.android-dir/mms-sms");
                intent.setComponent(new ComponentName("com.android.mms","com.android.mms.ui.ConversationList"));
                // With request code 11 and FLAG_UPDATE_CURRENT, a later call with an equal intent
                // updates the existing PendingIntent's extras instead of creating a new one.
                PendingIntent.getActivity(activity, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The return value is unused. The application context is passed, not this
                // activity.
                NotificationPopupManager.getInstance(getApplication());
                finish();
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The EULA was declined: request uninstalling the app
                uninstallApp(activity);
            }
        });
        // Cancelling is treated the same as refusing: both paths request an uninstall.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The EULA was declined: request uninstalling the app
                uninstallApp(activity);
            }
        });
        builder.setMessage(readEulaText(activity));
        builder.create().show();
        // false means acceptance is still pending. The outcome is handled by the listeners above.
        return false;
    }

    /**
     * Remember that the user has accepted the EULA and doesn't need to see it again.
     *
     * @param prefs The settings to save the state in.
     */
    private static void markEulaAccepted(AppSettings prefs) {
        prefs.setEulaAccepted(true);
    }

    private static void uninstallApp(Activity activity) {
        // The package name is fixed here and must match the app's own package, or the prompt
        // targets a different app.
        Uri packageUri = Uri.parse("package:co.mirivik.app.talkey");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        // The activity finishes whether or not the user confirms the uninstall.
        activity.startActivity(uninstallIntent);
        activity.finish();
    }

    /**
     * @return The EULA text, read from the asset eula.txt, or an empty text if it can't be read.
     */
    private static CharSequence readEulaText(Context context) {
        BufferedReader in = null;
        String result = "";
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open("eula.txt")));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // readLine() strips line endings, and each line gets '\n' back, so "a\r\nb"
                // becomes "a\nb\n".
                builder.append(line).append('\n');
            }
            // result is assigned only after a full read, so any IOException yields "" rather than
            // partial text.
            result = builder.toString();
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
        }
        return result;
    }

    /**
     * Close failures are swallowed so they cannot replace the value already read.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
}
