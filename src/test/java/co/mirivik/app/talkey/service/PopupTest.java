/*
 * Exercises the floating pop-up card and the status-bar notification built for a captured message.
 * receive hands a message to AppSettings.sendAutoReply with a RemoteService PendingIntent, then
 * waits until TestServer.Sends records a new reply code, running TalkeyService starts along the
 * way. showAgain instead starts TalkeyService directly with the message and optional deep links.
 * The card is the last view on the shadow WindowManager, and each touch, click or key is followed
 * by idling the main looper's clock so animations and delayed sends run. setUp resets the static
 * NotificationListener.actions list and the NotificationPopupManager singleton, so no card or
 * conversation leaks into the next test.
 */
package co.mirivik.app.talkey.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.mirivik.app.talkey.PopupActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.gear.GearService;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.message.WearMessage;
import co.mirivik.app.talkey.notipopup.FloatView;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;
import co.mirivik.app.talkey.stub.ApiServer;
import co.mirivik.app.talkey.views.AppAdapter;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The floating pop-up and the status-bar notification of an incoming message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class PopupTest {

    /**
     * Action of the RemoteService PendingIntent passed to sendAutoReply in receive.
     */
    private static final String RECV = "co.mirivik.app.talkey.message.RECV";
    private static final String REPLY = "com.whatsapp.REPLY";
    private static final String OPEN = "com.whatsapp.OPEN";
    private Application app;
    private AppSettings settings;
    private ApiServer server;
    /**
     * Collects the intents every TestServer.runServices call returns, so startedService can search
     * all starts made during a test.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        server = TestServer.start();
        settings.setEmail(app.getString(R.string.test_id));
        settings.setToken(app.getString(R.string.test_token));
        settings.setSentSound(0);
        // Overlay permission is granted by default; only the permission test revokes it.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // The default SMS package also has to be installed, with a launcher activity.
        installApp("com.example.sms");
        TestServer.Sends.codes.clear();
        TestServer.Sends.intents.clear();
        // actions is static and indexed by m.action, so it is replaced with an empty list so
        // indices start at 0 in every test.
        NotificationListener.actions = new ArrayList<>();
        // The popup manager keeps a static instance; clearing it drops any card or queue a
        // previous test left.
        Field instance = NotificationPopupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private void installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A MAIN/LAUNCHER filter on a Main activity lets the package manager resolve a launch
        // activity for the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** A WhatsApp conversation as the listener keeps it: a reply action with one RemoteInput. */
    private TalkeyMessage whatsapp(String text, String... replies) {
        // The code comes from AppSettings' record for this sender and type 3, the same record the
        // bot switch test reads back.
        int code = settings.matchReplyCode("Ann Lee", 3).getCode();
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        PendingIntent reply = PendingIntent.getBroadcast(app, 1, new Intent(REPLY), 0);
        // The stored ReplyAction pairs the code with a reply action whose broadcast the tests see
        // as REPLY; its content intent broadcasts OPEN.
        ReplyAction stored = new ReplyAction(code, new NotificationCompat.Action.Builder(0, "Reply", reply)
                .addRemoteInput(input).build());
        stored.setContentIntent(PendingIntent.getBroadcast(app, 2, new Intent(OPEN), 0));
        NotificationListener.actions.add(stored);
        TalkeyMessage m = new TalkeyMessage();
        m.from = "Ann Lee";
        m.name = "Ann Lee";
        m.text = text;
        m.showText = text;
        m.msgerType = 3;
        m.notiCode = code;
        // Index of the entry just added, which is how the card finds its reply action.
        m.action = NotificationListener.actions.size() - 1;
        m.replies = replies;
        m.length = replies.length;
        m.actionIntent = reply;
        // The RemoteInput is also wrapped for paths that reply with actionIntent directly.
        m.remoteInput = new WearMessage(input);
        return m;
    }

    private TalkeyMessage sms(String text) {
        TalkeyMessage m = new TalkeyMessage();
        m.from = "+15550100";
        m.text = text;
        m.showText = text;
        m.msgerType = 2;
        // 40 doubles as the id of the status-bar notification, checked later with
        // getNotification(40).
        m.notiCode = 40;
        return m;
    }

    /** A captured message: to the server and back as pop-up and status-bar notification. */
    private void receive(TalkeyMessage m) {
        // The count before sending; the wait below ends once the server has recorded one more
        // reply code.
        int before = TestServer.Sends.codes.size();
        settings.sendAutoReply(m, PendingIntent.getService(app, 0,
                new Intent(app, RemoteService.class).setAction(RECV), PendingIntent.FLAG_UPDATE_CURRENT));
        TestServer.waitFor(() -> {
            started.addAll(TestServer.runServices(TalkeyService.class));
            return TestServer.Sends.codes.size() > before;
        });
        // 300 ms lets the card be added and start showing before the test inspects it.
        idle(300);
    }

    /** "Move to messenger" on the status-bar notification, which shows the full card. */
    private void showAgain(TalkeyMessage m, NotificationData... links) {
        // The id_deep_link extra carries the link rows; the 1500 ms idle lets the card appear
        // fully.
        app.startService(new Intent(app, TalkeyService.class)
                .setAction("https://api.replies.example/talkey/user/noti")
                .putExtra("MSG", m).putExtra("id_deep_link", links));
        runServices();
        idle(1500);
    }

    private void runServices() {
        started.addAll(TestServer.runServices(TalkeyService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private FloatView card() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The most recently added window view is the card on top; null means no card is showing.
        return views.isEmpty() ? null : (FloatView) views.get(views.size() - 1);
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return card().findViewById(id).getVisibility();
    }

    private View row(int position) {
        ListView list = card().findViewById(R.id.noti_talkey_list);
        // Builds a fresh row from the list's adapter rather than a laid-out child, and returns its
        // inner view with id adapter, the one the tests click and long-click.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.adapter);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same and meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put on the card at (100, 100), moved through the points given, then lifted. */
    private void drag(float... xy) {
        // With no delay between events, the looper clock does not advance during the gesture.
        flick(0, xy);
    }

    /** The same, with stepMs between the events. */
    private void flick(long stepMs, float... xy) {
        // xy must hold an even, non-zero number of values; the first move stays on the down point
        // and the up event lands on the last pair.
        FloatView card = card();
        touch(card, MotionEvent.ACTION_DOWN, 100, 100);
        idle(stepMs);
        touch(card, MotionEvent.ACTION_MOVE, 100, 100);
        for (int i = 0; i < xy.length; i += 2) {
            idle(stepMs);
            touch(card, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        idle(stepMs);
        touch(card, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private void back() {
        // The card sees a complete back press only with both the down and the up event.
        card().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        card().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String sentReply() {
        // The newest recorded send; its RemoteInput results hold the reply under reply_text.
        Intent last = TestServer.Sends.intents.get(TestServer.Sends.intents.size() - 1);
        return RemoteInput.getResultsFromIntent(last).getCharSequence("reply_text").toString();
    }

    private Intent startedService(Class<?> service, String action) {
        runServices();
        // Returns the first start with the matching component and action, searching every start
        // collected so far.
        for (Intent i : started)
            if (service.getName().equals(i.getComponent().getClassName()) && action.equals(i.getAction()))
                return i;
        return null;
    }

    @Test
    public void cardShowsMessageInSettingsLookAndQueues() {
        // Colour 0, size 5 and transparency 3 come out below as the black text colour,
        // list_items_text_very_big and a card alpha of 0.6.
        settings.setColor(0);
        settings.setSize(5);
        settings.setTransparency(3);
        TalkeyMessage m = whatsapp("Are you coming to dinner?", "Yes", "No");
        showAgain(m);
        assertEquals("Ann Lee", text(R.id.popup_name));
        assertEquals("Are you coming to dinner?", text(R.id.popup_text));
        assertEquals(View.VISIBLE, shown(R.id.smart_reply_layout));
        ImageView badge = card().findViewById(R.id.small_icon);
        assertEquals(R.mipmap.ic_whatsapp_noti, shadowOf(badge.getDrawable()).getCreatedFromResId());
        ImageView avatar = card().findViewById(R.id.noti_profile_pic);
        assertEquals(R.mipmap.user_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(0.6f, card().rootView.getAlpha(), 0.001f);
        TextView first = row(0).findViewById(R.id.text);
        assertEquals("Yes", first.getText().toString());
        assertEquals(app.getResources().getDimension(R.dimen.list_items_text_very_big), first.getTextSize(), 0.5f);
        assertEquals(ContextCompat.getColor(app, R.color.text_black), first.getCurrentTextColor());
        // cancel animates the card out, so 1500 ms pass before it is gone from the window manager.
        NotificationPopupManager.getInstance(app).cancel();
        idle(1500);
        assertNull(card());

        // small: one line, no buttons; medium: buttons hidden; none: no overlay, only the status bar
        settings.setDisplay(2);
        receive(sms("Where are you now?"));
        assertEquals(View.GONE, shown(R.id.popup_text));
        assertEquals(View.VISIBLE, shown(R.id.minitext));
        assertEquals(View.GONE, shown(R.id.expand_button));
        assertEquals(View.GONE, shown(R.id.date_tv));
        NotificationPopupManager.getInstance(app).cancel();
        idle(1500);
        settings.setDisplay(1);
        receive(sms("Where are you now?"));
        assertEquals(View.VISIBLE, shown(R.id.popup_text));
        assertEquals(View.GONE, shown(R.id.expand_button));
        NotificationPopupManager.getInstance(app).cancel();
        idle(1500);
        // -1 shows no overlay at all; cancelAll first makes the later getNotification(40) prove
        // this message posted it.
        settings.setDisplay(-1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        receive(sms("Where are you now?"));
        assertNull(card());
        assertNotNull(shadowOf(nm).getNotification(40));

        // a second message waits; one more with its code takes its place
        settings.setDisplay(0);
        receive(sms("First one"));
        TalkeyMessage second = sms("Second one");
        second.notiCode = 41;
        receive(second);
        // The second message again with notiCode 41 replaces the one already waiting instead of
        // queueing behind it, so the edited text is what shows next.
        second.text = "Second, edited";
        receive(second);
        assertEquals("First one", text(R.id.popup_text));
        NotificationPopupManager.getInstance(app).cancel();
        idle(1500);
        assertEquals("Second, edited", text(R.id.popup_text));
        // Turning the screen off closes the card that is showing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(1500);
        assertNull(card());
    }

    @Test
    public void tapOnReplyConfirmsAndSendsCancelStopsLongPressCopies() {
        showAgain(whatsapp("Are you coming?", "Yes", "No", "Maybe"));
        // Tapping a reply shows a confirm bar with its text; about 1.6 s later the reply is sent
        // through the stored action, and the card closes after that.
        row(1).performClick();
        assertEquals(View.VISIBLE, shown(R.id.confirm_layout));
        assertEquals("No", text(R.id.confirm_tv));
        idle(1600);
        assertEquals("No", sentReply());
        idle(1500);
        assertNull(card());

        showAgain(whatsapp("Are you coming?", "Yes", "No", "Maybe"));
        int sends = TestServer.Sends.intents.size();
        row(0).performClick();
        // Cancelling during the confirm bar sends nothing, even 2 s later, and brings back the
        // head-up layout.
        card().findViewById(R.id.confirm_cancel).performClick();
        idle(2000);
        assertEquals(sends, TestServer.Sends.intents.size());
        assertEquals(View.VISIBLE, shown(R.id.head_up_ll));

        // A long press puts the reply into the text field for editing instead of sending it.
        row(2).performLongClick();
        assertEquals(View.VISIBLE, shown(R.id.text_send_layout));
        assertEquals("Maybe", text(R.id.text_send_ET));
    }

    @Test
    public void keyboardButtonOpensFieldAndSendSendsTypedSms() {
        // the phone's SMS service, which SmsManager.divideMessage asks for the subscription
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        receive(sms("Where are you now?"));
        assertEquals(View.GONE, shown(R.id.text_send_layout));
        // The typing field stays hidden until the keyboard button is pressed.
        card().findViewById(R.id.text_button).performClick();
        assertEquals(View.VISIBLE, shown(R.id.text_send_layout));
        ((EditText) card().findViewById(R.id.text_send_ET)).setText("Almost home");
        card().findViewById(R.id.text_send_bt).performClick();
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Almost home", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        idle(1500);
        assertNull(card());

        // a messenger conversation whose reply action is gone is sent back to the messenger
        TalkeyMessage m = whatsapp("Are you coming?", "Yes");
        // Replacing the stored entry with a null action leaves the card no way to send typed text:
        // the keyboard button keeps the field hidden and shows a toast, while a long press still
        // fills the field.
        NotificationListener.actions.set(m.action, new ReplyAction(m.notiCode, null));
        showAgain(m);
        card().findViewById(R.id.text_button).performClick();
        assertEquals(View.GONE, shown(R.id.text_send_layout));
        assertEquals("Sorry, please reply directly from your messenger", ShadowToast.getTextOfLatestToast());
        row(0).performLongClick();
        assertEquals("Yes", text(R.id.text_send_ET));
    }

    @Test
    public void everyTwentiethReplyOffersInviteInsteadOfClosing() {
        // With 20 replies counted, the next sent reply shows the invite layout instead of closing;
        // its button sends invite_sms through the same reply action.
        for (int i = 0; i < 20; i++)
            settings.incrementReplyCount();
        showAgain(whatsapp("Are you coming?", "Yes"));
        row(0).performClick();
        idle(1600);
        assertEquals(View.VISIBLE, shown(R.id.recommend_layout));
        card().findViewById(R.id.recom_bt).performClick();
        assertEquals(app.getString(R.string.invite_sms), sentReply());
        idle(1500);
        assertNull(card());
    }

    @Test
    public void swipesDismissSpringBackCloseAndExpand() {
        // Display 2 is the small, one-line card; a downward drag expands it to the full text.
        settings.setDisplay(2);
        TalkeyMessage m = whatsapp("Where are you now?");
        receive(m);
        drag(100, 115, 100, 130);
        assertEquals(View.VISIBLE, shown(R.id.popup_text));
        assertEquals(View.GONE, shown(R.id.minitext));

        // A 60 px sideways drag is too short: the card springs back to translation 0 and full
        // alpha.
        drag(130, 100, 160, 100);
        idle(500);
        assertEquals(0f, card().rootView.getTranslationX(), 0.01f);
        assertEquals(1f, card().rootView.getAlpha(), 0.01f);

        // past half the width and back before lifting: the card springs back and stays
        int width = app.getResources().getDisplayMetrics().widthPixels;
        drag(130, 100, 100 + width, 100, 130, 100);
        idle(1500);
        assertNotNull(card());
        assertEquals(1f, card().rootView.getAlpha(), 0.01f);

        // Dragged past the width and lifted, the card closes, its status-bar notification is
        // cancelled, and RemoteService and GearService are started with the conversation's code.
        drag(130, 100, 100 + width, 100);
        idle(1500);
        assertNull(card());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(m.notiCode));
        assertEquals(m.notiCode, startedService(RemoteService.class, "co.mirivik.app.talkey.message.CLEAR_PHONE").getIntExtra("code", -1));
        assertEquals(m.notiCode, startedService(GearService.class, "GEAR_CANCEL").getIntExtra("noti_code", -1));

        settings.setDisplay(0);
        receive(whatsapp("Where are you now?"));
        // On the full card, an upward drag closes it.
        drag(100, 85, 100, 70);
        idle(1500);
        assertNull(card());

        // a short quick flick sideways closes the card too
        receive(whatsapp("Where are you now?"));
        // The same 60 px path that sprang back when drawn with no delay closes the card when its
        // events are 10 ms apart.
        flick(10, 130, 100, 160, 100);
        idle(1500);
        assertNull(card());
    }

    @Test
    public void tapOnCardOpensConversationInMessenger() {
        showAgain(whatsapp("Hi there", "Hi!"));
        // A touch down and up at one point is a tap, which fires the stored content intent and
        // closes the card.
        touch(card(), MotionEvent.ACTION_DOWN, 100, 100);
        touch(card(), MotionEvent.ACTION_UP, 100, 100);
        assertEquals(OPEN, shadowOf(app).getBroadcastIntents().get(0).getAction());
        idle(1500);
        assertNull(card());
    }

    private NotificationData link(String title, String pkg, String uri) {
        NotificationData d = new NotificationData();
        // The text field carries the target package, the action key the URI and the result key the
        // icon name.
        d.setSender("harbour");
        d.setTitle(title);
        d.setText(pkg);
        d.setActionKey(uri);
        d.setResultKey("ic_web");
        return d;
    }

    private Intent tapLink(RecyclerView list, int position) {
        // Taps the centre of the laid-out child and returns the activity that tap started.
        View child = list.getChildAt(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deepLinkRowOpensLinkStorePageOrApp() {
        installApp("com.example.notes");
        installApp("com.example.store");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // The store app handles the market scheme, so a market link can be resolved.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.store", "com.example.store.Main"), market);
        showAgain(whatsapp("Dinner at the harbour?", "Yes"),
                link("Search", "com.android.chrome", "https://www.google.com/search?q=harbour"),
                link("Maps", "com.example.maps", "geo:0,0?q=harbour"),
                link("Notes", "com.example.notes", null));
        RecyclerView list = card().findViewById(R.id.noti_app_list);
        // Measuring and laying out at 600 by 200 makes the RecyclerView create its three child
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 200);
        assertEquals(3, list.getChildCount());
        assertEquals("Search", ((TextView) list.getChildAt(0).findViewById(R.id.app_txt)).getText().toString());

        // The web link opens its own URI and puts the link's sender text on the clipboard.
        assertEquals("https://www.google.com/search?q=harbour", tapLink(list, 0).getDataString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("harbour", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The maps package is not installed, so its row opens a store details page for that
        // package instead of its geo link.
        assertEquals("market://details?id=com.example.maps", tapLink(list, 1).getDataString());
        // A row with no URI and an installed package opens the package's launch activity.
        assertEquals("com.example.notes", tapLink(list, 2).getComponent().getPackageName());
    }

    @Test
    public void botSwitchStoresFlagAndBotConversationAnswersByItself() {
        TalkeyMessage m = whatsapp("Are you free?", "Yes", "No", "Maybe", "Later", "Busy");
        showAgain(m);
        // The bot switch saves the flag on the sender's stored record.
        card().findViewById(R.id.bot_switch).performClick();
        assertTrue(settings.matchReplyCode("Ann Lee", 3).getBot());

        // With the flag on, an upward swipe shows the bot confirm image and, 1.6 s later, sends
        // one of the message's own replies.
        drag(100, 85, 100, 70);
        assertEquals(View.VISIBLE, shown(R.id.bot_status_img_confirm));
        idle(1600);
        assertTrue(Arrays.asList(m.replies).contains(sentReply()));
    }

    @Test
    public void backOnBotConversationClosesAfterInviteAndOtherwiseSendsOneAutoReply() {
        TalkeyMessage m = whatsapp("Are you free?", "Yes", "No", "Maybe", "Later", "Busy");
        // A bot conversation that has also reached 20 replies.
        m.bot = true;
        for (int i = 0; i < 20; i++)
            settings.incrementReplyCount();
        showAgain(m);
        row(0).performClick();
        idle(1600);
        assertEquals(View.VISIBLE, shown(R.id.recommend_layout));
        int sends = TestServer.Sends.intents.size();
        // Back on the invite prompt closes the card without sending anything more.
        back();
        idle(3000);
        assertNull(card());
        assertEquals(sends, TestServer.Sends.intents.size());

        showAgain(m);
        // Back on a bot conversation instead shows the confirm bar and sends exactly one of the
        // message's replies before the card closes.
        back();
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.confirm_layout));
        idle(1100);
        assertEquals(sends + 1, TestServer.Sends.intents.size());
        assertTrue(Arrays.asList(m.replies).contains(sentReply()));
        idle(1500);
        assertNull(card());
    }

    @Test
    public void cardClosesAfterDurationUnlessInfinite() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A duration of 5 s sets an alarm between the send time plus 5000 ms and now plus 5000 ms.
        settings.setDuration(5);
        long before = System.currentTimeMillis();
        receive(sms("Where are you now?"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 5000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        // Firing that alarm is what closes the card.
        alarms.fireAlarm(alarm);
        idle(1500);
        assertNull(card());

        // -1 keeps the card open with no alarm scheduled.
        settings.setDuration(-1);
        receive(sms("Where are you now?"));
        assertNotNull(card());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    @Config(shadows = {TestServer.Sends.class, OverlayDenied.class})
    public void withoutOverlayPermissionAsksForItEachTimeUntilGranted() {
        // Without the permission, each message shows no card and starts PopupActivity with the
        // PERMISSION action, every time rather than once.
        ShadowSettings.setCanDrawOverlays(false);
        for (int i = 0; i < 2; i++) {
            receive(sms("Where are you now?"));
            assertNull(card());
            Intent asked = shadowOf(app).getNextStartedActivity();
            assertEquals(PopupActivity.class.getName(), asked.getComponent().getClassName());
            assertEquals("co.mirivik.app.talkey.message.PERMISSION", asked.getAction());
        }

        // Once granted, the next message shows a card with its reply list filled and still posts
        // notification 40.
        ShadowSettings.setCanDrawOverlays(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        receive(sms("Are you home yet?"));
        assertEquals("Are you home yet?", text(R.id.popup_text));
        assertTrue(((ListView) card().findViewById(R.id.noti_talkey_list)).getAdapter().getCount() > 0);
        assertNotNull(shadowOf(nm).getNotification(40));
    }

    /** The OS refuses an overlay window to an app without the overlay permission. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayDenied extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Reads the same canDrawOverlays flag the test toggles, so adding a window fails only
            // while that flag is false.
            if (!Settings.canDrawOverlays(view.getContext()))
                throw new WindowManager.BadTokenException("permission denied for this window type");
            super.addView(view, params);
        }
    }

    @Test
    public void statusBarNotificationActions() throws Exception {
        TalkeyMessage m = whatsapp("Where are you now?");
        receive(m);
        NotificationPopupManager.getInstance(app).cancel();
        idle(1500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(m.notiCode);

        // The content intent broadcasts OPEN to the messenger and tells the Gear side to cancel.
        n.contentIntent.send();
        runServices();
        assertEquals(OPEN, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(m.notiCode, startedService(GearService.class, "GEAR_CANCEL").getIntExtra("noti_code", -1));

        // The first action brings the card back with smart replies and removes the status-bar
        // notification.
        n.actions[0].actionIntent.send();
        runServices();
        idle(1500);
        assertEquals(View.VISIBLE, shown(R.id.smart_reply_layout));
        assertNull(shadowOf(nm).getNotification(m.notiCode));

        // The second action sends a fixed reply through the stored action and clears the phone
        // notification.
        n.actions[1].actionIntent.send();
        runServices();
        assertEquals("On my way", sentReply());
        assertNotNull(startedService(RemoteService.class, "co.mirivik.app.talkey.message.CLEAR_PHONE"));

        // Cleared so the starts checked below can only come from the delete intent.
        started.clear();
        // Dismissing the notification empties the stored reply action and starts the same clear
        // and cancel services.
        n.deleteIntent.send();
        runServices();
        assertNull(NotificationListener.actions.get(m.action).getAction());
        assertEquals(m.notiCode, startedService(RemoteService.class, "co.mirivik.app.talkey.message.CLEAR_PHONE").getIntExtra("code", -1));
        assertEquals(m.notiCode, startedService(GearService.class, "GEAR_CANCEL").getIntExtra("noti_code", -1));
    }

    // A link row holder rebound to another kind of link shows that link's own icon.
    @Test
    public void reboundLinkRowShowsItsOwnIcon() {
        installApp("com.example.notes");
        // Three kinds of link: an installed app with its own URI, a web link, and a package that
        // is not installed.
        AppAdapter adapter = new AppAdapter(new ArrayList<>(Arrays.asList(
                new AppAdapter.AppItem(app, null, "Notes", "com.example.notes", Uri.parse("notes://1"), null),
                new AppAdapter.AppItem(app, null, "Search", "com.android.chrome", Uri.parse("https://example.com"), null),
                new AppAdapter.AppItem(app, null, "Maps", "com.example.maps", Uri.parse("geo:0,0"), null))), app);
        AppAdapter.AppViewHolder holder = adapter.createItemHolder(new FrameLayout(app), 0);
        ImageView icon = holder.itemView.findViewById(R.id.down_img);
        adapter.onBindViewHolder(holder, 0);
        // Installed app: no icon; web link: ic_web; missing package: rec_check_white, each set
        // afresh on every bind.
        assertEquals(View.GONE, icon.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.mipmap.ic_web, shadowOf(icon.getDrawable()).getCreatedFromResId());
        adapter.onBindViewHolder(holder, 2);
        assertEquals(R.mipmap.rec_check_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
