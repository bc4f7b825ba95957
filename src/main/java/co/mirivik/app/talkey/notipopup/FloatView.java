/*
 * Shows one incoming message as a floating card and handles every way the user can answer it or
 * close it. setNotification stores the NotiPopup, arms an auto-close alarm unless the popup is
 * ready, and builds the card from popupView: name, text, photo, icons, a quick-reply list, deep
 * links, a call button and a bot switch. Touches go through handleTouch. The first qualifying move
 * locks the gesture to vertical, where an upward drag closes and a downward drag expands, or to
 * horizontal, where the card is dragged and then flung away or snapped back. A quick reply waits
 * through a 1.5 s confirm countdown before ReplySender sends it, while a typed reply is sent at
 * once. All close paths meet in dismiss, which shares the replied flag, the alarm and the velocity
 * tracker with the touch code. setPara and setNotification must run before any touch, focus change
 * or dismiss, because those read windowParams and headUp.
 */
package co.mirivik.app.talkey.notipopup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationData;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.ReplySender;
import co.mirivik.app.talkey.views.AppAdapter;
import co.mirivik.app.talkey.views.AppAdapter.AppItem;
import co.mirivik.app.talkey.views.ItemClickTouchListener;
import co.mirivik.app.talkey.views.RoundedImageView;
import co.mirivik.app.talkey.views.SubsGuide;

import com.kyleduo.switchbutton.SwitchButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The inflated background layout is the only direct child; rootView inside it holds the card, and
 * swipes move and fade rootView rather than this view.
 */
@SuppressLint("ViewConstructor")
public class FloatView extends LinearLayout {
  private static final String TAG = FloatView.class.getSimpleName();
  /**
   * Receives popupView in setNotification; its alpha starts from the transparency setting and is
   * then driven by swipe animations.
   */
  public LinearLayout rootView;

  AppSettings preferences;
  public int screenWidth;
  /**
   * Half the screen width. It is the distance a released swipe must project past to leave the
   * screen, and also the offset at which the fading card reaches alpha 0.
   */
  private float swipeThreshold;
  Context context;
  private NotiPopupHelper popupHelper;
  private int maxFlingVelocity;
  private VelocityTracker velocityTracker;
  /**
   * Pointer of the ACTION_DOWN event; the release velocity is read for this pointer.
   */
  private int pointerId;
  EditText replyEditText;
  private InputMethodManager inputMethodManager;
  /**
   * Set by setNotification; touch handling, dismiss, the adapter and all listeners read it, so
   * none of them may run before that call.
   */
  private NotiPopup headUp;
  /**
   * touchStartY is taken on ACTION_DOWN, but touchStartX is taken on the first move, so horizontal
   * distance counts from where movement began.
   */
  private float touchStartY = 0, touchStartX = 0;
  /**
   * swipeOffset is the horizontal translation last passed to swipeTo and goes back to 0 on
   * release; moveCount counts moves since the last down.
   */
  private int swipeOffset, moveCount = 0;
  ReplySender replySender;
  /**
   * Locked on the first move that passes a threshold and reset to NONE on release.
   */
  private SwipeDirection swipeDirection = SwipeDirection.NONE;
  /**
   * The most recently started animator set. An end callback acts only if its set is still this
   * one, so sets replaced by later drag steps do nothing when they end.
   */
  private AnimatorSet swipeAnimation;
  AlarmManager alarmManager = null;
  /**
   * Broadcast to AlarmReceiver built with request code 0 and FLAG_UPDATE_CURRENT. Each schedule
   * therefore replaces the earlier alarm, and one cancel call removes it.
   */
  PendingIntent alarmIntent = null;
  /**
   * Number dialled by the call button; set from the sender or from a contact lookup in buildView.
   */
  String callNumber = null;
  /**
   * Becomes true on the first downward drag, and the expansion then runs only once; the shown code
   * never sets it back.
   */
  Boolean expanded;
  /**
   * Assigned in buildView; touch handling, dismiss, the confirm timer and the listeners all use
   * them afterwards.
   */
  LinearLayout smartReplyLayout, textSendLayout;
  /**
   * Supplied through setPara; setHeadupFocusable rewrites its flags and pushes them to the window.
   */
  WindowManager.LayoutParams windowParams;
  /**
   * Holds only the actions whose icon resolved, in action order; the recycler position indexes
   * this list, not the actions array.
   */
  ArrayList<AppItem> smartLinks;
  /**
   * Sender of the first action. It is highlighted in the text, copied to the clipboard, and used
   * as phone number or search query by the deep links; it stays empty when there are no actions.
   */
  String keyword = "";
  /**
   * True once a reply has gone out or the popup is closing. It stops dismiss from starting a
   * second bot auto-reply and stops the swipe-end callback from dismissing again.
   */
  private boolean replied = false;
  private AnalyticsTracker tracker;
  /**
   * Countdown of the latest confirm view; the cancel button stops it.
   */
  CountDownTimer confirmTimer;
  public int windowX;
  private NotificationManager notificationManager;
  enum SwipeDirection {
    VERTICAL,
    HORIZONTAL,
    NONE
  }

  View popupView;

  /**
   * Builds only the shell: the background layout, swipe metrics, the light or dark card layout,
   * the alarm intent and the helpers. The card is filled and attached later by setNotification.
   */
  public FloatView(Context context) {
    super(context);
    this.context = context;
    // Inflated without a parent and then added as the only child, so this view's own parameters do
    // not apply to it.
    LinearLayout child = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.notification_bg, null);
    ViewConfiguration vc = ViewConfiguration.get(context);
    maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    rootView = (LinearLayout) child.findViewById(R.id.rootView);
    addView(child);
    screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    // On a 1080 px wide screen the threshold is 540 px.
    swipeThreshold = screenWidth / 2f;
    windowX = 0;

    notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    this.preferences = new AppSettings(getContext());
    this.tracker = new AnalyticsTracker((Application) context.getApplicationContext());

