package co.mirivik.app.talkey;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.settings.MessengerSettingActivity;
import co.mirivik.app.talkey.settings.SettingActivity;
import co.mirivik.app.talkey.views.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Main Activity for Talkey
// manage most of actions related with the tour
// Implement OnPageChangeListener to handle each page actions
// Implemented OnClickListener to deal with various positions
public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String tag = MainActivity.class.getSimpleName();
    // guide pages
    // belows are numbered on the basis of pages
    private static final int[] tourLayouts = {
            R.layout.tour_page_1, //page 0
            R.layout.tour_page_2, //page 1
            R.layout.tour_page_4, //page 2
            R.layout.tour_agree_logging, //page 3
            R.layout.tour_noti_access, //page 4
            R.layout.tour_wear_install, //page 5
            R.layout.fragment_main, //page 6
            R.layout.logo_page //page 7
    };

    // guide pages
    // belows are numbered on the basis of pages
    private static final int[] shortTourLayouts = {
            R.layout.tour_page_1, //page 0
            R.layout.tour_page_2, //page 1
            R.layout.tour_page_4 //page 2
    };

    private static final int[] indicatorIds = {
            R.id.tour_page_ind_0,
            R.id.tour_page_ind_1,
            R.id.tour_page_ind_2
    };

    AnalyticsTracker tracker;

    Context appContext;

    // for tour & main
    public static Activity currentActivity;
    public static NoScrollViewPager pager; // scrollable page view
    public static SharedPreferences preferences; // to check if the tour is taken

    // permission check result
    private final int overlayRequestCode = 1001;
    private boolean showTourCheck = true;

    private int titleTapCount = 0;  // for unlock hidden menu
    private TimerTask tapResetTask;
    private Timer tapTimer;

    BroadcastReceiver connectionReceiver = null;
    private boolean tapTimerScheduled = false;

    private AppSettings settings; // general application settings

    // reference related pages
    private final int logoPageIndex = 7;
    /**
     * These indices point into tourLayouts: 4 is tour_noti_access, 5
     * is tour_wear_install and 3 is tour_agree_logging. Reordering tourLayouts silently moves
     * every page these indices reach.
     */
    private final int mainPageIndex = 6;
    private final int notiAccessPageIndex = 4;
    private final int wearPageIndex = 5;
    private final int agreePageIndex = 3;
    private final int lastTourPageIndex = 2;

    private TourPageFragment[] tourPages = new TourPageFragment[tourLayouts.length];
    private TourPageFragment[] shortTourPages = new TourPageFragment[shortTourLayouts.length];
    private View[] indicatorViews = new View[indicatorIds.length];

    boolean showingTour = false; // default

    boolean firstLaunch = false;

    // show permission pop-up
    private int permissionPromptCount = 0;

    // whether the permission pop-up was already shown
    private boolean permissionPromptShown = false;

    // whether the system permission dialog has just answered; the resume after it asks nothing
    private boolean permissionAnswered = false;

    TourPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(tag, "On Create");
        appContext = getApplicationContext();
        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("MainActivity");

        currentActivity = this;

        // check the command to show tour or not
        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            showTourCheck = bundle.getBoolean("check", true); // default value is true
            Logger.debug(tag, "check: " + showTourCheck);
            // Any extras at all count as a first launch, even when "check" is absent.
            firstLaunch = true;  // only if bundle is not null
        } else {
            Logger.debug(tag, "intent is null");
        }
        // remove intent value to use general tour start;
        getIntent().removeExtra("check");

        // check if the app is reconstructed without saved state and extras
        if(savedInstanceState == null && bundle == null) {
            Logger.debug(tag, "instance null");
            // firstLaunch stays false only when the activity is rebuilt from saved state with no
            // extras. That case skips the 1500 ms logo page.
            firstLaunch = true;
        }

        setUpTour();
        // initialize tap reset task
        tapResetTask = new TapResetTask();
        // initialize tap timer
        tapTimer = new Timer();
        // initialize permission prompt count for current session
        permissionPromptCount = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same guard as unregisterConnectionReceiver, for a receiver that was never registered or
        // was already removed.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            Logger.debug(tag, "error: " + e);
        }

        // ends the tap timer's background thread
        tapTimer.cancel();

        Logger.debug(tag, "destroyed");
    }

    @Override
    protected void onStart() {
        super.onStart();

        tracker.startSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drop any receiver left from an earlier main-page visit before handlePage registers a new
        // one. The field is overwritten on register, so an older registration would otherwise lose
        // its only reference.
        unregisterConnectionReceiver();

        // start the notification listener if it is not running
        try {
            // On any failure the listener service is not started and only a debug line is logged.
            if (!this.isServiceRunning(NotificationListener.class)) {
                startService(new Intent(appContext, NotificationListener.class));
            }
        } catch (Exception e) {
            Logger.debug(tag, "old phone");
        }

        // to recover actions when surface is recreated
        if(pager != null) {
            // The main page re-runs its checks and bumps the visit count on every resume, not just
            // on page changes.
            handlePage(pager.getCurrentItem());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        tracker.stopSession(this);

        // Any later read of this intent's extras sees check=true, which sends setUpTour to the
        // main-page path instead of the short tour.
        getIntent().putExtra("check", true); // first we set the flag not to show tour again
    }

    // set up tour related actions for this activity
    private void setUpTour() {
        settings = new AppSettings(this);
        // This only checks whether the other package is installed. The pop-up is then shown on top
        // of whatever path follows.
        if(settings.isPackageAvailable(getApplicationContext(), "co.mirivik.talkey")) { //the app had earlier version installed
            Logger.debug(tag, "previous version is installed");
            launchPopup("co.mirivik.app.talkey.message.BETA_CHECK");
        }

        // get preference that stores if the tour is taken
        preferences = getPreferences(Context.MODE_PRIVATE);

        // set up main layout for this activity, included pager
        setContentView(R.layout.activity_tour);

        // make page fragments for the pager
        for(int i = 0; i < tourLayouts.length; i++) {
            tourPages[i] = TourPageFragment.newInstance(tourLayouts, i);
        }

        for(int j = 0; j < shortTourLayouts.length; j++) {
            shortTourPages[j] = TourPageFragment.newInstance(shortTourLayouts, j);
        }

        // wire tour indicators
        for(int i = 0; i < indicatorViews.length; i++) {
            indicatorViews[i] = findViewById(indicatorIds[i]);
        }

        // setting pager
        pager = (NoScrollViewPager) findViewById(R.id.page_container);
        // A newer instance overwrites the static pager and currentActivity.
        pager.setPagingEnabled(true);  // initial setting
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), tourPages);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // getEmail() and getToken() must return non-null strings here. An empty value for
        // either sends the user to WelcomeActivity.
        if(settings.getEmail().isEmpty() || settings.getToken().isEmpty()) {
            if(firstLaunch) {
                goToPage(logoPageIndex);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(appContext, WelcomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1500);
            } else {
                startActivity(new Intent(this, WelcomeActivity.class));
                // finish() does not end this method, so the list initialisation at the end of
                // setUpTour still runs on this path.
                finish();
            }
        } else {

            // check intro tour status
            if (!isTourTaken()) {
                // going to show tour
                Logger.debug(tag, "never tour");

                // The short adapter holds only three pages. Any goToPage with an index of 3 or
                // more needs tourPages set as the adapter first, which is why every path to the
                // main or wear pages swaps adapters back.
                pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), shortTourPages);
                pager.setAdapter(pagerAdapter);

                pagerAdapter.notifyDataSetChanged();

                handlePage(0); // makes the page go to first tour page
                // The tour is marked taken as soon as it starts, so quitting halfway still skips
                // it on the next launch.
                setTourTaken(true); //just to set it done - once it is done user should have seen the tour
                showingTour = true;
            } else {
                // the tour is taken

                showingTour = false; // default

                // showTourCheck is false only when the "Take a tour" button restarted this
                // activity.
                if(!showTourCheck) {
                    pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), shortTourPages);
                    pager.setAdapter(pagerAdapter);

                    pagerAdapter.notifyDataSetChanged();

                    goToPage(0);
                } else {
                    Logger.debug(tag, "First logined act ");
                    // A log-accepted value of 0 means the user has not answered yet. 1 and 2 are
                    // written by bt_next.
                    if(firstLaunch) {
                        goToPage(logoPageIndex);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //check whether logging is agreed yet
                                if (settings.getLogAccepted() == 0) {
                                    // not agreed
                                    goToPage(agreePageIndex);
                                } else {
                                    // accepted
                                    if (!settings.getNotiAccess()) {
                                        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), shortTourPages);
                                        pager.setAdapter(pagerAdapter);

                                        pagerAdapter.notifyDataSetChanged();

                                        // handlePage with the last short-tour index also moves the
                                        // pager there and keeps paging enabled.
                                        handlePage(lastTourPageIndex);
                                    } else {
                                        // okay, go to main page
                                        goToPage(mainPageIndex);
                                    }
                                }
                            }
                        }, 1500);
                    } else {
                        goToPage(mainPageIndex);
                    }


                }

            }
        }
        // initialize (re-enable the default setting)
        settings.initMessageList(false);
        settings.initFilterList(false);
    }


    /**
     * Compares by class name against the running services the platform reports to this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void goToPage(int position) {
        if(pager != null) {
            pager.setCurrentItem(position);
        } else {
            Logger.debug(tag, "Pager is null.");
        }
    }

    private boolean isTourTaken() {
        // Activity.getPreferences stores values in a file named after this activity class, so
        // other activities do not see this flag.
        return preferences.getBoolean("isTakenTour", false);
    }

    public static void setTourTaken(boolean taken) {
        // preferences is assigned only in setUpTour. Calling this static method before any
        // MainActivity has run setUpTour throws NullPointerException.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isTakenTour", taken);
        editor.apply();
    }

    public void handlePage(int position) {
        switch (position) {
            case 0: //guide
                //fall through
            case 1: //guide
                //fall through
            case 2: //guide
                Logger.debug(tag, "1st guide");

                tracker.trackEvent("MainActivity", "Guide view Change", "guide view");

                // Pages 0 to 2 allow swiping. Pages 3, 4, 6 and 7 lock it so only buttons move on.
                // Page 5 falls to default and keeps whatever state it had.
                pager.setPagingEnabled(true);

                pager.setCurrentItem(position); // to make the page proceed
                break;

            case 3: //guide
                //fall through
            case 4: //guide
                //fall through
            case 7: //guide
                pager.setPagingEnabled(false);

                break;

            // pager must already be set by setUpTour, since this case uses it without a null
            // check.
            case 6: //main
                //check permission
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(appContext)) {
                        //launch pop up to ask permission
                        launchPopup("co.mirivik.app.talkey.message.PERMISSION");
                    }

                    Logger.debug(tag, "Permission count: " + permissionPromptCount);
                    // A denial of either permission is enough to start the prompt sequence.
                    boolean permissionLacked = (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED);
                    permissionLacked |= (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED);

                    if(permissionLacked) {
                        // check the launch count of permission
                        permissionPromptCount++;

                        // On the first missing-permission visit in this instance, the explanation
                        // pop-up is shown instead. Only later visits fire the runtime requests,
                        // but not the resume that closing the system dialog itself brings.
                        if(permissionAnswered) {
                            permissionAnswered = false;
                        } else if(permissionPromptShown) {
                            // prompt asking for permission to the smartphone

                            // check each individual permission
                            List<String> denied = new ArrayList<>();
                            if(ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED) {
                                denied.add(android.Manifest.permission.READ_SMS);
                            }

                            if(ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                                denied.add(android.Manifest.permission.READ_CONTACTS);
                            }
                            // The denied permissions go in one request with code 19: a second
                            // request made while the first is still open is dropped.
                            ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), 19);
                        } else {
                            Intent intent = new Intent(this, PopupActivity.class);
                            intent.setAction("co.mirivik.app.talkey.message.B_PERMISSION");
                            startActivity(intent);

                            // permission prompt is shown in this session
                            permissionPromptShown = true;
                        }

                        // after more than 20 prompts, show the other permission pop-up
                        if(permissionPromptCount > 20) {
                            // The count rises once per main-page visit with a permission missing,
                            // so this fires from the 21st such visit on, in addition to the
                            // requests above.
                            launchPopup("co.mirivik.app.talkey.message.PERMISSION_OTHER");
                        }
                    }

                }

                registerConnectionReceiver(); // to check connection between phone and watch

                // ask the remote service to run its check
                Intent serviceIntent = new Intent(this, RemoteService.class);
                serviceIntent.setAction("co.mirivik.app.talkey.message.CHECK");
                startService(serviceIntent);


                tracker.trackEvent("MainActivity", "Guide view Change", "guide Main");

                pager.setPagingEnabled(false);

                // The rate is read before it is incremented below, so it counts earlier visits.
                // The rating pop-up shows on the 21st visit to the main page, and only then.
                if(settings.getRate() == 20) {
                    // we launch rating pop up, after 20 visits to this page
                    launchPopup("co.mirivik.app.talkey.message.RATING");
                }

                // Rate 0 is excluded so the first visit never triggers this. After that the pop-up
                // shows on visits 4, 7, 10 and so on, while auto preset is off.
                if(!settings.isAutoPreset() && settings.getRate() != 0 && settings.getRate() % 3 == 0) {
                    // show the dialog
                    Logger.debug(tag, "dialog show");
                    launchPopup("co.mirivik.app.talkey.message.AUTO_PRESET");
                }

                pager.setCurrentItem(position); // to make the page proceed

                Logger.debug(tag, "Main page");

                // we increase the visit count

                settings.setRate((settings.getRate() + 1));

                Logger.debug(tag, "Visit Time: " + settings.getRate());

                break;
            default:
                break;
        }
        Logger.debug(tag, "actionOnPage " + position);
    }

    // launch popup for special activity in the app
    private void launchPopup(String action) {
        Intent intent = new Intent(appContext, PopupActivity.class);
        intent.setAction(action);
        if(intent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
            // context rather than an activity. SINGLE_TOP avoids stacking a second copy of a
            // pop-up that is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case overlayRequestCode:
                // This only logs. Nothing else depends on the result.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                    Logger.debug(tag, "accepted");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionAnswered = requestCode == 19;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                Logger.debug(tag, "checked:" + ((CheckBox) findViewById(R.id.checkbox_agree)).isChecked());

                // 1: logging accepted, 2: logging declined
                if(((CheckBox) findViewById(R.id.checkbox_agree)).isChecked()) {
                    settings.setLogAccepted(1);
                } else {
                    settings.setLogAccepted(2);
                }

                // check notification access permission
                final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
                // This secure setting lists the enabled notification listener components. It is
                // null when none has been set.
                String notificationAccess = android.provider.Settings.Secure.getString(appContext.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
                String packageName = appContext.getPackageName();

                // Page 4 is the notification-access layout and page 5 the wear-install layout,
                // matching the index constants above.
                if (notificationAccess == null || !notificationAccess.contains(packageName)) {
                    // to show permission denied
                    goToPage(notiAccessPageIndex);
                } else {
                    // A device without the wearable app always lands on page 5, even after
                    // getNotiAccess has been set.
                    if(isWearInstalled() && settings.getNotiAccess()) {
                        goToPage(mainPageIndex);
                    } else {
                        goToPage(wearPageIndex);
                    }
                }
                break;

            case R.id.bt_enable:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // startActivity returns at once, so the pager moves behind the settings
                    // screen, not after the user returns.
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

                    // finally, show Main page
                    if(isWearInstalled() && settings.getNotiAccess()) {
                        goToPage(mainPageIndex);
                    } else {
                        goToPage(wearPageIndex);
                    }
                } else {
                    Toast.makeText(appContext, getResources().getString(R.string.warning_low_version), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.bt_main: //tour 1st
                // initialize
                pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), tourPages);
                pager.setAdapter(pagerAdapter);

                pagerAdapter.notifyDataSetChanged();

                if(settings.getLogAccepted() == 1) {
                    // already accepted

                    // check notification access permission
                    String ENABLED_NOTIFICATION_LISTENERS_ = "enabled_notification_listeners";
                    String notificationAccess_ = android.provider.Settings.Secure.getString(appContext.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS_);
                    String packageName_ = appContext.getPackageName();

                    if (notificationAccess_ == null || !notificationAccess_.contains(packageName_)) {
                        // to show permission denied
                        goToPage(notiAccessPageIndex);
                    } else {
                        if(isWearInstalled() && settings.getNotiAccess()) {
                            goToPage(mainPageIndex);
                        } else {
                            goToPage(wearPageIndex);
                        }
                    }
                } else {
                    // notifies about logging
                    goToPage(agreePageIndex);
                }

                break;

            case R.id.bt_sample:
                startActivity(new Intent(this, SampleMessageActivity.class));
                break;

            case R.id.bt_skip:

                if(isWearInstalled() && settings.getNotiAccess()) {
                    goToPage(mainPageIndex);
                } else {
                    goToPage(wearPageIndex);
                }
                break;

            case R.id.bt_wear_install:
                // launch google play to install the wear app
                settings.setNotiAccess(true);

                try {
                    // Starting the store link throws when nothing can handle a market URI. The
                    // toast covers that, and the page change below runs either way.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.wearable.app")));
                } catch (Exception e) {
                    Toast.makeText(appContext, getResources().getString(R.string.wear_link_error), Toast.LENGTH_LONG).show();
                }

                // skip and continue
                goToPage(mainPageIndex);
                break;
            case R.id.bt_wear_skip:
                // Both wear buttons set this flag, which the checks above combine with
                // isWearInstalled to skip page 5.
                settings.setNotiAccess(true);
                goToPage(mainPageIndex);
                break;

            case R.id.textview_setting:
                tracker.trackEvent("MainActivity", "Press Button", "setting button click");
                Logger.debug(tag, "setting button is touched");
                startActivity(new Intent(this, SettingActivity.class));

                break;

            case R.id.textview_take_a_tour:
                // unregister connection listener
                unregisterConnectionReceiver();

                tracker.trackEvent("MainActivity", "Press Button", "Take a tour Button click");

                Logger.debug(tag, "email account : " + settings.getEmail());

                Intent intent = new Intent(this, MainActivity.class);
                // The "check" extra overrides the onStop value, and CLEAR_TOP removes activities
                // above an existing MainActivity in the task.
                intent.putExtra("check", false); //set check = false to start tour
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.once_you_take_a_tour:
                titleTapCount++;

                if (!tapTimerScheduled) {   // schedule only when there's no pending task
                    // A java.util.Timer cannot take new tasks after cancel(), and a TimerTask can
                    // be scheduled only once. So each later tap builds a fresh Timer and task,
                    // restarting the 1000 ms window.
                    tapTimer.schedule(tapResetTask, 1000);
                    tapTimerScheduled = true;
                } else  {   // if there is pending task, recreate tasks for next scheduling
                    tapTimer.cancel();
                    tapTimer = null;
                    tapTimer = new Timer();
                    tapResetTask = null;
                    tapResetTask = new TapResetTask();
                    tapTimer.schedule(tapResetTask, 1000);
                }

                // This shares titleTapCount and the timer with the title view. From the fifth
                // quick tap on, every further tap within the window starts ConversationActivity
                // again.
                if(titleTapCount > 4) {
                    tracker.trackEvent("MainActivity", "Press Button", "Conversation click");

                    startActivity(new Intent(this, ConversationActivity.class));
                }

                break;

            case R.id.trouble_layout:
                startActivity(new Intent(this, MessengerSettingActivity.class));
                break;

            case R.id.talkey_main_title:
                titleTapCount++;

                if (!tapTimerScheduled) {   // schedule only when there's no pending task
                    tapTimer.schedule(tapResetTask, 1000);
                    tapTimerScheduled = true;
                } else  {   // if there is pending task, recreate tasks for next scheduling
                    tapTimer.cancel();
                    tapTimer = null;
                    tapTimer = new Timer();
                    tapResetTask = null;
                    tapResetTask = new TapResetTask();
                    tapTimer.schedule(tapResetTask, 1000);
                }

                // The check is == rather than >=, so one burst toggles the unlock flag only once,
                // on the tenth tap. Taps eleven and on do nothing until a 1000 ms pause resets the
                // count.
                if(titleTapCount == 10) {
                    // unlock / lock hidden menu
                    settings.setUnlock(!settings.isUnlock());

                    if(settings.isUnlock()) {
                        Toast.makeText(this, "unlock smart reply", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "default smart reply", Toast.LENGTH_LONG).show();
                    }

                    tracker.trackEvent("MainActivity", "Press Button", "Unlock hidden mode");
                }

                break;

            default:
                Logger.error(tag, "not handled click " +v.getId() + ", id for settings: 2131755406");
                break;
        }
    }

    private boolean isWearInstalled() {
        boolean found = true;

        PackageManager pm = getPackageManager();

        try {
            // GET_ACTIVITIES only affects what the returned info holds. Presence is decided solely
            // by whether NameNotFoundException is thrown.
            pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_ACTIVITIES);
            // wear is installed
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { // called when a page is selected by swiping or by setCurrentItem

        // There are three indicators, one per short-tour page, so they are hidden for every later
        // page.
        if(3 <= position) {
            // guide page - hide
            for(int i = 0; i < indicatorViews.length; i++) {
                indicatorViews[i].setVisibility(View.INVISIBLE);
            }
        } else {
            // intro page - show
            for(int i = 0; i < indicatorViews.length; i++) {
                // The selected page's dot is fully opaque and the others are at 30 percent.
                if(i == position) {
                    indicatorViews[i].setAlpha(1.0f);
                } else {
                    indicatorViews[i].setAlpha(0.3f);
                }
                indicatorViews[i].setVisibility(View.VISIBLE);
            }
        }

        handlePage(position);
    }


    @Override
    public void onPageScrollStateChanged(int state) { }


    // resets the title tap counter and prepares a fresh timer
    private class TapResetTask extends TimerTask {

        @Override
        public void run() {
            // The Timer calls this on its own background thread; the reset is handed to the UI
            // thread, where the taps change the same fields. A task that a later tap has already
            // replaced resets nothing. The reset also replaces the timer and task, so the next
            // first tap has an unused pair to schedule.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tapResetTask != TapResetTask.this) {
                        return;
                    }
                    titleTapCount = 0;
                    tapTimerScheduled = false;
                    tapTimer.cancel();
                    tapTimer = null;
                    tapTimer = new Timer();
                    tapResetTask = null;
                    tapResetTask = new TapResetTask();

                    Logger.debug(tag, "You cannot come here");
                }
            });
        }
    }

    /* Connection related */
    private void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("co.mirivik.connection");

        // hide the watch icon once the connection broadcast arrives
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.debug(tag, action + " is received");
                // The receiver is one-shot: the first connection broadcast hides the watch icon
                // and removes it.
                if (action.equals("co.mirivik.connection")) {
                    View watchIconLayout = findViewById(R.id.watch_icon_layout);
                    if(watchIconLayout != null) {
                        watchIconLayout.setVisibility(View.INVISIBLE);
                    }

                    // unregister
                    unregisterConnectionReceiver();
                }
            }
        };
        registerReceiver(connectionReceiver, intentFilter);
    }

    private void unregisterConnectionReceiver() {
        try {
            // unregisterReceiver throws when this receiver is not registered, which happens on a
            // first resume or after the one-shot receiver removed itself.
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            Logger.debug(tag, "exception: " + e);
        }
    }
    /* Connection related */

    boolean backPressArmed = false;

    @Override
    public void onBackPressed() {
        // check current item
        Logger.debug(tag, "page index: " + pager.getCurrentItem());
        // Pages below 3 exist in both adapters. Back from there swaps to the full adapter and
        // jumps to the main page instead of leaving.
        if(pager.getCurrentItem() < agreePageIndex) {
            // change the adapter
            pagerAdapter = new TourPagerAdapter(getSupportFragmentManager(), tourPages);
            pager.setAdapter(pagerAdapter);

            pagerAdapter.notifyDataSetChanged();

            goToPage(mainPageIndex);
        } else {
            // Leaving needs a second back press within 2000 ms of the first one from page 3 or
            // later.
            if(backPressArmed) {
                super.onBackPressed();
            } else {
                // notify user to press once more
                backPressArmed = true;
                Toast.makeText(this, getResources().getString(R.string.back_press_again), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressArmed = false;
                    }
                }, 2000);
            }
        }
    }

}
