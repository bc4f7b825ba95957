/*
 * onCreate reads the three stored values from AppSettings, shows each as a switch state, then
 * attaches a listener that writes the new value back. The back key only finishes, because every
 * change is already written. Vibration uses the same SOUND_ON and SOUND_OFF values as the two
 * sounds.
 */
package co.mirivik.app.talkey.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.service.AppSettings;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * Switches for the incoming-message sound, the sent-reply sound and the vibration. Each switch
 * stores SOUND_ON or SOUND_OFF as soon as it flips.
 */
public class SoundSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);
        // Created before the switches, because every listener below writes through it.
        settings = new AppSettings(this);
        findViewById(R.id.back_key).setOnClickListener(this);

        // Each state is set before its listener, so loading the stored value writes nothing.
        SwitchButton incomeSound = (SwitchButton) findViewById(R.id.income_sound_toggle);
        // Any stored value above SOUND_OFF shows as on; only SOUND_OFF or lower shows as off.
        incomeSound.setChecked(settings.getIncomeSound() > settings.SOUND_OFF);
        incomeSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A flip writes at once, so switching off and on again stores SOUND_ON even if
                // some other value above SOUND_OFF was stored before.
                settings.setIncomeSound(isChecked ? settings.SOUND_ON : settings.SOUND_OFF);
            }
        });

        SwitchButton sentSound = (SwitchButton) findViewById(R.id.sent_sound_toggle);
        sentSound.setChecked(settings.getSentSound() > settings.SOUND_OFF);
        sentSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSentSound(isChecked ? settings.SOUND_ON : settings.SOUND_OFF);
            }
        });

        SwitchButton vibrate = (SwitchButton) findViewById(R.id.vibrate_toggle);
        vibrate.setChecked(settings.getInVibe() > settings.SOUND_OFF);
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setInVibe(isChecked ? settings.SOUND_ON : settings.SOUND_OFF);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_key) {
            finish();
        }
    }
}
