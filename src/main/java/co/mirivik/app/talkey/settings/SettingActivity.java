/*
 * Drives the settings screen. onCreate loads fonts, builds the layout through the overridden
 * setContentView, copies stored values from AppSettings into switches and labels, and starts
 * billing setup in the background. Switch listeners and dialog choices write back to AppSettings
 * at once, while onClick sends each row to a sub-screen, web page, dialog, share chooser, purchase
 * flow or logout. A worker thread chooses Facebook or Google profile loading, and the Google path
 * connects a GoogleApiClient whose onConnected callback hands the image URL to ProfileImageTask.
 * The multiLangPurchased flag is shared by the billing listener, the purchase callback,
 * onPostExecute and the click handler, and onActivityResult hands every result to the billing
 * helper.
 */
package co.mirivik.app.talkey.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.MainActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.billing.BillingHelper;
import co.mirivik.app.talkey.billing.IabException;
import co.mirivik.app.talkey.billing.IabResult;
import co.mirivik.app.talkey.billing.Purchase;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.login.LoginActivity;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.views.SubsGuide;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * 설정 화면
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shows the bundled user icon from initViews until a ProfileImageTask replaces it with a
     * downloaded bitmap.
     */
    private ImageView profileImage;
    Intent loginIntent;
    TextView versionText, websiteText, emailText, durationText, politeText;
    /**
     * Dialog labels whose positions map to stored values: durations 5, 10, 15, 20 and -1 for
     * indexes 0 to 4, and politeness 0, 1 and 2 for indexes 0 to 2.
     */
    CharSequence durationOptions[], politeOptions[];
    SwitchButton lockscreenSwitch, privateSwitch,
            multiLangSwitch;
    /**
     * Read from settings in initViews, then used for the account label, as the Google account name
     * and again in the label rebuilt by onConnected.
     */
    String email = null;
    /**
     * Created in BillingSetupTask.onPreExecute, which runs synchronously inside execute() in
     * onCreate, so it is set before onDestroy, onClick or onActivityResult can reach it.
     */
    BillingHelper iabHelper;
    BroadcastReceiver receiver = null;
    /**
     * The product ID is passed to launchPurchaseFlow and as the setup task's parameter; the
     * inventory check in the setup listener repeats the same literal.
     */
    private final String tag = SettingActivity.class.getSimpleName(), multiLangSku = "ms_multi_language";
    private String versionName = "1.2.6";
    /**
     * Request code for launchPurchaseFlow; the requestCode parameter of onActivityResult shadows
     * this field.
     */
    private final int requestCode = 1001;
    /**
     * Both stay null until loadTypefaces runs, and the setContentView override reads them.
     */
    private Typeface mediumTypeface = null, regularTypeface = null;
    private AppSettings settings;
    /**
     * Reassigned on every profile load, so only the most recent task is held.
     */
    private ProfileImageTask profileImageTask;
    /**
     * Built only on the Google login path; onConnected reads it to fetch the profile and then
     * disconnect.
     */
    private GoogleApiClient apiClient;
    private AnalyticsTracker tracker;
    /**
     * Set true by the inventory query in the setup listener or by a successful purchase; while it
     * is true, tapping the multi-language row starts no purchase flow.
     */
    private boolean multiLangPurchased = false;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the override applies mediumTypeface and
        // regularTypeface and would otherwise pass null typefaces.
        loadTypefaces();
        setContentView(R.layout.setting);
        // Must exist before initViews, which reads every stored value from it.
        settings = new AppSettings(this);
        tracker = new AnalyticsTracker(getApplication());
        appContext = getApplicationContext();
        durationOptions = new CharSequence[]{
                getString(R.string.dur_5),
                getString(R.string.dur_10),
                getString(R.string.dur_15),
                getString(R.string.dur_20),
                getString(R.string.dur_inf)
        };
        politeOptions = new CharSequence[]{
                getString(R.string.polite_default),
                getString(R.string.polite_casual),
                getString(R.string.polite_polite)
        };
        initViews();

        // The SKU passes through doInBackground and comes back as onPostExecute's argument; the
        // billing work itself runs through the setup listener.
        new BillingSetupTask().execute(multiLangSku);
    }

    private void initViews(){
        // Initialize the ImageView that holds profile image
        profileImage = (ImageView) findViewById(R.id.profile_pic);
        // Default picture shown until a profile image download succeeds; a failed or null download
        // leaves it in place.
        profileImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.user_icon));

        // Initialize the text view for app version
        versionText = (TextView) findViewById(R.id.textview_version);
        // OR-ing the underline flag into the current flags keeps the paint's other flags set.
        versionText.setPaintFlags(versionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        versionText.setOnClickListener(this);

        websiteText = (TextView) findViewById(R.id.mirivik_website);
        websiteText.setOnClickListener(this);
        durationText = (TextView) findViewById(R.id.duration_content_TV);
        politeText = (TextView) findViewById(R.id.polite_content_TV);
        lockscreenSwitch = (SwitchButton) findViewById(R.id.On_Lockscreen_switch);
        privateSwitch = (SwitchButton) findViewById(R.id.private_switch);

        findViewById(R.id.back_key).setOnClickListener(this);
        findViewById(R.id.terms_of_service).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.open_source_license).setOnClickListener(this);
        findViewById(R.id.send_feedback).setOnClickListener(this);
        findViewById(R.id.profile_pic).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        findViewById(R.id.terms_of_service).setOnClickListener(this);
        findViewById(R.id.setting_default_reply).setOnClickListener(this);
        findViewById(R.id.setting_watch_appearance).setOnClickListener(this);
        lockscreenSwitch.setOnClickListener(this);
        privateSwitch.setOnClickListener(this);
        findViewById(R.id.duration_layout).setOnClickListener(this);
        findViewById(R.id.polite_layout).setOnClickListener(this);
        findViewById(R.id.invite).setOnClickListener(this);
        findViewById(R.id.setting_application_permission).setOnClickListener(this);
        findViewById(R.id.setting_sound).setOnClickListener(this);
        findViewById(R.id.setting_filters).setOnClickListener(this);
        findViewById(R.id.setting_bot).setOnClickListener(this);
        findViewById(R.id.notice).setOnClickListener(this);
        findViewById(R.id.faq).setOnClickListener(this);
        findViewById(R.id.leave_alarm_switch).setOnClickListener(this);
        findViewById(R.id.setting_multi_lang).setOnClickListener(this);
        findViewById(R.id.multi_lang_detail_more).setOnClickListener(this);
        findViewById(R.id.setting_extend_reply).setOnClickListener(this);

        // State is loaded before the listeners for these two switches are attached further down,
        // so setting it here writes nothing back to settings.
        lockscreenSwitch.setChecked(settings.isNotiLocation());
        privateSwitch.setChecked(settings.isPrivacy());
        Logger.log(tag, "is checked on lockscreen: " + settings.isNotiLocation());

        SwitchButton mobileNotiSwitch = (SwitchButton) findViewById(R.id.mobile_noti_switch);
        SwitchButton watchNotiSwitch = (SwitchButton) findViewById(R.id.watch_noti_switch);
        SwitchButton leaveAlarmSwitch = (SwitchButton) findViewById(R.id.leave_alarm_switch);
        multiLangSwitch = (SwitchButton) findViewById(R.id.multi_lang_switch);

        // These setChecked calls also come before their listeners are attached, so restoring state
        // shows no toast and stores nothing.
        mobileNotiSwitch.setChecked(settings.isMobileNoti());
        watchNotiSwitch.setChecked(settings.isWatchNoti());
        leaveAlarmSwitch.setChecked(settings.isLeaveAlarm());
        multiLangSwitch.setChecked(settings.isMultiLang());


        // Each change is saved to settings at once and confirmed with an on or off toast; the
        // application context serves the toast from inside the listener.
        mobileNotiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                settings.setMobileNoti(isChecked);
                if (isChecked) {
                    Toast.makeText(appContext, getResources().getString(R.string.phone_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appContext, getResources().getString(R.string.phone_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        watchNotiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                settings.setWatchNoti(isChecked);
                if (isChecked) {
                    Toast.makeText(appContext, getResources().getString(R.string.watch_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appContext, getResources().getString(R.string.watch_off), Toast.LENGTH_SHORT).show();
                }
            }
        });

        leaveAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.log(tag, "cancel is checked?: " + isChecked);
                settings.setLeaveAlarm(isChecked);
            }
        });

        multiLangSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.log(tag, "multi lang is checked?: " + isChecked);
                settings.setMultiLang(isChecked);
            }
        });

        emailText = ((TextView) findViewById(R.id.email_account));
        email = settings.getEmail();
        // A stored value without "@" shows only the name; for example a stored address containing
        // "@" shows the name, a line break, then the address on two lines.
        if (!email.contains("@")) {
            emailText.setText(settings.getName());
            Logger.log(tag, settings.getName());
        } else {
            emailText.setText(settings.getName() + "\n" + email);
            Logger.log(tag, email);
        }

        try {
            // On NameNotFoundException the label keeps the layout's text and versionName keeps its
            // initial value; the trace is only printed.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tracker.trackScreen("SettingActivity");

        // Profile loading runs off the UI thread; any exception from initAccountLogin is printed
        // and the screen stays usable with the default icon.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initAccountLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Maps the stored seconds value to a label index, for example 15 shows durationOptions[2]
        // and -1 shows durationOptions[4]; any unlisted value such as 7 shows durationOptions[1],
        // the same label as 10.
        switch (settings.getDuration()) {
            case 5:
                durationText.setText(durationOptions[0]);
                break;
            case 10:
                durationText.setText(durationOptions[1]);
                break;
            case 15:
                durationText.setText(durationOptions[2]);
                break;
            case 20:
                durationText.setText(durationOptions[3]);
                break;
            case -1:
                durationText.setText(durationOptions[4]);
                break;
            default:
                durationText.setText(durationOptions[1]);
                break;
        }

        // Only 0, 1 and 2 are handled; any other stored value leaves the label with the layout's
        // text.
        switch (settings.getPolite()) {
            case 0:
                politeText.setText(getText(R.string.polite_default));
                break;
            case 1:
                politeText.setText(getText(R.string.polite_casual));
                break;
            case 2:
                politeText.setText(getText(R.string.polite_polite));
                break;
        }

        // Attached after setChecked above, so only user changes reach settings.
        lockscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "isChecked: " + isChecked);
                settings.setNotiLocation(isChecked);
            }
        });

        privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "isChecked: " + isChecked);
                settings.setPrivacy(isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper created when BillingSetupTask was executed in onCreate.
        iabHelper.dispose();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopSession in onStop, so each visible period forms one analytics session.
        tracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.stopSession(this);
        try {
            // Unregisters only when a receiver was set; any exception from unregisterReceiver is
            // swallowed so onStop always completes.
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records both notification toggles on every pause, so the last logged state reflects
        // changes made on this screen.
        tracker.trackEvent("SettingActivity", "Mobile Toggle", "state: " + settings.isMobileNoti());
        tracker.trackEvent("SettingActivity", "Watch Toggle", "state: " + settings.isWatchNoti());
    }

    /**
     * Roboto-Medium.ttf & Roboto-Regular.ttf 폰트를 불러온다.
     */
    private void loadTypefaces() {
        // The null checks make repeated calls reuse the fonts already created from assets.
        if (mediumTypeface == null)
            mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        if (regularTypeface == null)
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * 로그인 방식에 따라 프로필 이미지를 불러온다.
     */
    private void initAccountLogin() {
        // The stored login method defaults to "email" when missing; the Facebook test below runs
        // first, so loginType 1 wins even if the method string says "google", while type 0 with
        // method "google" still takes the Google branch, and type 0 with "email" loads nothing.
        String loginMethod = MainActivity.preferences.getString("LoginMethod", "email");
        int loginType = settings.getLogin();
        Logger.log(tag, "Login  method: " + loginType);
        // 1: Facebook login, 2: Google login
        if (loginType == 1 || loginMethod.equals("facebook")) {
            try {
                profileImageTask = new ProfileImageTask();
                String picUrl = settings.getPicUrl();
                // When settings hold the placeholder value "email", the URL falls back to the
                // "PicURL" preference, which itself defaults to "email" if absent.
                picUrl = picUrl.equals("email") ? MainActivity.preferences.getString("PicURL", "email") : picUrl;
                profileImageTask.execute(picUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loginType == 2 || loginMethod.equals("google")) {
            // The activity is passed as each of the two interfaces it implements,
            // ConnectionCallbacks and OnConnectionFailedListener. The overrides at the end of the
            // class are those implementations.
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .setAccountName(email)
                    .addScope(Plus.SCOPE_PLUS_LOGIN).build();
            // Connection is asynchronous; the outcome arrives later in onConnected,
            // onConnectionSuspended or onConnectionFailed.
            apiClient.connect();
        }
    }

    /**
     * 뷰에 폰트를 세팅한다.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent, then restyles each heading with the medium font and each value
        // label with the regular font; every id listed must exist in the inflated layout because
        // each lookup is dereferenced directly.
        super.setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
        ((TextView)findViewById(R.id.tv_current_version)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.tv_mid_setting)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.email_account)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.section_text)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.textview_version)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.tv_mid_official)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.mirivik_website)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.tv_official_facebook)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.mirivik_facebook)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.textview_terms_of_service)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.textview_send_feedback)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.textview_logout)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.setting_tv_default)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.watch_appearance_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.setting_tv_open)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.setting_tv_privacy)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.title_usersetting)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.title_supports)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.watch_noti_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.mobile_noti_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.duration_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.polite_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.location_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.duration_content_TV)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.polite_content_TV)).setTypeface(regularTypeface);
        ((TextView)findViewById(R.id.textview_invite)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.app_permission_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.sound_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.filter_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.setting_bot_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.tv_notice)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.textview_faq)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.private_tv)).setTypeface(mediumTypeface);

        ((TextView)findViewById(R.id.multi_language_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.leave_alarm_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.setting_extend_reply_txt)).setTypeface(mediumTypeface);
    }

    @Override
    public void onClick(View v) {
        // Routes every registered view to its action by id; ids without a case do nothing here,
        // and the switches also rely on their change listeners.
        switch (v.getId()) {
            case R.id.back_key:
                tracker.trackEvent("SettingActivity", "Press Button", "back key Click");
                finish();
                break;
            case R.id.profile_pic:
                // Opens the profile page in WebViewActivity and then closes this screen as well.
                openWebPage("profile_pic");
                finish();
                break;
            case R.id.notice:
                tracker.trackEvent("SettingActivity", "Press Button", "notice Click");
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.textview_version:
                tracker.trackEvent("SettingActivity", "Press Button", "Version Click");
                try {
                    showVersionHistory();
                } catch (Exception e) {
                    Logger.log(tag, "version check error: " + e);
                }
                break;
            case R.id.mirivik_website:
                tracker.trackEvent("SettingActivity", "Press Button", "Web Click");
                // The URL is the website label's displayed text, so changing that text changes the
                // link opened.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) websiteText.getText())));
                break;
            case R.id.setting_application_permission:
                tracker.trackEvent("SettingActivity", "Press Button", "app permission setting Click");
                startActivity(new Intent(this, MessengerSettingActivity.class));
                break;
            case R.id.setting_default_reply:
                tracker.trackEvent("SettingActivity", "Press Button", "Default List Click");
                startActivity(new Intent(this, CustomReplyListActivity.class));
                break;
            case R.id.setting_watch_appearance:
                tracker.trackEvent("SettingActivity", "Press Button", "Watch Appearance Setting Click");
                startActivity(new Intent(this, AppearanceSettingActivity.class));
                break;
            case R.id.setting_sound:
                tracker.trackEvent("SettingActivity", "Press Button", "sounds setting Click");
                startActivity(new Intent(this, SoundSettingActivity.class));
                break;
            case R.id.setting_filters:
                tracker.trackEvent("SettingActivity", "Press Button", "filters setting Click");
                startActivity(new Intent(this, FilterSettingActivity.class));
                break;
            case R.id.setting_bot:
                tracker.trackEvent("SettingActivity", "Press Button", "bot setting Click");
                startActivity(new Intent(this, BotSettingActivity.class));
                break;
            case R.id.setting_extend_reply:
                tracker.trackEvent("SettingActivity", "Press Button", "Upgrade smart reply");
                startActivity(new Intent(this, SubsGuide.class));
                break;
            case R.id.setting_multi_lang:
                tracker.trackEvent("SettingActivity", "Press Button", "multi lnaguage");
                // Starts the purchase flow only while the feature is not yet owned; a purchase
                // counts as done only when the result is success and the response code is 0, and
                // then the switch becomes visible and the flag is set.
                if (!multiLangPurchased) {
                    iabHelper.launchPurchaseFlow(this, multiLangSku, requestCode, new BillingHelper.PurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(IabResult iabResult, Purchase purchase) {
                            Logger.log(tag, "purchase finished");
                            if (iabResult.isSuccess() && iabResult.getResponse() == 0) {
                                Toast.makeText(appContext, getString(R.string.purchase_succ), Toast.LENGTH_LONG).show();
                                multiLangSwitch.setVisibility(View.VISIBLE);
                                multiLangPurchased = true;
                            }
                        }
                    });
                }
                break;
            case R.id.multi_lang_detail_more:
                View detailView = findViewById(R.id.setting_support_language);
                // Toggles the supported-language panel; a panel in any state other than GONE,
                // including INVISIBLE, is hidden.
                if (detailView.getVisibility() == View.GONE) {
                    detailView.setVisibility(View.VISIBLE);
                } else {
                    detailView.setVisibility(View.GONE);
                }
                break;
            case R.id.duration_layout:
                AlertDialog.Builder durationDialog = new AlertDialog.Builder(this, R.style.FluentytDialogStyle);
                durationDialog.setTitle(getString(R.string.select));
                // The tapped index maps back to the stored value, the inverse of the mapping in
                // initViews, for example index 4 stores -1 and shows durationOptions[4].
                durationDialog.setItems(durationOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                settings.setDuration(5);
                                durationText.setText(durationOptions[0]);
                                break;
                            case 1:
                                settings.setDuration(10);
                                durationText.setText(durationOptions[1]);
                                break;
                            case 2:
                                settings.setDuration(15);
                                durationText.setText(durationOptions[2]);
                                break;
                            case 3:
                                settings.setDuration(20);
                                durationText.setText(durationOptions[3]);
                                break;
                            case 4:
                                settings.setDuration(-1);
                                durationText.setText(durationOptions[4]);
                                break;
                        }

                        Logger.log(tag, "selected color: " + i);
                        dialogInterface.dismiss();
                    }
                });

                // A null listener on the negative button just closes the dialog with the stored
                // duration unchanged.
                durationDialog.setNegativeButton("Cancel", null);
                durationDialog.show();
                break;
            case R.id.polite_layout:
                AlertDialog.Builder politeDialog = new AlertDialog.Builder(this, R.style.FluentytDialogStyle);
                politeDialog.setTitle(getString(R.string.select));
                politeDialog.setItems(politeOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Index and stored politeness value are the same number, so index 2 stores
                        // 2 and shows the polite label.
                        switch (i) {
                            case 0:
                                settings.setPolite(0);
                                politeText.setText(getString(R.string.polite_default));
                                break;
                            case 1:
                                settings.setPolite(1);
                                politeText.setText(getString(R.string.polite_casual));
                                break;
                            case 2:
                                settings.setPolite(2);
                                politeText.setText(getString(R.string.polite_polite));
                                break;
                        }
                        Logger.log(tag, "selected politeness: " + i);
                        dialogInterface.dismiss();
                    }
                });

                politeDialog.setNegativeButton(getString(R.string.cancel), null);
                politeDialog.show();
                break;
            case R.id.terms_of_service:
                openWebPage("terms_of_service");
                break;
            case R.id.privacy_policy:
                openWebPage("privacy_policy");
                break;
            case R.id.open_source_license:
                openWebPage("open_source_license");
                break;
            case R.id.faq:
                openWebPage("faq");
                break;
            case R.id.send_feedback:
                openWebPage("send_feedback");
                break;
            case R.id.invite:
                // Shares the invite text as plain text through the system chooser, with a fixed
                // subject line.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                String sms = getResources().getString(R.string.invite_sms);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sms);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                break;
            case R.id.logout:
                tracker.trackEvent("SettingActivity", "Press Button", "Logout Click");
                loginIntent = new Intent(this, LoginActivity.class);
                new AlertDialog.Builder(this, R.style.FluentytDialogStyle)
                        .setTitle(getResources().getString(R.string.setting_content_logout))
                        .setMessage(getResources().getString(R.string.logout_popup_content))
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // createPendingResult routes any result sent through this PendingIntent to
                        // this activity's onActivityResult under code 6000.
                        PendingIntent pi = createPendingResult(6000, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        // Email and token are read here, before the next two lines clear the
                        // stored email and name, so logout receives the old values.
                        settings.logout(settings.getEmail(), settings.getToken(), pi);
                        settings.setEmail("");
                        settings.setName("");
                        // The login screen is started before MainActivity's current activity and
                        // this one finish, and the tour flag is reset so it can run again.
                        startActivity(loginIntent);
                        MainActivity.setTourTaken(false);
                        MainActivity.currentActivity.finish();
                        finish();
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    /**
     * open a page from settings in WebViewActivity
     *
     * @param webPage page name, passed as the intent action
     */
    private void openWebPage(String webPage) {
        // The event label is the page name plus " Click", for example "faq Click".
        tracker.trackEvent("SettingActivity", "Press Button", webPage + " Click");
        Intent toWebView = new Intent(this, WebViewActivity.class);
        // The page name travels as the intent action, which WebViewActivity receives to decide
        // what to show.
        toWebView.setAction(webPage);
        startActivity(toWebView);
    }

    /**
     * show version history
     */
    private void showVersionHistory() {
        WebView historyView = new WebView(this);
        // The history page comes from the app's assets and is shown in a WebView inside the
        // dialog.
        historyView.loadUrl("file:///android_asset/version_history.html");
        AlertDialog.Builder versionHistoryDialog = new AlertDialog.Builder(this, R.style.FluentytDialogStyle).setTitle("Version History");
        versionHistoryDialog.setView(historyView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }


    /**
     * onPreExecute creates the billing helper on the calling thread, doInBackground starts setup,
     * the setup listener queries inventory to set multiLangPurchased, and onPostExecute shows the
     * multi-language switch if the flag is already true by then.
     */
    public class BillingSetupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            BillingHelper.SetupFinishedListener setupListener =
                    new BillingHelper.SetupFinishedListener() {
                        @Override
                        public void onSetupFinished(IabResult result) {
                            Logger.log(tag, "Iab setup finished");
                            try {
                                // Inventory is queried only when setup finished and the helper is
                                // not disposed; a query failure is printed and leaves the flag
                                // unchanged.
                                if (iabHelper.isSetupDone() && !iabHelper.isDisposed()) {
                                    // Queries without product details and checks ownership by SKU.
                                    if (iabHelper.queryInventory(false, null).hasPurchase("ms_multi_language")) {
                                        multiLangPurchased = true;
                                    }
                                }
                            } catch (IabException ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
            try {
                // If starting setup throws, a fresh helper replaces the old one and setup is tried
                // once more; an exception on this second try is not caught here.
                iabHelper.startSetup(setupListener);
            } catch (Exception e) {
                iabHelper = new BillingHelper(appContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                iabHelper.startSetup(setupListener);
            }
            return strings[0];
        }

        @Override
        protected void onPreExecute() {
            iabHelper = new BillingHelper(appContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        }

        @Override
        protected void onPostExecute(String s) {
            // The switch is a view: it is shown here, on the UI thread.
            if (multiLangPurchased) multiLangSwitch.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Downloads the bitmap at the given URL through AppSettings off the UI thread and sets it on
     * the profile ImageView when it arrives.
     */
    public class ProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return settings.downloadBitmap(strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result, such as a failed download, keeps the current picture.
            if (bitmap != null) {
                Logger.log(tag, "image is not null");
                profileImage.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.log(tag, "Connected");
        // Reads the signed-in person through the connected client; with no person nothing changes
        // on screen.
        Person profile = Plus.PeopleApi.getCurrentPerson(apiClient);
        if (profile != null) {
            String n = profile.getDisplayName();
            String url = profile.getImage().getUrl();
            if (url == null) {
                Logger.log(tag, "url null");
            }
            Logger.log(tag, "url from api: " + url);
            // Drops the last two characters of the URL and appends "400"; for example a URL ending
            // in "sz=50" becomes one ending in "sz=400".
            url = url.substring(0, url.length() - 2) + "400";
            try {
                profileImageTask = new ProfileImageTask();
                // If execute throws, the exception is printed and the disconnect below is skipped.
                profileImageTask.execute(url);
                apiClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rebuilds the account label with the display name from the profile and the stored
            // email.
            emailText.setText(n + "\n" + email);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log(tag, "suspended to connect google server: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.log(tag, "fail to connect google server");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, including the purchase flow's under request code 1001, goes to
        // the billing helper.
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
