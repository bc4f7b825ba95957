/*
 * Lists sample messages taken from a string array. Tapping one builds a message from a fixed
 * sender with that text, hands it with a PendingIntent for RemoteService to
 * settings.sendAutoReply, and confirms with a toast. The launch action decides the buttons: with
 * NO_LOGIN the bottom bar stays and bt_next moves on to LoginActivity; otherwise only bt_clear
 * shows, and it just closes the screen. On Android 6.0 and later, each resume opens
 * PopupActivity's overlay permission dialog until the permission is granted. Screen and session
 * events go to an AnalyticsTracker.
 */
package co.mirivik.app.talkey;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.login.LoginActivity;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

public class SampleMessageActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = SampleMessageActivity.class.getSimpleName();
    private ListView listView;
    private Typeface typeface = null;
    private String[] testMessages;
    private final int paddingSmall = 18;
    private final int paddingLarge = 20;
    /**
     * Request Permission Count
     */
    private int permissionCount = 0;
    View guideView;
    Context appContext;
    AppSettings settings;
    AnalyticsTracker tracker;

    /**
     * Loads the font asset once and reuses it. onCreate calls it before creating the adapter so
     * the rows get the typeface.
     */
    private void loadTypeface() {

        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_message);

        // Only a NO_LOGIN launch keeps the bottom bar. Any other action, including none, shows
        // bt_clear instead.
        if (!"co.mirivik.app.talkey.message.NO_LOGIN".equals(getIntent().getAction())) {

            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bt_clear).setVisibility(View.GONE);
        }

        settings = new AppSettings(this);

        listView = (ListView) findViewById(R.id.listview);

        loadTypeface();

        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("SampleMessageActivity");
        testMessages = getResources().getStringArray(R.array.array_test_message);

        if (listView != null) {
            TestMessageAdapter adapter = new TestMessageAdapter(this, testMessages, typeface);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        findViewById(R.id.bt_clear).setOnClickListener(this);

        // Base context, used to start LoginActivity and PopupActivity and to show the toast.
        appContext = getBaseContext();

        findViewById(R.id.bt_next).setOnClickListener(this);

        guideView = findViewById(R.id.sample_guide);

        permissionCount = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.stopSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if Android M or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Runs on every resume, so coming back from the settings screen without granting
            // brings the popup up again.
            if (!Settings.canDrawOverlays(appContext)) {
                Intent intent = new Intent(appContext, PopupActivity.class);
                intent.setAction("co.mirivik.app.talkey.message.PERMISSION");

                if (intent != null) {
                    // NEW_TASK is needed because the start goes through a base context rather than
                    // the activity. SINGLE_TOP keeps a popup that is already on top from being
                    // stacked again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    appContext.startActivity(intent);
                }
            }
            Logger.log(TAG, "Permission count: " + permissionCount);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Returns early for a missing or empty array. position itself is not range-checked, since
        // it comes from the adapter built over this same array.
        if (testMessages == null || testMessages.length <= 0) {

            return;
        }
        Intent sendIntent = new Intent(this, RemoteService.class);
        sendIntent.setAction("co.mirivik.app.talkey.message.RECV");

        TalkeyMessage message = new TalkeyMessage();
        message.from = "Jamie Park";
        message.name = message.from;
        message.text = testMessages[position];
        message.showText = message.text;
        message.msgerType = 0;
        message.action = -1;
        // Request code 0 with FLAG_UPDATE_CURRENT gives every tap the same PendingIntent, updated
        // in place rather than created anew.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        settings.sendAutoReply(message, pendingIntent);
        Toast.makeText(appContext, getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Moves on to login and removes this screen from the back stack.
            case R.id.bt_next:
                startActivity(new Intent(appContext, LoginActivity.class));
                finish();
                break;
            case R.id.bt_clear:
                finish();
                break;
        }
    }

}
