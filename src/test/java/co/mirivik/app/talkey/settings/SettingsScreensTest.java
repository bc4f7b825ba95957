package co.mirivik.app.talkey.settings;

import static co.mirivik.app.talkey.settings.SettingActivityTest.click;
import static co.mirivik.app.talkey.settings.SettingActivityTest.find;
import static co.mirivik.app.talkey.settings.SettingActivityTest.idle;
import static co.mirivik.app.talkey.settings.SettingActivityTest.switchOf;
import static co.mirivik.app.talkey.settings.SettingActivityTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.FloatView;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.smsanal.SmsAnalysis;
import co.mirivik.app.talkey.views.DiscreteSeekBar;
import co.mirivik.app.talkey.views.bubble.BubbleTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types text into the open edit dialog and presses OK. */
    private static void enter(EditText field, String text) {
        field.setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** The stored "index|text" set, in index order. */
    private static List<String> ordered(Set<String> stored) {
        String[] texts = new String[stored.size()];
        for (String item : stored)
            texts[Integer.parseInt(item.substring(0, item.indexOf('|')))] = item.substring(item.indexOf('|') + 1);
        return Arrays.asList(texts);
    }

    @Test
    public void appearanceStoresChoicesAndTheSamplePopupFollowsThem() throws Exception {
        SettingActivityTest.phone();
        AppearanceSettingActivity a = Robolectric.buildActivity(AppearanceSettingActivity.class).setup().get();
        ImageView navy = a.findViewById(R.id.color_set_navy);
        // The stored colour (1, black by default) is the checked swatch.
        assertEquals(R.mipmap.rec_check_black,
                shadowOf(((ImageView) a.findViewById(R.id.color_set_black)).getDrawable()).getCreatedFromResId());

        click(a, R.id.color_set_navy);
        assertEquals(2, settings.getColor());
        assertEquals(R.mipmap.rec_check_navy, shadowOf(navy.getDrawable()).getCreatedFromResId());
        ((DiscreteSeekBar) a.findViewById(R.id.text_size_bar)).setProgress(5);
        ((DiscreteSeekBar) a.findViewById(R.id.transparency_bar)).setProgress(3);
        assertEquals(5, settings.getSize());
        assertEquals(3, settings.getTransparency());

        click(a, R.id.radio_none);
        assertEquals(-1, settings.getDisplay());
        assertNull(shadowOf(app).getNextStartedService());

        click(a, R.id.radio_small);
        assertEquals(2, settings.getDisplay());
        assertTrue(((RadioButton) a.findViewById(R.id.radio_small)).isChecked());
        assertFalse(((RadioButton) a.findViewById(R.id.radio_none)).isChecked());
        Intent headsUp = shadowOf(app).peekNextStartedService();
        assertEquals("https://api.replies.example/talkey/user/headsup", headsUp.getAction());
        co.mirivik.app.talkey.TestServer.runServices(TalkeyService.class);
        idle(500);

        FloatView sample = (FloatView) windows().get(windows().size() - 1);
        assertEquals(0.6f, sample.rootView.getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.minitext).getVisibility());
    }

    @Test
    public void seekBarShowsValueInBubbleWhileDraggingAndStoresIt() {
        AppearanceSettingActivity a = Robolectric.buildActivity(AppearanceSettingActivity.class).setup().get();
        DiscreteSeekBar bar = a.findViewById(R.id.text_size_bar);
        assertEquals(settings.getSize(), bar.getProgress());

        touch(bar, MotionEvent.ACTION_DOWN, 0, 10);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth(), 10);
        idle(300);
        BubbleTextView bubble = null;
        for (View window : windows(a))
            if (find(window, BubbleTextView.class) != null)
                bubble = find(window, BubbleTextView.class);
        assertNotNull(bubble);
        assertEquals("5", bubble.getText().toString());
        assertEquals(1f, bubble.getScaleX(), 0.001f);
        assertEquals(5, settings.getSize());

        touch(bar, MotionEvent.ACTION_MOVE, 0, 10);
        assertEquals("1", bubble.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 0, 10);
        idle(300);
        assertEquals(1, settings.getSize());
        // The bubble closes and its window goes once the closing animation ends.
        assertNull(bubble.getParent().getParent());
    }

    private static List<View> windows(AppearanceSettingActivity a) {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(a.getWindowManager())).getViews();
    }

    @Test
    public void botSwitchStoresAndDisableAllClearsEveryConversation() {
        app.getSharedPreferences("co.mirivik.app.talkey.user.Preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("co.mirivik.app.talkey.user.RecList", new HashSet<>(Arrays.asList(
                        "{\"b\":1,\"c\":\"Ann\",\"d\":3,\"e\":true,\"f\":\"\"}",
                        "{\"b\":2,\"c\":\"Sam\",\"d\":5,\"e\":true,\"f\":\"\"}"))).apply();
        BotSettingActivity a = Robolectric.buildActivity(BotSettingActivity.class).setup().get();
        assertFalse(switchOf(a, R.id.bot_onoff_toggle).isChecked());

        click(a, R.id.bot_onoff_toggle);
        assertTrue(settings.isBotShown());

        click(a, R.id.setting_bot_disable_all);
        Set<String> records = app.getSharedPreferences("co.mirivik.app.talkey.user.Preferences", Context.MODE_PRIVATE)
                .getStringSet("co.mirivik.app.talkey.user.RecList", null);
        assertEquals(2, records.size());
        for (String record : records)
            assertTrue(record, record.contains("\"e\":false"));
        assertEquals(a.getString(R.string.bot_setting_disable_all_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultRepliesEditAddRefuseReorderResetAndBack() {
        settings.initMessageList(false);
        List<String> defaults = Arrays.asList(app.getResources().getStringArray(R.array.default_message));
        ActivityController<CustomReplyListActivity> controller = Robolectric.buildActivity(CustomReplyListActivity.class).setup();
        CustomReplyListActivity a = controller.get();
        DynamicListView list = a.findViewById(R.id.listview);
        assertEquals(defaults, rows(list));

        // Tap a row to edit it; the add button puts a new reply at the top.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        EditText field = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals(defaults.get(1), field.getText().toString());
        enter(field, "Thanks a lot");
        a.findViewById(R.id.multiple_actions).performClick();
        enter(field, "On my way");
        assertEquals(Arrays.asList("On my way", "OK", "Thanks a lot", defaults.get(2), defaults.get(3)), rows(list));

        // Blank and duplicate entries are refused.
        a.findViewById(R.id.multiple_actions).performClick();
        enter(field, "   ");
        assertEquals("The blank cannot be updated.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.multiple_actions).performClick();
        enter(field, "OK");
        assertEquals("This sentence is already existed.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rows(list).size());

        // A long press picks the first row up; dragging it over the third row moves it there.
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        float x = first.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f);
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_MOVE, x, third.getTop() + third.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, third.getTop() + third.getHeight() / 2f);
        idle();
        List<String> moved = Arrays.asList("OK", "Thanks a lot", "On my way", defaults.get(2), defaults.get(3));
        assertEquals(moved, rows(list));

        // The order is stored on leaving the screen.
        controller.pause().resume();
        assertEquals(moved, ordered(settings.getDefaultList()));

        // Reset restores the defaults and opens the screen again.
        click(a, R.id.default_reply_list_more_key);
        click(a, R.id.menu_reset);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause();
        assertTrue(a.isFinishing());
        assertEquals(CustomReplyListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(defaults, ordered(settings.getDefaultList()));

        CustomReplyListActivity again = Robolectric.buildActivity(CustomReplyListActivity.class).setup().get();
        click(again, R.id.default_reply_list_back_key);
        assertTrue(again.isFinishing());
    }

    @Test
    public void filterSwitchesAndPhrasesStoreAndHoldBackMatchingMessages() {
        ActivityController<FilterSettingActivity> controller = Robolectric.buildActivity(FilterSettingActivity.class).setup();
        FilterSettingActivity a = controller.get();
        click(a, R.id.bad_words_toggle);
        click(a, R.id.imoji_toggle);
        assertTrue(settings.isWordFilter());
        assertTrue(settings.isEmoFilter());

        a.findViewById(R.id.filter_actions).performClick();
        enter(find(dialog().getWindow().getDecorView(), EditText.class), "Secret");
        assertEquals(Collections.singletonList("Secret"), rows((ListView) a.findViewById(R.id.filter_list)));
        controller.pause();
        assertEquals(Collections.singletonList("Secret"), ordered(settings.getFilterMessages()));

        TalkeyMessage held = new TalkeyMessage();
        held.from = "Ann";
        held.text = "the secret plan";
        settings.sendAutoReply(held, null);
        assertNull(shadowOf(app).getNextStartedService());
        TalkeyMessage sent = new TalkeyMessage();
        sent.from = "Ann";
        sent.text = "Dinner at eight?";
        settings.sendAutoReply(sent, null);
        assertEquals(TalkeyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messengerSwitchesStoreFlagsMissingAppsAreOffAndGuidesToggle() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        MessengerSettingActivity a = Robolectric.buildActivity(MessengerSettingActivity.class).setup().get();

        assertTrue(switchOf(a, R.id.whatsapp_toggle).isEnabled());
        assertTrue(switchOf(a, R.id.whatsapp_toggle).isChecked());
        for (int id : new int[]{R.id.fb_toggle, R.id.kakao_toggle, R.id.hangout_toggle, R.id.line_toggle, R.id.tele_toggle}) {
            assertFalse(switchOf(a, id).isEnabled());
            assertFalse(switchOf(a, id).isChecked());
        }

        click(a, R.id.sms_toggle);
        click(a, R.id.whatsapp_toggle);
        assertFalse(settings.isSmsEnabled());
        assertFalse(settings.isWhatsappEnabled());
        assertTrue(settings.isFbEnabled());

        TextView guide = a.findViewById(R.id.whatsapp_guide);
        assertEquals(View.GONE, guide.getVisibility());
        click(a, R.id.whatsapp_guide_ic);
        assertEquals(View.VISIBLE, guide.getVisibility());
        click(a, R.id.whatsapp_guide_ic);
        assertEquals(View.GONE, guide.getVisibility());
    }

    /** The phone's SMS store: the messages the user sent. */
    public static class SentSms extends ContentProvider {
        static final List<String> bodies = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/sent"))
                for (String body : bodies)
                    cursor.addRow(new Object[]{body});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void smartPresetTurnsMostUsedSentMessagesIntoDefaultReplies() {
        SentSms.bodies.clear();
        SentSms.bodies.addAll(Arrays.asList("On my way", "ok", "See you soon", "ok ", "On my way", "ok",
                "This message is far too long to be one of the short replies", "a|b"));
        Robolectric.setupContentProvider(SentSms.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        Robolectric.buildActivity(SmsAnalysis.class).setup();
        assertEquals(Arrays.asList("ok", "On my way", "See you soon"), ordered(settings.getDefaultList()));

        CustomReplyListActivity list = Robolectric.buildActivity(CustomReplyListActivity.class).setup().get();
        assertEquals(Arrays.asList("ok", "On my way", "See you soon"), rows((ListView) list.findViewById(R.id.listview)));
    }
}
