/*
 * Shows the activity_notice layout; a click on back_key is the only one handled, and it closes the
 * screen and returns to whatever started it.
 */
package co.mirivik.app.talkey.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import co.mirivik.app.talkey.R;

/**
 * Shows the app's notices.
 */
public class NoticeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        findViewById(R.id.back_key).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_key) {
            finish();
        }
    }
}
