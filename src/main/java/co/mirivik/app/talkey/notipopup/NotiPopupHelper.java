/*
 * Collects the helpers a popup screen uses: launching the popup activity, cancelling a
 * notification, deciding when to show the sharing prompt, refreshing the subscription flag,
 * playing a sound, highlighting a keyword, tracking touch velocity, and applying colour and
 * text-size settings. Most of these read settings from the single AppSettings instance created
 * with the helper. The constructor casts the application context to Application.
 */
package co.mirivik.app.talkey.notipopup;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.billing.BillingHelper;
import co.mirivik.app.talkey.billing.PurchaseCheckTask;
import co.mirivik.app.talkey.gear.GearService;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotiPopupHelper {

    private static final String TAG = NotiPopupHelper.class.getSimpleName();
    private Context context;
    private AnalyticsTracker tracker;
    private AppSettings prefs;

    NotiPopupHelper(Context context) {
        this.context = context;
        tracker = new AnalyticsTracker((Application) this.context.getApplicationContext());
        prefs = new AppSettings(this.context);
    }

    /**
     * Converts a pixel dimension to the sp value that setTextSize expects by default; for example,
     * 42 px at a scaledDensity of 3 gives 14 sp.
     */
    private float pxToSp(final float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    void startPopupActivity(Intent intent) {
        if (intent != null) {
            // NEW_TASK is required to start an activity from a context that is not an Activity,
            // and SINGLE_TOP reuses the activity if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            Logger.info(TAG, "open activity ");
        }
    }

    /**
     * Cancels the notification posted under the popup's code and then asks RemoteService
     * (CLEAR_PHONE) and GearService (GEAR_CANCEL) to clear theirs under the same code. Finally, it
     * clears the saved text for the matching NotificationListener entry.
     */
    void cancelNotification(NotificationManager notificationManager, NotiPopup noti) {
        notificationManager.cancel(noti.getCode());
        Logger.debug(TAG, "clear posted notification");
        Intent service = new Intent(context, RemoteService.class);
        service.setAction("co.mirivik.app.talkey.message.CLEAR_PHONE");
        service.putExtra("code", noti.getCode());
        context.startService(service);

        Intent gearService = new Intent(context, GearService.class);
        gearService.setAction("GEAR_CANCEL");
        gearService.putExtra("noti_code", noti.getCode());
        context.startService(gearService);

        // This lookup matches on the message's notiCode rather than getCode(). Any exception here,
        // such as one from a null message, is logged and swallowed, and the cancel requests above
        // have already been sent by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int index = indexOfNotification(NotificationListener.actions, noti.getMessage().notiCode);
                if (index >= 0) {
                    prefs.clearNotifText(index, noti.getMessage().notiCode);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "error");
            }
        }
    }

    /**
     * Returns the index of the first entry whose notiCode equals code, or -1 when the list is null
     * or has no match.
     */
    private int indexOfNotification(ArrayList<ReplyAction> actions, int code) {
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).getNotiCode() == code) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true after swapping the head-up layout for the recommend layout. For example, a
     * reply count of 40 in week 12, with week 11 stored, qualifies and stores 12; a count of 60
     * later in that same week is then skipped. A count of 0 never qualifies.
     */
    Boolean showRecommend(View view, String sender) {
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        Logger.debug(TAG, "week of year: " + week + " , count: " + prefs.getReplyCount());
        // Shown once a week, on every 20th reply
        if (prefs.getReplyCount() != 0 && (prefs.getReplyCount() % 20 == 0) && (prefs.getRecWeek() != week)) {
            tracker.trackEvent("Noti", "Sharing", "Sharing is shown");
            prefs.setRecWeek(week);
            view.findViewById(R.id.head_up_ll).setVisibility(View.GONE);
            view.findViewById(R.id.recommend_layout).setVisibility(View.VISIBLE);
            // For the ko_KR locale the sender is placed before the string; for every other locale
            // it is placed after it.
            if (Locale.getDefault().toString().equals("ko_KR")) {
                ((TextView) view.findViewById(R.id.recommend_content)).setText(sender + context.getResources().getString(R.string.reco_content));
            } else {
                ((TextView) view.findViewById(R.id.recommend_content)).setText(context.getResources().getString(R.string.reco_content) + sender);
            }
            return true;
        } else
            return false;
    }

    /**
     * Starts a PurchaseCheckTask only when the hour of day differs from the stored value, then
     * stores that hour. The flag is read right after the task starts, so it reflects whatever the
     * callback has set by then. Status 1 marks the subscription active, status 0 marks it
     * inactive, and any other status leaves the flag unchanged.
     */
    Boolean checkPurchase() {
        int day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Logger.debug(TAG, "day of year: " + day);
        if (prefs.getDate() != day) {
            new PurchaseCheckTask(context, new PurchaseCheckTask.ResultCallback() {
                @Override
                public void onResult(int status, BillingHelper billingHelper) {
                    if(status == 1){
                        prefs.setUpSubs(true);
                        Logger.debug(TAG, "purchased");
                    } else if(status == 0){
                        prefs.setUpSubs(false);
                        Logger.debug(TAG, "not yet");
                    }
                }
            }).execute(new String[]{"extend_replies_subs"});
            prefs.setDate(day);
            return prefs.isUpSubs();
        } else {
            return prefs.isUpSubs() ? true : false;
        }
    }

    void playRingtone() {
        // Plays only when the sent-sound setting is positive and the ringer is in normal mode; in
        // silent or vibrate mode the switch matches no case and nothing plays.
        if (prefs.getSentSound() > 0) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    MediaPlayer sound = MediaPlayer.create(context, R.raw.send_sound_1);
                    sound.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The player is let go once the sound has played.
                    sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    sound.start();
                    break;
            }
        }
    }

    /**
     * Styles only the last occurrence of keyword, in talkey_newblue and bold, and a null text
     * yields an empty span. The keyword must not be null, and an empty keyword leaves the text
     * unstyled. For example, the text "ab ab" with keyword "ab" styles indices 3 to 5.
     */
    Spannable highlightKeyword(Context context, String text, String keyword) {
        Spannable spanText;
        if (text != null) {
            spanText = new SpannableString(text);
        } else spanText = new SpannableString("");

        if (!keyword.equals("")) {
            int i = text != null ? text.lastIndexOf(keyword) : -1;
            Logger.debug(TAG, "keyword location: "+i);
            if (i >= 0) {
                spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.talkey_newblue)), i, i + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new StyleSpan(Typeface.BOLD), i, i + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanText;
    }

    /**
     * Obtains a tracker when null is passed in, adds the event, and returns the tracker. The
     * caller must pass the returned instance back for later events and recycle it when done.
     */
    VelocityTracker trackVelocity(MotionEvent event, VelocityTracker velocityTracker) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        return velocityTracker;
    }

    void applyTheme(LinearLayout linearLayout, TextView tv) {
        // Colour settings 0, 1 and 2 select the white, black and navy selectors; any other value
        // leaves the background and text colour untouched.
        switch (prefs.getColor()) {
            case 0:
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_selector_white));
                tv.setTextColor(ContextCompat.getColor(context, R.color.text_black));
                break;
            case 1:
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_selector_black));
                tv.setTextColor(ContextCompat.getColor(context, R.color.talkey_white));
                break;
            case 2:
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_selector_navy));
                tv.setTextColor(ContextCompat.getColor(context, R.color.text_black));
                break;
        }
    }

    public void applyTextSize(TextView textView) {
        // Sizes 1 to 5 map to the dimensions from very small to very big, converted to sp; any
        // other value keeps the current text size.
        switch (prefs.getSize()) {
            case 1:
                textView.setTextSize(pxToSp(context.getResources().getDimension(R.dimen.list_items_text_very_small)));
                break;
            case 2:
                textView.setTextSize(pxToSp(context.getResources().getDimension(R.dimen.list_items_text_small)));
                break;
            case 3:
                textView.setTextSize(pxToSp(context.getResources().getDimension(R.dimen.list_items_text_mid)));
                break;
            case 4:
                textView.setTextSize(pxToSp(context.getResources().getDimension(R.dimen.list_items_text_big)));
                break;
            case 5:
                textView.setTextSize(pxToSp(context.getResources().getDimension(R.dimen.list_items_text_very_big)));
                break;
        }
    }

}
