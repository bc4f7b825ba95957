/*
 * Shows queued popups one at a time as a top-of-screen system overlay, and posts a status bar
 * notification under the popup's code for hide-on-tap popups. enqueue feeds a FIFO queue, with a
 * code map that catches duplicates. showNext takes the head and either shows it through
 * showHeadsUp or, when the lock screen or display setting rules the overlay out, skips it and
 * auto-replies to bot messages. The polling flag, the static window manager and view, and the
 * screen receiver are shared by these calls. animateDismiss slides the overlay away, and
 * removeFloatView removes it and calls showNext one second later, so popups follow one another in
 * sequence.
 */
package co.mirivik.app.talkey.notipopup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import co.mirivik.app.talkey.PopupActivity;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.ReplySender;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class NotificationPopupManager {

    private static NotificationPopupManager instance = null;
    private final String tag = getClass().getSimpleName();
    private Context context;
    /**
     * Maps each queued popup's code to the popup for the duplicate check in enqueue; showNext
     * drops the entry when it takes that popup off the queue.
     */
    private Map<Integer, NotiPopup> notiMap = null;
    private Queue<NotiPopup> notiQueue = null;
    private static WindowManager windowManager = null;
    private static FloatView floatView;
    /**
     * While true, enqueue only queues, and the next popup is reached through the delayed showNext
     * in removeFloatView.
     */
    private boolean polling = false;
    private NotificationManager notificationManager = null;
    private AppSettings settings;

    private ReplySender replySender;

    public NotificationPopupManager(Context context) {
        this.context = context;
        this.notiMap = new HashMap<Integer, NotiPopup>();
        this.notiQueue = new LinkedList<NotiPopup>();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.settings = new AppSettings(context);
        this.replySender = new ReplySender(context);
    }

    public static NotificationPopupManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new NotificationPopupManager(ctx);
        }
        return instance;
    }

    /**
     * A popup whose code is already queued replaces the queued one and goes to the tail: with A
     * (code 1) and B (code 2) queued, enqueuing C with code 1 leaves B, C. A popup sharing the
     * code of the one on screen is queued normally, since that code already left the map.
     */
    public synchronized void enqueue(NotiPopup noti) {
        //remove the old one if present
        if (notiMap.containsKey(noti.getCode())) {
            notiQueue.remove(notiMap.get(noti.getCode()));

            Logger.debug(tag, "noti is already on the queue. Code: " + noti.getCode());
        }

        notiMap.put(noti.getCode(), noti);
        notiQueue.add(noti);

        Logger.debug(tag, "noti is added on the queue. ispolling" + polling);

        // if nothing is being polled, show this
        if (!polling) {
            Logger.debug(tag, "polled");
            showNext();
        }
    }

    /**
     * With visible false, an overlay on screen is cancelled before the popup is queued; the code
     * is set first because enqueue keys the map and the duplicate check on it.
     */
    public synchronized void enqueueWithCode(int code, NotiPopup noti, boolean visible) {
        if (!visible) {
            if (polling) { //just clear if polling
                cancel();
            }
        }

        Logger.debug(tag, "noti flow");

        noti.setCode(code);
        enqueue(noti);
    }

    /**
     * Takes the head of the queue. polling stays true while an overlay is up and turns false when
     * the queue is found empty or the overlay could not be added, so enqueue starts display again.
     */
    private synchronized void showNext() {
        if (!notiQueue.isEmpty()) {
            NotiPopup noti = notiQueue.poll();
            notiMap.remove(noti.getCode());

            // Turns false only for a bot message answered without an overlay, so no status bar
            // notification is posted for it below.
            Boolean posted = true;
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            // The overlay is skipped only for hide-on-tap popups, either when the keyguard
            // restricts input and the notiLocation setting is off, or when the display setting is
            // -1; every other popup goes to showHeadsUp.
            if ((keyguardManager.inKeyguardRestrictedInputMode() && !settings.isNotiLocation() && noti.isHideOnTap()) ||
                    (noti.isHideOnTap() && settings.getDisplay() == -1)) {
                //send reply and DO NOT SHOW
                TalkeyMessage msg = noti.getMessage();

                if (msg.bot) {
                    posted = false;
                    MessageRequest req = new MessageRequest();
                    req.to = msg.from;
                    req.recvMsg = msg.text;

                    // Math.random is in [0, 1), so the truncated product is 0 to 4; 0.73 gives
                    // 3.65, which becomes 3. If replies is null or has no entry at that index, the
                    // catch sends ":)", while the same index is still passed to
                    // replyFromNotification.
                    int randomNum = (int) (Math.random() * 5);
                    Logger.debug(tag, "bot replied on: " + randomNum);
                    try {
                        req.text = msg.replies[randomNum];
                    } catch (Exception e) {
                        req.text = ":)";
                    }
                    replySender.replyFromNotification(req, msg.msgerType, msg.action, randomNum, 3, noti.action);

                    Intent serviceIntent = new Intent(context, RemoteService.class);
                    serviceIntent.setAction("co.mirivik.app.talkey.message.CLEAR_PHONE");
                    serviceIntent.putExtra("code", noti.getCode());
                    context.startService(serviceIntent);
                }

                Logger.debug(tag, "Not showing heads-up");
                // Moves on to the next popup without touching polling; a run of skipped popups
                // nests these calls, and the innermost one sets polling to false on an empty
                // queue. This popup's status bar block runs only after they return.
                showNext();
            } else {
                //launch the view
                Logger.debug(tag, "Show the heads-up");
                polling = true;
                showHeadsUp(noti);
            }

            // A skipped hide-on-tap popup that was not a bot message still gets a status bar
            // notification here, as does a shown one.
            if (noti.isHideOnTap() && posted) {
                //set the style to the support version
                NotificationCompat.Builder builder = noti.getBuilder();

                Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(noti.getMessage().showText).build();
                // Both bounds are excluded, so this applies to API levels 21 and 22 only.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    notification.headsUpContentView = new RemoteViews(Parcel.obtain());
                }

                notificationManager.notify(noti.getCode(), notification);

                Logger.debug(tag, "status bar noti is posted. code: " + noti.getCode());
            }

        } else {
            polling = false;
            Logger.debug(tag, "Queue is clear: not polled");
        }
    }

    /**
     * Called from showNext with polling already true; each call registers a new screen receiver
     * and creates a new FloatView that replaces the static one.
     */
    private void showHeadsUp(NotiPopup noti) {
        registerScreenReceiver(context);

        //set the heads-up notification layout
        floatView = new FloatView(context);

        //set the layout params
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        //position at the top by default (head-up)
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Full width only in the natural rotation; in any other rotation the window wraps its
        // content and is centered by the gravity below.
        if (display.getRotation() == Surface.ROTATION_0) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = floatView.windowX;
        params.y = 0;
        params.alpha = 1.0f;
        //set the layout params
        floatView.setPara(params);

        //attach the view to the window
        try {
            // On failure, polling is reset so the next enqueue starts display again, and on API 23
            // and later without overlay permission PopupActivity is started with the PERMISSION
            // action. The popup has already left the queue, so it is not tried again.
            windowManager.addView(floatView, params);
        } catch (final Exception e) {
            polling = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    Intent intent = new Intent(context, PopupActivity.class);
                    intent.setAction("co.mirivik.app.talkey.message.PERMISSION");
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                }
            }
        }

        //animate the view top down
        final ObjectAnimator anim = ObjectAnimator.ofFloat(floatView.rootView, "translationY", -700.0f, 0.0f);
        // Slides in from 700 pixels above; hide-on-tap popups use their display duration for the
        // slide, others take 200 ms.
        if (noti.isHideOnTap()) {
            anim.setDuration(noti.getDisplayDuration());
        } else {
            anim.setDuration(200);
        }
        anim.start();

        //set the notification
        floatView.setNotification(noti);
    }

    protected static void updateLayout(WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(floatView, params);
        floatView.resetState();
    }

    // Cancels the currently displayed notification.
    public void cancel() {
        if (floatView != null && floatView.getParent() != null) {
            floatView.dismiss();
            Logger.debug(tag, "cancel");
        }
    }

    /**
     * Removes the overlay and, one second later, unregisters any remaining screen receiver and
     * calls showNext, which leaves a gap between popups. When the view has no parent it does
     * nothing, so no showNext follows from here.
     */
    protected void removeFloatView() {
        if (floatView.getParent() != null) {
            windowManager.removeView(floatView);
            floatView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(tag, "animation end: dismiss");

                    // Before showNext, so the receiver that the next popup registers stays.
                    try {
                        if (screenReceiver != null) {
                            context.unregisterReceiver(screenReceiver);
                        }
                        screenReceiver = null;
                    } catch (Exception e) {
                        Logger.debug(tag, "error: " + e);
                    }

                    showNext();
                }
            }, 1000);
        }
    }

    /**
     * Slides the overlay 500 pixels up over 300 ms and calls removeFloatView when that ends. The
     * screen receiver is unregistered at once, even when no overlay is attached.
     */
    protected void animateDismiss() {
        Logger.debug(tag, "animation start: dismiss");

        if (floatView != null && floatView.getParent() != null) {
            //animate the view top up
            final ObjectAnimator anim = ObjectAnimator.ofFloat(floatView.rootView,
                    "translationY", 0.0f, -500.0f);
            anim.setDuration(300);
            anim.start();

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeFloatView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
            // Nulled so the delayed step in removeFloatView does not unregister it again; a
            // failing unregister is only logged.
            screenReceiver = null;
        } catch (Exception e) {
            Logger.debug(tag, "error: " + e);
        }
    }

    private BroadcastReceiver screenReceiver;

    private void registerScreenReceiver(Context context) {
        final IntentFilter intentFilter = new IntentFilter();

        Logger.debug(tag, "Screen Receiver is registered");

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(
                        Intent.ACTION_SCREEN_OFF)) {
                    Logger.debug(tag, "screen off");
                    //Removes window if screen turns off
                    cancel();
                } else if (intent.getAction().equals(
                        Intent.ACTION_SCREEN_ON)) {
                    Logger.debug(tag, "screen on");
                }
            }
        };

        context.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
    }

}