    if (preferences.getColor() == 1) {
      // Inflated with attachToRoot false; setNotification adds it to rootView only after buildView
      // has filled it.
      popupView = LayoutInflater.from(context).inflate(R.layout.custom_notification_black, rootView, false);
    } else {
      popupView = LayoutInflater.from(context).inflate(R.layout.custom_notification, rootView, false);
    }

    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, AlarmReceiver.class);
    // The system can fire this PendingIntent after the view is gone; AlarmReceiver then closes the
    // popup through the manager.
    alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    callNumber = null;
    expanded = false;

    if (replySender == null) {
      replySender = new ReplySender(context);
    }
    if (popupHelper == null) {
      popupHelper = new NotiPopupHelper(context);
    }
    inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

  }

  /**
   * The duration is in seconds and measured on the wall clock. A negative value arms nothing, and
   * 5 gives now plus 5000 ms. RTC_WAKEUP fires even while the device sleeps.
   */
  private void scheduleTimer(long duration) {
    if (duration >= 0) {
      long triggerAtMillis = System.currentTimeMillis() + duration * 1000;
      alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
    }
    Logger.debug(TAG, "timer is registered: " + duration);
  }

  public NotiPopup getHeadsUp() {
    return headUp;
  }

  /**
   * Passes true so only touches landing on the view itself can count as a tap; child views forward
   * theirs with false.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    handleTouch(event, true);
    return super.onTouchEvent(event);
  }

  /**
   * Drives swipe and tap handling. On a move it picks a direction and then drags, closes or
   * expands; on release it either sends the content intent for a tap or ends a horizontal swipe by
   * flinging or snapping back.
   */
  public void handleTouch(MotionEvent event, boolean fromTouchEvent) {
    float rawX = event.getRawX();
    float rawY = event.getRawY();

    // The tracker is null after each release, so the helper's returned tracker is kept and used
    // for this gesture.
    velocityTracker = popupHelper.trackVelocity(event, velocityTracker);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        Logger.debug(TAG, "touch started");
        touchStartY = event.getRawY();
        pointerId = event.getPointerId(0);
        moveCount = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        if (moveCount == 0) {
          touchStartX = rawX;
        }
        moveCount++;

        Logger.debug(TAG, "hori distance: " + (rawX - touchStartX) + " ,rawX: " + rawX + ", touchX:" + touchStartX);
        Logger.debug(TAG, "vertical distance: " + (touchStartY - rawY));
          // Direction selection
          switch (swipeDirection) {
            // Vertical is tested first, at 10 px, and horizontal needs 20 px. A move 12 px up and
            // 30 px sideways therefore locks vertical, while 5 px up and 25 px sideways locks
            // horizontal. The choice holds until release.
            case NONE:
              if (Math.abs(touchStartY - rawY) > 10) {
                swipeDirection = SwipeDirection.VERTICAL;
              } else if (Math.abs(rawX - touchStartX) > 20) {
                swipeDirection = SwipeDirection.HORIZONTAL;
              }
              break;
            case HORIZONTAL:
              // Each move animates from the previous offset to the new one, so the card follows
              // the finger with a fading alpha.
              swipeTo((int) ((rawX - touchStartX)));
              break;
            case VERTICAL:
              // Every move more than 10 px above the start reaches this branch. Only the first one
              // dismisses, because dismiss sets replied to true.
              if (touchStartY - rawY > 10) {
                Logger.debug(TAG, "vertical up for later");
                if (!replied) {
                  dismiss();
                }
                smartReplyLayout.setVisibility(View.GONE);

              } else if (touchStartY - rawY < -10) {
                Logger.debug(TAG, "vertical extension");
                if (!expanded) {
                  expanded = true;

                  popupView.findViewById(R.id.expand_button).setVisibility(View.VISIBLE);
                  popupView.findViewById(R.id.text_button).setVisibility(View.VISIBLE);
                  if (preferences.getDisplay() == 2 && (getHeadsUp().isHideOnTap() || getHeadsUp().isMuted() || headUp.getMessage().bot)) {
                    popupView.findViewById(R.id.minitext).setVisibility(View.GONE);
                    popupView.findViewById(R.id.popup_text).setVisibility(View.VISIBLE);
                    setTextWithLines((TextView) popupView.findViewById(R.id.popup_text), 3);
                  } else {
                    setTextWithLines((TextView) popupView.findViewById(R.id.popup_text), 7);
                  }
                }
              }
              break;
          }
        break;
      case MotionEvent.ACTION_UP:
        Logger.debug(TAG, "good bye touch");
        // A unit of 1000 gives pixels per second, capped at the system fling limit.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        int velocityX = (int) velocityTracker.getXVelocity(pointerId);
        int pos = 0;

        // Releasing after a vertical drag on an expanded card cancels the auto-close alarm, so the
        // expanded card stays until it is closed on purpose.
        if ( (swipeDirection == SwipeDirection.VERTICAL && expanded) ) {
          Logger.debug(TAG, "vertical pause");
          clearTouchState();
        }
        // Simple touch
        if (swipeDirection == SwipeDirection.NONE && fromTouchEvent) {
          Logger.debug(TAG, "simple touch");
          if (headUp.getNotification().contentIntent != null) {

            try {
              headUp.getNotification().contentIntent.send();
              replied = true;
              dismiss();
              popupHelper.cancelNotification(notificationManager, headUp);
            } catch (PendingIntent.CanceledException e) {
              e.printStackTrace();
            }

          }
          break;
        }

        // The speed is added in the direction of the offset, whatever the sign of the velocity.
        // With a threshold of 540, an offset of 200 and a speed of 900 give 1100, so the card
        // leaves to the right. An offset of -100 and a speed of 300 give -400, so it snaps back. A
        // zero offset counts as leftward.
        if ( swipeOffset > 0 ) {
          pos = swipeOffset + Math.abs(velocityX);
        } else {
          pos = swipeOffset - Math.abs(velocityX);
        }
        if ( swipeDirection == SwipeDirection.HORIZONTAL ) {
          // Any horizontal release removes the auto-close alarm, whether the card leaves or
          // returns.
          alarmManager.cancel(alarmIntent);
          if (pos <= -swipeThreshold) {
            Logger.debug(TAG, "swipe1: " + swipeDirection);
            // The fade starts from the alpha that matches the current offset. The card travels 10
            // px past the threshold and ends at alpha 0, which lets the end callback close the
            // popup.
            float alpha = 1 - Math.abs(swipeOffset) / swipeThreshold;
            alpha = (alpha >= 0) ? alpha : 0;
            animateSwipe(swipeOffset, -(swipeThreshold + 10), alpha, 0);
          } else if (pos <= swipeThreshold) {
            Logger.debug(TAG, "swipe2: " + swipeDirection);
            float alpha = 1 - Math.abs(swipeOffset) / swipeThreshold;
            alpha = (alpha >= 0) ? alpha : 0;
            // Snapping back ends at alpha 1, so the end callback does not close anything.
            animateSwipe(swipeOffset, 0, alpha, 1);
          } else {
            Logger.debug(TAG, "swipe3: " + swipeDirection);
            float alpha = 1 - Math.abs(swipeOffset) / swipeThreshold;
            alpha = (alpha >= 0) ? alpha : 0;
            animateSwipe(swipeOffset, (swipeThreshold + 10), alpha, 0);
          }
        }
        // The direction must be reset before a leaving animation ends, because the end callback
        // skips closing while the direction is still HORIZONTAL.
        swipeOffset = 0;
        swipeDirection = SwipeDirection.NONE;
        velocityTracker = null;
    }
  }

  /**
   * Fades rootView and moves it sideways together. An end alpha of 0 means the card is leaving.
   * When that animation is the last one started and no horizontal swipe is under way, the card is
   * dismissed unless already replied, the system notification is cancelled and the velocity
   * tracker is released.
   */
  public void animateSwipe(float startX, float endX, float startAlpha, float endAlpha) {
    // Both animators drive rootView's alpha and translationX properties through the view's
    // matching setters.
    ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, "alpha", startAlpha, endAlpha);
    ObjectAnimator swipe = ObjectAnimator.ofFloat(rootView, "translationX", startX, endX);

    AnimatorSet set = new AnimatorSet();
    set.playTogether(alpha, swipe);
    swipeAnimation = set;

    set.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // During a drag, steps past the threshold also end at alpha 0, but the direction is still
        // HORIZONTAL then, so only the animation started on release closes the card.
        if (endAlpha == 0 && animator == swipeAnimation && swipeDirection != SwipeDirection.HORIZONTAL) {
          hideKeyboard();
          Logger.debug(TAG, "is replied? " + replied);
          if (!replied) {
            dismiss();
          }
          popupHelper.cancelNotification(notificationManager, headUp);
          if (velocityTracker != null) {
            velocityTracker.clear();
            try {
              velocityTracker.recycle();
            } catch (IllegalStateException e) {
              // instance has been recycled or it's not real instance
            }
          }
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });
    set.start();
  }

  /**
   * Static so the system can create it on its own; when the alarm fires it closes the current
   * popup through the manager's shared instance.
   */
  public static class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      NotificationPopupManager.getInstance(context).cancel();
      Logger.debug(TAG, "times up");
    }
  }

  /**
   * The alarm is armed before buildView runs. For a card that opens in full form, buildView
   * cancels it again through clearTouchState.
   */
  public void setNotification(NotiPopup headUp) {
    this.headUp = headUp;
    if (!headUp.isReady()) {
      scheduleTimer(preferences.getDuration());
      Logger.debug(TAG, "head up is not sticked");
    } else {
      Logger.debug(TAG, "head up is sticked");
    }

    View view = buildView();
    rootView.addView(view);

    // A transparency of 1 gives alpha 1.0, 3 gives 0.6 and 5 gives 0.2.
    float alpha = (6 - preferences.getTransparency()) / 5f;
    rootView.setAlpha(alpha);
    Logger.debug(TAG, "alpha: " + alpha);
  }

  /**
   * Fills popupView from headUp's message and wires every listener; the same view object is
   * returned and then attached by the caller.
   */
  private View buildView() {
    LinearLayout expandButton = (LinearLayout) popupView.findViewById(R.id.expand_button);
    LinearLayout textButton = (LinearLayout) popupView.findViewById(R.id.text_button);
    final LinearLayout appRecommendationLayout = (LinearLayout) popupView.findViewById(R.id.app_recommendation_layout);
    smartReplyLayout = (LinearLayout) popupView.findViewById(R.id.smart_reply_layout);
    final RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.noti_app_list);
    SwitchButton botSwitch = (SwitchButton) popupView.findViewById(R.id.bot_switch);
    final TextView miniText = (TextView) popupView.findViewById(R.id.minitext);
    final TextView popupText = (TextView) popupView.findViewById(R.id.popup_text);
    final Context context = getContext();
    final ListView notiTalkeyList = (ListView) popupView.findViewById(R.id.noti_talkey_list);
    ImageView botStatusImg = (ImageView) popupView.findViewById(R.id.bot_status_img);
    RelativeLayout upgradeLayout = (RelativeLayout) popupView.findViewById(R.id.upgrade_layout);

    // Prepare bot
    final TalkeyMessage message = headUp.getMessage();
    Logger.debug(TAG, "bot on?: " + message.bot);
    botSwitch.setChecked(message.bot);
    if ( message.from != null ) {
      ((TextView) popupView.findViewById(R.id.bot_detail_tv)).setText(context.getString(R.string.bot_detail).replace("#person", message.from));
    }
    if ( message.bot ) {
      botStatusImg.setVisibility(View.VISIBLE);
    }
    // The bot title row is hidden when the setting says so, but the switch state is still set from
    // the message.
    if ( ! preferences.isBotShown() ) {
      popupView.findViewById(R.id.bot_title_layout).setVisibility(View.GONE);
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The height is in dp at the current rotation: 1920 px at density 3.0 gives 480 dpi and 640
    // dp.
    int densityDpi = (int)(metrics.density * 160);
    int heightDp = (int)(metrics.heightPixels * 160) / densityDpi;
    Logger.debug(TAG, "density dpi: " + densityDpi + ", height: " + heightDp);

    // A null name leaves the name view as the layout has it; an empty name falls back to the
    // trimmed sender.
    if (message.name == null) {
      Logger.debug(TAG, "message is null");
    } else if (message.name.equals("")) {
      ((TextView) popupView.findViewById(R.id.popup_name)).setText(message.from.trim());
    } else {
      ((TextView) popupView.findViewById(R.id.popup_name)).setText(message.name.trim());
    }
    if (popupHelper.checkPurchase()) {
      upgradeLayout.setVisibility(View.GONE);
    }

    ArrayList<String> list = new ArrayList<>();
    // A separate list is handed to the adapter; its rows are still matched by position to
    // message.replies.
    list.addAll(0, Arrays.asList(message.replies));


    notiTalkeyList.setDivider(null);
    // On screens shorter than 400 dp the reply list is capped near half the height minus 20 dp.
    // At density 2.0 and 380 dp this gives 2 * 180 = 360 px, and at density 1.5 it gives 270 px.
    if ( heightDp < 400) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) notiTalkeyList.getLayoutParams();
      params.height = (int) (densityDpi / 160f * ((heightDp - 20) / 2) + 0.5f);
      Logger.debug(TAG, "adjust height: " + params.height);
      notiTalkeyList.setLayoutParams(params);
    }

    // A message whose length is 0 gets the icon for having no suggested replies.
    if (message.length == 0) {
      ((ImageView) popupView.findViewById(R.id.aireplyIV)).setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.noti_aireply_none));
    }

    // Fewer than 7 replies switch the list back to wrap content, overriding any short-screen cap
    // set above.
    if ( list.size() < 7 ) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) notiTalkeyList.getLayoutParams();
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      notiTalkeyList.setLayoutParams(params);
    }

    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = manager.getDefaultDisplay().getRotation();
    // Any rotation other than the natural one sets the card width to the display's current height
    // in pixels.
    if (rotation != Surface.ROTATION_0) {
      RelativeLayout headUpLayout = (RelativeLayout) popupView.findViewById(R.id.head_up_layout);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headUpLayout.getLayoutParams();
      params.width = metrics.heightPixels;
      Logger.debug(TAG, "adjust height: " + params.width);
      headUpLayout.setLayoutParams(params);
    }

    notiTalkeyList.setAdapter(new TextListAdapter(context, R.layout.text_list_item, list, popupView));

    NotificationData[] actions = headUp.getActions();

    // Any non-empty action array marks the popup as handled, which both builds the deep links here
    // and lets the listeners show the recommendation row later.
    if (actions != null && actions.length > 0) {
      headUp.setHandled(true);
    }

    // Prepare deep links
    if (headUp.isHandled()) {
      smartLinks = new ArrayList<>();
      keyword = actions[0].getSender();
      for (final NotificationData smartLink : actions) {
        // An action without a key gets Uri.EMPTY.
        Uri uri = (smartLink.getActionKey() != null) ? Uri.parse(smartLink.getActionKey()) : Uri.EMPTY;
        try {

          String resourceName = "mipmap/" + smartLink.getResultKey();
          Logger.debug(TAG, "smart link image url : " + resourceName);
          // The icon is looked up by name among the mipmap resources. An unknown name gives 0,
          // getDrawable then throws, and the catch skips that action, so smartLinks can be shorter
          // than actions.
          int imageResource = this.getResources().getIdentifier(resourceName, null, context.getPackageName());
          AppItem appItem = new AppItem(context, ContextCompat.getDrawable(context, imageResource), smartLink.getTitle(), smartLink.getText(),uri, smartLink.getPackageName());
          smartLinks.add(appItem);

        } catch(Exception e) {
          Logger.debug(TAG, "deep link error: " + e);
        }
      }

      tracker.trackEvent("Deep Link", "deep link is shown", keyword);

      recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

      // A deep-link tap collapses the card, makes the window non-focusable, copies the keyword to
      // the clipboard with a toast, and then starts an intent chosen by the item type.
      recyclerView.addOnItemTouchListener(new ItemClickTouchListener(context, new ItemClickTouchListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
          Logger.debug(TAG, "clicked: " + position);
          appRecommendationLayout.setVisibility(View.GONE);
          textSendLayout.setVisibility(View.GONE);
          smartReplyLayout.setVisibility(View.GONE);
          hideKeyboard();
          setTextWithLines(popupText, 1);
          setHeadupFocusable(false);
          clearTouchState();
          Intent intent;
          if ( keyword.length() > 0 ){

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", keyword);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(context, context.getString(R.string.deeplink_move_toast_w_keyword).replace("#key", keyword), Toast.LENGTH_SHORT).show();
          }else{
            Toast.makeText(context,  context.getString(R.string.deeplink_move_toast), Toast.LENGTH_SHORT).show();
          }

          // Types 1 and 3 open the item's URI. Type 2 opens the store page for the package, type 4
          // acts on the keyword according to the item's extra, and type 5 launches the package.
          switch ( smartLinks.get(position).getType() ) {
            case 1:
              intent = new Intent(Intent.ACTION_VIEW, smartLinks.get(position).getUri());
              Logger.debug(TAG, "deep link: " + smartLinks.get(position).getUri().toString());
              break;

            case 2:
              // Without a store app the web page of the store opens instead.
              intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + smartLinks.get(position).getPackageName()));
              if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + smartLinks.get(position).getPackageName()));
              }
              break;

            case 3:
              intent = new Intent(Intent.ACTION_VIEW, smartLinks.get(position).getUri());
              Logger.debug(TAG, "deep link: " + smartLinks.get(position).getUri().toString());
              break;

            case 4:
              if ( smartLinks.get(position).getExtra().equals("action_add_contact")) {
                intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, keyword);
                Logger.debug(TAG, "add contact to: " + keyword);
              } else if ( smartLinks.get(position).getExtra().equals("action_dial_phone")) {
                intent = new Intent(Intent.ACTION_DIAL);
                Logger.debug(TAG, "dialing to: " + keyword);
                intent.setData(Uri.parse("tel:" + keyword));
              } else if ( smartLinks.get(position).getExtra().equals("action_youtube_search")) {
                intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage(smartLinks.get(position).getPackageName());
                intent.putExtra("query", keyword);
              } else {
                // An unknown extra, an unknown type or a package without a launch intent leaves
                // the intent null; the catch below then shows the error toast instead of starting
                // anything.
                intent = null;
              }
              break;
            case 5:
              intent = context.getPackageManager().getLaunchIntentForPackage(smartLinks.get(position).getPackageName());
              break;

            default:
              intent = null;
              break;
          }

          try {
            // The new-task flag is needed because the popup's context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }catch (Exception e) {
            Toast.makeText(context, "error to connect app" ,Toast.LENGTH_LONG).show();
          }
          // The event is tracked after the start attempt, whether it succeeded or not.
          tracker.trackEventWithValue("Deep Link", smartLinks.get(position).getExtra(), smartLinks.get(position).getLabel(), position);
        }
      }));

      recyclerView.setAdapter(new AppAdapter(smartLinks, context));
    }
    popupText.setText(popupHelper.highlightKeyword(context, message.getText(), keyword));
    textSendLayout = (LinearLayout) popupView.findViewById(R.id.text_send_layout);
    replyEditText = (EditText) popupView.findViewById(R.id.text_send_ET);
    // Only the dark theme (1) tints the underline with the text colour; 0 and every other value
    // use the underline colour.
    if (preferences.getColor() == 1) {
      replyEditText.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.text_gray), PorterDuff.Mode.SRC_IN);
    } else if (preferences.getColor() == 0) {
      replyEditText.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.underline_gray), PorterDuff.Mode.SRC_IN);
    } else {
      replyEditText.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.underline_gray), PorterDuff.Mode.SRC_IN);
    }
    TextView dateView = (TextView) popupView.findViewById(R.id.date_tv);
    dateView.setText(message.time);

    Drawable profilePicture = null;
    Bitmap receivedPhoto = null;
    try {
      // Type 2 loads the photo from a content URI string, and every other type decodes raw bytes.
      // Any failure, such as null bytes or an unreadable URI, falls back to the default user icon.
      // Bytes that decode to null leave the image empty.
      if (message.msgerType == 2) {
        InputStream photoStream = context.getContentResolver().openInputStream(Uri.parse(message.photo));
        profilePicture = Drawable.createFromStream(photoStream, message.photo);
        photoStream.close();
        Logger.debug(TAG, "profile image draw complete: " + message.photo);
      } else {
        receivedPhoto = BitmapFactory.decodeByteArray(message.photoBytes, 0, message.photoBytes.length);
      }
    } catch (Exception e) {
      profilePicture = ContextCompat.getDrawable(context, R.mipmap.user_icon);
    }

    RoundedImageView profileImage = (RoundedImageView) popupView.findViewById(R.id.noti_profile_pic);
    profileImage.setImageDrawable(profilePicture);
    if (receivedPhoto != null) {
      profileImage.setImageBitmap(receivedPhoto);
    }

    RoundedImageView messengerIcon = (RoundedImageView) popupView.findViewById(R.id.small_icon);
    // A bot message always uses compact display mode 2, whatever the setting.
    int display = preferences.getDisplay();
    if (message.bot) {
      display = 2;
    }

    // A hidden or muted popup stays small. Mode 1 hides both buttons. Mode 2 shrinks the picture
    // to 22 dp and the icon to 12 dp and shows one line of mini text; at density 2.0 that gives 44
    // px and 24 px. Other modes keep the layout as inflated.
    if ( headUp.isHideOnTap() || headUp.isMuted() ) {

      switch (display) {
        case 1:
          expandButton.setVisibility(View.GONE);
          textButton.setVisibility(View.GONE);
          break;
        case 2:
          float scale = getContext().getResources().getDisplayMetrics().density;
          profileImage.getLayoutParams().height = (int) (22 * scale + 0.5f);
          profileImage.getLayoutParams().width = (int) (22 * scale + 0.5f);
          messengerIcon.setPadding(0, 0, 0, 0);
          messengerIcon.getLayoutParams().height = (int) (12 * scale + 0.5f);
          messengerIcon.getLayoutParams().width = (int) (12 * scale + 0.5f);

          setTextWithLines(miniText, 1);
          popupText.setVisibility(View.GONE);
          expandButton.setVisibility(View.GONE);
          textButton.setVisibility(View.GONE);
          dateView.setVisibility(View.GONE);

          break;
      }
    } else {
      // A full card opens with the reply list showing and cancels the alarm armed in
      // setNotification, so only hidden or muted popups close on their own.
      clearTouchState();

      if (headUp.isHandled()) {
        appRecommendationLayout.setVisibility(View.VISIBLE);
      }
      smartReplyLayout.setVisibility(View.VISIBLE);
      setTextWithLines(popupText, 7);
    }

    // Types 0, 2 and any unlisted type get the default message icon.
    switch (message.msgerType) {
      case 0:
      case 2:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_sms_noti));
        break;
      case 3:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_whatsapp_noti));
        break;
      case 4:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_fb_noti));
        break;
      case 5:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_kakao_noti));
        break;
      case 7:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_hangout_noti));
        break;
      case 8:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_telegram_noti));
        break;
      case 9:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_line_noti));
        break;
      default:
        messengerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_sms_noti));
    }
    // A sender that parses as a phone number is dialled directly. Otherwise, for any type but 0,
    // the first contact whose display name equals the sender is looked up, and the last number
    // read is kept. Home then mobile keeps the mobile number; home then work keeps the work
    // number. Any exception during the lookup is printed, and the call button stays hidden.
    if (PhoneNumberUtils.isGlobalPhoneNumber(message.from)) {
      Logger.debug(TAG, "this is phone number: " + message.from);
      popupView.findViewById(R.id.bt_call).setVisibility(View.VISIBLE);
      callNumber = message.from;
    } else if (message.msgerType != 0) {
      try {
        ContentResolver resolver = context.getContentResolver();
        Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                null, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{String.valueOf(message.from)}, null);
        if (contacts.moveToFirst()) {
          String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
          Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
          while (phones.moveToNext()) {
            callNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            switch (type) {
              case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                Logger.debug(TAG, "home number: " + callNumber);
                break;
              case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                Logger.debug(TAG, "mobile number: " + callNumber);
                break;
              case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                Logger.debug(TAG, "work number: " + callNumber);
                break;
            }
            // a mobile number ends the search
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
              break;
            }
          }
          phones.close();
        }
        contacts.close();

        if (callNumber != null) {
          popupView.findViewById(R.id.bt_call).setVisibility(View.VISIBLE);
          Logger.debug(TAG, "got number: " + " " + callNumber);
        } else {
          Logger.debug(TAG, "cannot find number. ");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // setup listeners
    expandButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Logger.debug(TAG, "Talkey show");
        if (smartReplyLayout.getVisibility() == View.GONE) {
          if (message.msgerType > 2 && headUp.action == null) {
            Toast.makeText(getContext(), "Sorry, please reply directly from your messenger", Toast.LENGTH_SHORT).show();
          } else {
            String eventAction = AppSettings.enabled ? "Talkey button Test" : "Talkey button";
            tracker.trackEvent("Noti", eventAction, "Talkey List show");
            hideKeyboard();
            textSendLayout.setVisibility(View.GONE);
            setHeadupFocusable(true);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (headUp.isHandled()) {
                  appRecommendationLayout.setVisibility(View.VISIBLE);
                }
                smartReplyLayout.setVisibility(View.VISIBLE);
              }
            }, 100);
          }
        } else {
          setHeadupFocusable(false);
          smartReplyLayout.setVisibility(View.GONE);
          appRecommendationLayout.setVisibility(View.GONE);
        }
        clearTouchState();
      }
    });

    // Lets children drive swipes through handleTouch with false, so their presses never count as a
    // card tap. Returning false lets their click listeners still fire.
    View.OnTouchListener passTouch = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        handleTouch(event, false);
        return false;
      }
    };
    expandButton.setOnTouchListener(passTouch);

    upgradeLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        smartReplyLayout.setVisibility(View.GONE);

        Intent tutorialIntent = new Intent(context, SubsGuide.class);
        popupHelper.startPopupActivity(tutorialIntent);
      }
    });


    // Toggles the typed-reply panel: it focuses the text field, takes its hint from the reply
    // action for types above 2, and opens the keyboard after 100 ms. Closing the panel reverses
    // this.
    textButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          Logger.debug(TAG, "Talkey show");
          tracker.trackEvent("Noti", "Keyboard Reply button" + preferences.getLanguageSuffix(message.text), "Text reply show");
          if (textSendLayout.getVisibility() == View.GONE) {
            if (message.msgerType > 2 && headUp.action == null) {
              Toast.makeText(getContext(), "Sorry, please reply directly from your messenger", Toast.LENGTH_SHORT).show();
            } else {
              textSendLayout.setVisibility(View.VISIBLE);
              smartReplyLayout.setVisibility(View.GONE);
              if (headUp.isHandled()) {
                appRecommendationLayout.setVisibility(View.VISIBLE);
              }

              setHeadupFocusable(true);
              replyEditText.setFocusableInTouchMode(true);
              replyEditText.setFocusable(true);
              replyEditText.requestFocus();
              replyEditText.requestFocusFromTouch();
              if (message.msgerType > 2) {
                replyEditText.setHint(headUp.action.getTitle());
              }
              final Handler handler = new Handler();
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  showKeyboard();
                }
              }, 100);
            }
          } else {
            textSendLayout.setVisibility(View.GONE);
            appRecommendationLayout.setVisibility(View.GONE);
            hideKeyboard();
            setHeadupFocusable(false);
          }
          clearTouchState();
        }
      }

              );
      textButton.setOnTouchListener(passTouch);

    // A typed reply is sent at once with position -1 and source 0, with no countdown. If the
    // invite view appears, replied goes back to false and the popup stays; a later dismiss then
    // closes normally, because the invite view is visible.
    popupView.

      findViewById(R.id.text_send_bt)

    .

      setOnClickListener(new OnClickListener()

    {
      @Override
      public void onClick (View v){
        popupHelper.playRingtone();

        MessageRequest reply = new MessageRequest(message.from, replyEditText.getText().toString(), -1, message.text, message.notiCode);
        Logger.debug(TAG, "send button pushed: " + reply.text);
        replyEditText.setText("");
        replied = true;
        hideKeyboard();
        popupView.findViewById(R.id.text_send_layout).setVisibility(View.GONE);
        replySender.replyFromPendingIntent(reply, message.msgerType, message.action, -1, 0, message.actionIntent, message.remoteInput);
        if (!popupHelper.showRecommend(popupView, reply.to)) {
          dismiss();
          popupHelper.cancelNotification(notificationManager, headUp);
        } else {
          replied = false;
        }
      }
    }

            );

    // The invite button calls dismiss first, which closes normally since the invite view is
    // visible. It then sends the invite text with source 5.
    popupView.

      findViewById(R.id.recom_bt)

    .

      setOnClickListener(new OnClickListener()

    {
      @Override
      public void onClick (View v){
        dismiss();
        MessageRequest reply = new MessageRequest(message.from, getResources().getString(R.string.invite_sms), -1, message.text, message.notiCode);

        popupHelper.playRingtone();
        replySender.replyFromPendingIntent(reply, message.msgerType, message.action, -1, 5, message.actionIntent, message.remoteInput);
        popupView.findViewById(R.id.recommend_layout).setVisibility(View.GONE);
        popupHelper.cancelNotification(notificationManager, headUp);
        tracker.trackEventWithValue("Noti", "Sharing", "Sharing button is clicked", preferences.getReplyCount());
      }
    }

            );

    // Opens the dialler with callNumber through the helper, then closes the popup and its
    // notification.
    popupView.

      findViewById(R.id.bt_call)

    .

      setOnClickListener(new OnClickListener()

    {
      @Override
      public void onClick (View v){
        Logger.debug(TAG, "dial number: " + " " + callNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + callNumber));
        popupHelper.startPopupActivity(intent);
        dismiss();
        popupHelper.cancelNotification(notificationManager, headUp);
      }
    }

            );
    popupView.

      findViewById(R.id.bt_call)

    .

      setOnTouchListener(passTouch);

    // Brings the card back and stops the countdown before it sends. Resetting replied lets a later
    // dismiss of a bot message start a confirm again.
    popupView.

      findViewById(R.id.confirm_cancel)

    .

      setOnClickListener(new OnClickListener()

    {
      @Override
      public void onClick (View v){
        popupView.findViewById(R.id.confirm_layout).setVisibility(View.GONE);
        popupView.findViewById(R.id.head_up_ll).setVisibility(View.VISIBLE);

        confirmTimer.
          cancel();
        replied = false;
      }
    }

            );

    // Set bot setting options
    botSwitch.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.debug(TAG, "bot is checked?: " + botSwitch.isChecked());
        preferences.updateBotFlag(message.notiCode, botSwitch.isChecked());
        headUp.getMessage().bot = botSwitch.isChecked();
        if ( botSwitch.isChecked() ) {
          botStatusImg.setVisibility(View.VISIBLE);
        } else {
          botStatusImg.setVisibility(View.GONE);
        }
      }
    });

    // Shows or hides the bot detail text on each tap.
    popupView.

            findViewById(R.id.bot_title_layout).

            setOnClickListener(new OnClickListener() {
              @Override
              public void onClick ( View v){
                View botDetail = popupView.findViewById(R.id.bot_detail_layout);
                if ( botDetail.getVisibility() == View.VISIBLE ) {
                  botDetail.setVisibility(View.GONE);
                } else {
                  botDetail.setVisibility(View.VISIBLE);
                }
              }
            }

                    );

    return popupView;
  }


  /**
   * Override press key
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back is always consumed. Its release closes the popup, and for a bot message it starts the
    // auto-reply confirm through dismiss.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() != KeyEvent.ACTION_UP) {
        return true;
      }
      Logger.debug(TAG, "Back key pressed");
      tracker.trackEvent("Noti", "Close button", "Noti Closed");
      smartReplyLayout.setVisibility(View.GONE);
      dismiss();
      popupHelper.cancelNotification(notificationManager, headUp);

      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * maxLines is one more than the number of lines taken from the end of showText; a request for 3
   * lines sets maxLines to 4. The keyword is highlighted again in the result.
   */
  private void setTextWithLines(TextView view, int lines) {
    view.setMaxLines(lines + 1);
    view.setText(popupHelper.highlightKeyword(context, preferences.getLastLines(headUp.getMessage().showText, lines), keyword));
  }

  /**
   * Swaps the card for the confirm view and sends after a 1.5 s countdown unless cancelled.
   * autoReply marks the bot auto-reply path. offerRecommend allows the recommend view afterwards.
   */
  private void showConfirm(final View view, final MessageRequest reply, final Boolean offerRecommend, final int pos, boolean autoReply ) {
    view.findViewById(R.id.head_up_ll).setVisibility(View.GONE);
    view.findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
    if ( autoReply ) {
      view.findViewById(R.id.bot_status_img_confirm).setVisibility(View.VISIBLE);
    }
    TextView confirmText = (TextView) view.findViewById(R.id.confirm_tv);
    confirmText.setText(reply.text);
    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.confirm_progress);
    progressBar.setProgress(0);
    // The countdown runs 1500 ms with a tick every 15 ms. Progress is elapsed time divided by 15,
    // so 750 ms left gives 50, and the bar climbs toward 100.
    confirmTimer = new CountDownTimer(1500, 15) {
      public void onTick(long millisUntilFinished) {
        int progress = (int) ((1500 - millisUntilFinished) / 15);
        progressBar.setProgress(progress);
      }

      public void onFinish() {
        replied = true;
        Logger.debug(TAG, "timer finish");
        popupHelper.playRingtone();
        // With offerRecommend the invite view may replace the close, and replied then goes back to
        // false so the invite buttons can still close the popup normally.
        if (offerRecommend) {
          if (!popupHelper.showRecommend(view, reply.to)) {
            dismiss();
            popupHelper.cancelNotification(notificationManager, headUp);
          } else {
            replied = false;
          }
        } else {
          dismiss();
          popupHelper.cancelNotification(notificationManager, headUp);
        }
        // The source passed to the sender is 1 by default, 2 when AppSettings.enabled is set, and
        // 3 for a bot auto-reply.
        int messageSource = 1;
        if ( AppSettings.enabled ) {
          messageSource = 2;
        }
        if ( ! autoReply ) {
          replySender.replyFromPendingIntent(reply, headUp.getMessage().msgerType, headUp.getMessage().action, pos, messageSource, headUp.getMessage().actionIntent, headUp.getMessage().remoteInput);
        } else {
          replySender.replyFromPendingIntent(reply, headUp.getMessage().msgerType, headUp.getMessage().action, pos, 3, headUp.getMessage().actionIntent, headUp.getMessage().remoteInput);
        }
        smartReplyLayout.setVisibility(View.GONE);
      }
    };
    confirmTimer.start();

  }

  /**
   * Must run before any focus change, because setHeadupFocusable writes into these parameters.
   */
  public void setPara(WindowManager.LayoutParams windowParams) {
    this.windowParams = windowParams;
  }

  /**
   * Dropping FLAG_NOT_FOCUSABLE lets the window take key input for the text field and the back
   * key. FLAG_NOT_TOUCH_MODAL keeps touches outside the card going to the windows behind it.
   */
  private void setHeadupFocusable(boolean focusable) {
    if (focusable) {
      windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    } else {
      windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
    NotificationPopupManager.updateLayout(windowParams);
  }

  /**
   * Shows one row per suggested reply. A tap sends the reply through the confirm countdown, and a
   * long press copies it into the text field for editing.
   */
  private class TextListAdapter extends ArrayAdapter<String> {
    private ArrayList<String> texts;
    View parentView;
    NotificationCompat.Action hintSource;
    Context context;

    public TextListAdapter(Context context, int textViewResourceId, ArrayList<String> texts, View parentView) {
      super(context, textViewResourceId, texts);
      this.texts = texts;
      this.parentView = parentView;
      this.context = context;
      // For types above 2 the reply action is looked up in NotificationListener's shared map. If
      // that fails, a toast appears and hintSource stays null.
      if ( headUp.getMessage().msgerType > 2 ) {
        try {
          hintSource = NotificationListener.actions.get(headUp.getMessage().action).getAction();
        } catch (Exception e) {
          Toast.makeText(getContext(), "Sorry, please reply directly from your messenger", Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A fresh row is inflated on every call, so divider rows and plain rows are never reused in
      // place of each other.
      View v = null;
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The row at index message.length uses the divider layout; with a length of 3 the fourth row
      // is the divider row.
      if (position == headUp.getMessage().length) {
        v = inflater.inflate(R.layout.text_list_item_divider, null);
      } else {
        v = inflater.inflate(R.layout.text_list_item, null);
      }

      LinearLayout row = (LinearLayout) v.findViewById(R.id.adapter);
      TextView text = (TextView) v.findViewById(R.id.text);
      popupHelper.applyTheme(row, text);
      popupHelper.applyTextSize(text);

      final String replyText = texts.get(position);

      if (replyText != null) {
        TextView textView = (TextView) v.findViewById(R.id.text);
        if (textView != null) {
          textView.setText(replyText);
        }

      }
      // A long press puts this reply into the text field with the cursor at its end, makes the
      // window focusable and opens the keyboard after 100 ms. Returning true keeps a click from
      // following.
      v.findViewById(R.id.adapter).setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          Logger.info(TAG, "Long click: " + position);
          textSendLayout.setVisibility(View.VISIBLE);
          smartReplyLayout.setVisibility(View.GONE);
          setHeadupFocusable(true);
          replyEditText.setFocusableInTouchMode(true);
          replyEditText.setFocusable(true);
          replyEditText.requestFocus();
          replyEditText.requestFocusFromTouch();
          replyEditText.setText(headUp.getMessage().replies[position]);
          replyEditText.setSelection(headUp.getMessage().replies[position].length());
          // hintSource is null when the lookup failed; the field then keeps its own hint.
          if (headUp.getMessage().msgerType > 2 && hintSource != null) {
            replyEditText.setHint(hintSource.getTitle());
          }
          final Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showKeyboard();
            }
          }, 100);
          clearTouchState();
          return true;
        }
      });
      // A tap sends this reply by its position after the countdown and allows the invite view
      // afterwards.
      v.findViewById(R.id.adapter).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Logger.info(TAG, "click: " + position);
          MessageRequest reply = new MessageRequest(headUp.getMessage().from, headUp.getMessage().replies[position], position, headUp.getMessage().text, headUp.getMessage().notiCode);
          showConfirm(popupView, reply, true, position, false);
        }
      });

      return v;
    }
  }

  /**
   * Animates from the previous offset to the new one and records it. With a threshold of 540, a
   * move from 0 to 270 fades from 1.0 to 0.5, and any offset beyond 540 clamps the alpha at 0.
   */
  private void swipeTo(int offset) {
    float startAlpha = 1 - Math.abs(swipeOffset) / swipeThreshold;
    float endAlpha = 1 - Math.abs(offset) / swipeThreshold;
    startAlpha = (startAlpha >= 0) ? startAlpha : 0;
    endAlpha = (endAlpha >= 0) ? endAlpha : 0;
    animateSwipe(swipeOffset, offset, startAlpha, endAlpha );
    swipeOffset = offset;
  }

  /**
   * A bot message that has no reply yet is not closed here. The card snaps back, and a reply
   * chosen at random is sent after the confirm countdown. Setting replied to true first keeps a
   * second dismiss from starting another confirm. The invite view shows only after a reply was
   * sent, so it counts as replied. Every other case closes the popup through the manager.
   */
  protected void dismiss() {
    // The bot path runs only for a bot message with no reply yet and no invite view showing.
    if ( headUp.getMessage().bot && ! replied && popupView.findViewById(R.id.recommend_layout).getVisibility() != View.VISIBLE ) {
      replied = true;
      Logger.debug(TAG, "cancel: bot reply");
      swipeTo(0);
      // This gives an index among the first five replies, from 0 to 2 when there are 3. Only a
      // message without replies falls back to "?".
      int pos = (int) (Math.random()*Math.min(5, headUp.getMessage().replies.length));
      String text;
      if ( headUp.getMessage().replies.length > pos ) {
        text = headUp.getMessage().replies[pos];
      } else {
        text = "?";
      }
      MessageRequest reply = new MessageRequest(headUp.getMessage().from, text, pos, headUp.getMessage().text, headUp.getMessage().notiCode);
      showConfirm(popupView, reply, false, pos, true);
    } else {
      replied = true;
      Logger.debug(TAG, "cancel: just cancel");
      // The manager runs the closing animation and removes the popup.
      NotificationPopupManager.getInstance(getContext()).animateDismiss();
      if (velocityTracker != null) {
        try {
          velocityTracker.clear();
          velocityTracker.recycle();
        } catch (IllegalStateException e) {
          // instance has been recycled or it's not real instance
        }
      }
    }
    // Both paths remove the auto-close alarm and hide the keyboard.
    alarmManager.cancel(alarmIntent);
    hideKeyboard();
  }

  /**
   * Called whenever the user engages the card, so cancelling the alarm here stops it from closing
   * on its own.
   */
  protected void clearTouchState() {
    alarmManager.cancel(alarmIntent);
    if (velocityTracker != null) {
      try {
        velocityTracker.clear();
        velocityTracker.recycle();
      } catch (IllegalStateException e) {
        // instance has been recycled or it's not real instance
      }
    }
  }

  /**
   * Clears the alarm and arms it again from the duration setting, unless the popup is ready.
   */
  protected void resetState() {
    Logger.debug(TAG, "reset");
    alarmManager.cancel(alarmIntent);
    if (!headUp.isReady()) {
      scheduleTimer(preferences.getDuration());
    }
    if (velocityTracker != null) {
      try {
        velocityTracker.clear();
        velocityTracker.recycle();
      } catch (IllegalStateException e) {
        // instance has been recycled or it's not real instance
      }
    }
  }

  private void hideKeyboard() {
    inputMethodManager.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
  }

  private void showKeyboard() {
    // SHOW_FORCED opens the keyboard even though the field gained focus in code rather than from a
    // tap.
    inputMethodManager.showSoftInput(replyEditText, InputMethodManager.SHOW_FORCED);
  }
}
