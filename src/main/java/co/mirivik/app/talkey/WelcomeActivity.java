/*
 * First welcome screen. bt_next opens SampleMessageActivity with the NO_LOGIN action and closes
 * this screen, and back must be pressed twice within two seconds to leave. Screen and session
 * events go to an AnalyticsTracker.
 */
package co.mirivik.app.talkey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import co.mirivik.app.talkey.service.AnalyticsTracker;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    AnalyticsTracker tracker;
    boolean backPressedOnce = false;
    Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("WelcomeActivity");
        findViewById(R.id.bt_next).setOnClickListener(this);
        appContext = getApplicationContext();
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
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.bt_next:
                Intent intent = new Intent(appContext, SampleMessageActivity.class);
                // NO_LOGIN makes the sample screen keep its bottom bar, with the next button
                // leading to login.
                intent.setAction("co.mirivik.app.talkey.message.NO_LOGIN");
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // The first press only sets the flag and shows a toast; a press within 2000 ms gets the
        // default back handling. Example: presses at 0 s and 1.5 s exit. With presses at 0 s and
        // 2.5 s the flag has already reset, so the second press only shows the toast again.
        if (backPressedOnce) {
            super.onBackPressed();
        } else {

            backPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.back_press_again), Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread, so the reset runs on the same thread as
            // the back presses.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }
}
