/*
 * Shows one switch per messaging source, each reading from and writing to its own AppSettings
 * flag, plus help texts that the guide icons show or hide. onCreate sets the layout, routes the
 * back key and seven guide icons to onClick, and starts screen tracking. onResume rebinds every
 * switch each time the screen returns, so each switch reflects both its stored flag and whether
 * its messenger package is installed right now. Switches whose package is missing are shown off,
 * disabled and gray, while their stored flag is left unchanged. The typeface is loaded before the
 * layout so setContentView can apply it to the labels.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class MessengerSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag for every Logger call in this class.
     */
    private final String tag = MessengerSettingActivity.class.getSimpleName();
    private AppSettings prefs;
    /**
     * Base context used for the toasts, the tint colors and the package checks.
     */
    Context context;
    /**
     * Set once by loadFont, which must run before setContentView applies it to the labels.
     */
    private Typeface typeface = null;
    private AnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, whose override sets this typeface on the heading and
        // labels.
        loadFont();
        setContentView(R.layout.app_permission);

        prefs = new AppSettings(this);

        findViewById(R.id.back_key).setOnClickListener(this);
        // Each guide icon goes to onClick, which shows or hides the matching help text.
        findViewById(R.id.sms_guide_ic).setOnClickListener(this);
        findViewById(R.id.hangouts_guide_ic).setOnClickListener(this);
        findViewById(R.id.fb_guide_ic).setOnClickListener(this);
        findViewById(R.id.whatsapp_guide_ic).setOnClickListener(this);
        findViewById(R.id.kakao_guide_ic).setOnClickListener(this);
        findViewById(R.id.line_guide_ic).setOnClickListener(this);
        findViewById(R.id.tele_guide_ic).setOnClickListener(this);
        context = getBaseContext();
        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("MessengerSettingActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Switches are bound in onResume rather than onCreate, so a package installed or removed
        // while the user was away shows up on return.
        final SwitchButton sms = (SwitchButton)findViewById(R.id.sms_toggle);
        // The SMS switch has no install check here and is never disabled or retinted by this code.
        sms.setChecked(prefs.isSmsEnabled());

        sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setSmsEnabled(isChecked);
                if(isChecked){
                    // Toast text is the app name string and the on or off string joined by one
                    // space, e.g. "<sms name> <on text>".
                    Toast.makeText(context, getResources().getString(R.string.app_name_sms)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_sms)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton whatsapp = (SwitchButton)findViewById(R.id.whatsapp_toggle);
        whatsapp.setOnCheckedChangeListener(null);
        // The stored flag is loaded first; the install check below may then override only what the
        // switch shows.
        whatsapp.setChecked(prefs.isWhatsappEnabled());

        // When the package is missing, the switch is forced off, disabled and tinted gray, else it is
        // enabled and tinted again. The previous pass's listener is taken off first and this pass's
        // is attached below, so no listener records the forced off state.
        if(!prefs.isPackageInstalled(context, "com.whatsapp")){
            whatsapp.setEnabled(false);
            // Shown as off while the stored flag keeps its value, so the switch comes back on at a
            // later resume once the package is installed.
            whatsapp.setChecked(false);
            whatsapp.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            whatsapp.setEnabled(true);
            // Enabling and retinting are repeated here because a switch grayed and disabled on an
            // earlier resume keeps that state until it is changed.
            whatsapp.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        whatsapp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                // User changes write the flag at once and confirm with a toast; nothing waits for
                // the screen to pause.
                prefs.setWhatsappEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_whatsapp)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_whatsapp)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton hangout = (SwitchButton)findViewById(R.id.hangout_toggle);
        // Same detach, load, check and reattach order as the switch above, with its own package
        // name and flag.
        hangout.setOnCheckedChangeListener(null);
        hangout.setChecked(prefs.isHangoutEnabled());

        if(!prefs.isPackageInstalled(context, "com.google.android.talk")){
            hangout.setEnabled(false);
            // Forcing the switch off happens while no listener is attached, so the stored flag is
            // not cleared.
            hangout.setChecked(false);
            hangout.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            hangout.setEnabled(true);
            hangout.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        hangout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                // Writes the flag immediately, then toasts the app name with the on or off text.
                prefs.setHangoutEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_hangouts)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_hangouts)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton fb_toggle = (SwitchButton)findViewById(R.id.fb_toggle);

        // Listener removed before setChecked, so restoring the stored value on resume neither
        // writes it again nor shows a toast.
        fb_toggle.setOnCheckedChangeListener(null);
        fb_toggle.setChecked(prefs.isFbEnabled());

        if(!prefs.isPackageInstalled(context, "com.facebook.orca")){
            // Only this switch logs when its package is missing; the other checks are silent.
            Logger.log(tag, "fb is not installed");
            fb_toggle.setEnabled(false);
            fb_toggle.setChecked(false);
            fb_toggle.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            fb_toggle.setEnabled(true);
            fb_toggle.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        fb_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                // Stores the new value straight into its flag; other switches' flags are
                // untouched.
                prefs.setFbEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_fb)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_fb)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton kakao = (SwitchButton)findViewById(R.id.kakao_toggle);
        kakao.setOnCheckedChangeListener(null);
        // Restores the stored flag before the install check, as for the other switches.
        kakao.setChecked(prefs.isKakaoEnabled());

        if(!prefs.isPackageInstalled(context, "com.kakao.talk")){
            kakao.setEnabled(false);
            // Off and disabled with no listener attached, so the stored flag survives for a later
            // resume.
            kakao.setChecked(false);
            kakao.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            kakao.setEnabled(true);
            kakao.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        kakao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setKakaoEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_kakao)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_kakao)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Bound in the same detach, load, check and reattach order as the other switches.
        final SwitchButton line = (SwitchButton)findViewById(R.id.line_toggle);
        line.setOnCheckedChangeListener(null);
        line.setChecked(prefs.isLineEnabled());

        if(!prefs.isPackageInstalled(context, "jp.naver.line.android")){
            line.setEnabled(false);
            // Shown off and locked while the package is missing; the stored flag is not changed.
            line.setChecked(false);
            line.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            line.setEnabled(true);
            line.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setLineEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_line)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_line)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton telegram = (SwitchButton)findViewById(R.id.tele_toggle);
        telegram.setOnCheckedChangeListener(null);
        // Last switch, bound the same way; its listener is attached only after the install check
        // has finished.
        telegram.setChecked(prefs.isTelegramEnabled());

        if(!prefs.isPackageInstalled(context, "org.telegram.messenger")){
            telegram.setEnabled(false);
            telegram.setChecked(false);
            telegram.setTintColor(ContextCompat.getColor(context, R.color.gray));
        }
        else{
            telegram.setEnabled(true);
            telegram.setTintColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        telegram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setTelegramEnabled(isChecked);
                if(isChecked){
                    Toast.makeText(context, getResources().getString(R.string.app_name_telegram)+" "+getResources().getString(R.string.msger_on), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, getResources().getString(R.string.app_name_telegram)+" "+getResources().getString(R.string.msger_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Tracking session spans onStart to onStop.
     */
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

    private void loadFont(){
        // Cached so the font asset is read only once per instance.
        if(typeface == null){
            typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
        }
    }
    @Override
    public void onClick(View v) {

        Logger.log(tag, "clicked: " + v.getId());

        switch (v.getId()) {

            // Back key logs an event and closes the screen.
            case R.id.back_key:
                tracker.trackEvent("MessengerSettingActivity", "Press Button", "back key Click");
                finish();
                break;

            // Each guide icon maps to one help TextView; ids with no case fall through to default
            // and do nothing.
            case R.id.sms_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.sms_guide));
                break;
            case R.id.hangouts_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.hangout_guide));
                break;
            case R.id.fb_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.fb_guide));
                break;
            case R.id.whatsapp_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.whatsapp_guide));
                break;
            case R.id.kakao_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.kakao_guide));
                break;
            case R.id.line_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.line_guide));
                break;
            case R.id.tele_guide_ic:
                toggleVisibility((TextView)findViewById(R.id.tele_guide));
                break;
            default:
        }
    }

    private void toggleVisibility(TextView tv){
        // Example: VISIBLE becomes GONE, while GONE or INVISIBLE becomes VISIBLE, so two taps
        // return a shown text to shown.
        if(tv.getVisibility() == View.VISIBLE){
            tv.setVisibility(View.GONE);
        }
        else{
            tv.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void setContentView(int layoutResID) {
        // Inflates the layout itself and styles the heading plus seven labels, so any layout set
        // through here must contain all eight ids.
        super.setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
        TextView msger_tv = (TextView)findViewById(R.id.tv_mid_setting);


        TextView sms_tv = (TextView)findViewById(R.id.sms_tv);
        TextView whatsapp_tv = (TextView)findViewById(R.id.whatsapp_tv);
        TextView hangout_tv = (TextView)findViewById(R.id.hangout_tv);
        TextView fb_tv = (TextView)findViewById(R.id.fb_tv);
        TextView kakao_tv = (TextView)findViewById(R.id.kakao_tv);
        TextView line_tv = (TextView)findViewById(R.id.line_tv);
        TextView tele_tv = (TextView)findViewById(R.id.tele_tv);

        msger_tv.setTypeface(typeface);
        sms_tv.setTypeface(typeface);
        whatsapp_tv.setTypeface(typeface);
        hangout_tv.setTypeface(typeface);
        fb_tv.setTypeface(typeface);
        kakao_tv.setTypeface(typeface);
        line_tv.setTypeface(typeface);
        tele_tv.setTypeface(typeface);
    }
}
