/*
 * Shows a switch that saves whether the bot is shown and a button that clears the stored bot
 * flags, confirming each action with a toast. onCreate loads the font before setContentView, which
 * styles the two titles, then creates AppSettings and the tracker and wires the controls. onStart
 * and onStop bracket an analytics session.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

import com.kyleduo.switchbutton.SwitchButton;

public class BotSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private final String tag = MessengerSettingActivity.class.getSimpleName();
    Context baseContext;

    private Typeface mediumTypeface = null;

    private AppSettings settings;

    private AnalyticsTracker tracker;

    private void loadFonts() {
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since the override sets mediumTypeface on both titles.
        loadFonts();

        setContentView(R.layout.activity_bot_setting);

        settings = new AppSettings(this);

        findViewById(R.id.back_key).setOnClickListener(this);
        findViewById(R.id.setting_bot_disable_all).setOnClickListener(this);

        baseContext = getBaseContext();


        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("BotSettingActivity");

        SwitchButton sw_bot_onoff = (SwitchButton) findViewById(R.id.bot_onoff_toggle);
        // The switch is optional: when the layout has none, the back key and the clear button
        // still work.
        if(sw_bot_onoff != null) {
            // The stored state is applied before the listener is attached, so setting it neither
            // rewrites the setting nor shows a toast.
            sw_bot_onoff.setChecked(settings.isBotShown());
            sw_bot_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.log(tag, "is checked?: " + isChecked);
                    settings.setBotShown(isChecked);
                    if (isChecked) {
                        Toast.makeText(baseContext, getString(R.string.bot_setting_onoff_toast_on), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(baseContext, getString(R.string.bot_setting_onoff_toast_off), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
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
    public void onClick(View v) {
        Logger.log(tag, "clicked: " + v.getId());

        switch (v.getId()) {
            case  R.id.back_key:
                finish();
                break;
            case R.id.setting_bot_disable_all:
                tracker.trackEvent("BotSettingActivity", "Press Button", "disable all Click");
                // Only the stored flags are cleared; the on/off switch is not touched, and the
                // toast is the only feedback.
                settings.clearBotFlags();
                Toast.makeText(baseContext, getString(R.string.bot_setting_disable_all_toast), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void setContentView(int resId) {
        // Inflates without a parent; both title ids must exist in the layout, or the setTypeface
        // calls throw.
        super.setContentView(LayoutInflater.from(this).inflate(resId, null));

        ((TextView)findViewById(R.id.bot_onoff_title)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.bot_disable_title)).setTypeface(mediumTypeface);
    }
}
