package co.mirivik.app.talkey.notipopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.TestServer;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.message.WearMessage;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.NotificationData;
import co.mirivik.app.talkey.service.NotificationListener;
import co.mirivik.app.talkey.service.TalkeyService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.Sends.class)
public class PopupTest {

    private static final String REPLY_ACTION = "com.whatsapp.REPLY";
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        ShadowSettings.setCanDrawOverlays(true);
        TestServer.Sends.codes.clear();
        TestServer.Sends.intents.clear();
        NotificationListener.actions = new ArrayList<>();
        Field instance = NotificationPopupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A WhatsApp conversation as the listener records it: reply action with one RemoteInput. */
    private TalkeyMessage whatsapp(int code, String text, String... replies) {
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        PendingIntent reply = PendingIntent.getBroadcast(app, code, new Intent(REPLY_ACTION), 0);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", reply).addRemoteInput(input).build();
        ReplyAction stored = new ReplyAction(code, action);
        stored.setContentIntent(PendingIntent.getBroadcast(app, code, new Intent("com.whatsapp.OPEN"), 0));
        NotificationListener.actions.add(stored);
        TalkeyMessage m = new TalkeyMessage();
        m.from = "Ann Lee";
        m.name = "Ann Lee";
        m.text = text;
        m.showText = text;
        m.msgerType = 3;
        m.notiCode = code;
        m.action = NotificationListener.actions.size() - 1;
        m.replies = replies;
        m.length = replies.length;
        m.actionIntent = reply;
        m.remoteInput = new WearMessage(input);
        return m;
    }

    /** "Move to messenger" on the status-bar notification: TalkeyService shows the card again. */
    private void showAgain(TalkeyMessage m, NotificationData... links) {
        app.startService(new Intent(app, TalkeyService.class)
                .setAction("https://api.replies.example/talkey/user/noti")
                .putExtra("MSG", m).putExtra("id_deep_link", links));
        TestServer.runServices(TalkeyService.class);
        idle(300);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private FloatView card() {
        List<View> views = overlays();
        return views.isEmpty() ? null : (FloatView) views.get(views.size() - 1);
    }

    @Test
    public void smoke() {
        showAgain(whatsapp(7, "Are you coming?", "Yes", "No"));
        FloatView card = card();
        assertNotNull(card);
        assertEquals("Ann Lee", ((TextView) card.findViewById(R.id.popup_name)).getText().toString());
        ListView list = card.findViewById(R.id.noti_talkey_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.smart_reply_layout).getVisibility());
    }
}
