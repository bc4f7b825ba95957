package co.mirivik.app.talkey.gear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.TalkeyMessage;

import com.c.b.a.a.b.b_2;
import com.c.b.a.a.b.c;
import com.c.b.a.a.e;
import com.c.b.a.a.f;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder for Notification to Gear
 */
public class RichNotificationBuilder {
    private static final String tag = RichNotificationBuilder.class.getSimpleName();
    private final Context context;
    private Bitmap backgroundBitmap;
    private TalkeyMessage message;

    /**
     * Constructor of RichNotificationBuilder
     *
     * @param context          context
     * @param backgroundBitmap image data
     * @param message          custom message
     */
    public RichNotificationBuilder(Context context, Bitmap backgroundBitmap, TalkeyMessage message) {
        this.context = context;
        this.backgroundBitmap = backgroundBitmap;
        this.message = message;
    }

    /**
     * create UUID from notification code
     *
     * @param code msg code
     * @return uuid generated value
     */
    public static UUID uuidFromCode(int code) {
        // Example: code 42 gives "42-aea7-1801-e0bf-bc5". UUID parses each group as hex, so its
        // string form is "00000042-aea7-1801-e0bf-00000000bc5". The same code always gives the
        // same UUID. A negative code yields an extra "-" and so is not a five-group UUID.
        String origin = Integer.toString(code) + "-aea7-1801-e0bf-bc5";
        Logger.debug(tag, "uuid code: " + code);
        return UUID.fromString(origin);
    }


    /**
     * create an icon for notification
     */
    public e createIcon(int type) {
        // Types without a case keep the SMS icon; every branch replaces this first value.
        e icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_sms_noti));
        switch (type) {
            default:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_sms_noti));
                break;
            case 3:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_whatsapp_noti));
                break;
            case 9:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_line_noti));
                break;
            case 7:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_hangout_noti));
                break;
            case 8:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_telegram_noti));
                break;
            case 4:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_fb_noti));
                break;
            case 5:
                icon = new e(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_kakao_noti));
                break;
        }
        return icon;
    }
    /**
     * create notification
     * - icone
     * - wearable extender
     * - send reply
     * - background image for selected item
     * - smart reply
     * - keyboard
     * - open app
     *
     * @return f for an notification
     */
    public f build() {
        Logger.debug(tag, "createRichnoti");

        Logger.debug(tag, "CREATE UUID: " + uuidFromCode(message.notiCode).toString());
        // GearService dismisses by rebuilding this UUID from notiCode, so both must use
        // uuidFromCode.
        f rn = new f(context, uuidFromCode(message.notiCode));
        rn.a(createBackground());
        rn.a(createWearableExtender());
        rn.a(createIcon(message.msgerType));
        rn.a(message.name);
        // If building the actions fails, for example with null replies, the notification is still
        // sent without them.
        try {
            rn.a(createReplyActions());
        }catch (Exception e){
            e.printStackTrace();
        }
        rn.a(f.a_2.VIBRATION);
        return rn;
    }

    /**
     * create background for selected item
     *
     * @return a background
     */
    public com.c.b.a.a.b.a_2 createBackground() {
        com.c.b.a.a.b.d rnb = new com.c.b.a.a.b.d(com.c.b.a.a.b.d.a_2.FULL_SCREEN);
        rnb.a(new e(context, "noti_background", backgroundBitmap));
        rnb.a(message.showText);
        return rnb;
    }

    /**
     * create a Wearable Extender (Notification for Gear)
     *
     * @return a wearable extender
     */
    public b_2 createWearableExtender() {
        c extender = new c();
        extender.a(createIcon(message.msgerType), "");
        return extender;
    }

    /**
     * create the smart reply, keyboard and open app actions
     *
     * @return the actions
     */
    public List<com.c.b.a.a.d> createReplyActions() {
        ArrayList<com.c.b.a.a.d> actions = new ArrayList<>();
        Intent serviceIntent = new Intent(context, GearService.class);
        serviceIntent.setAction("GEAR_SEND");

        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_listlogo);
        e iconSmart = new e(context, "web_icon", bitmapIcon);
        com.c.b.a.a.a.b_2 smartAct = new com.c.b.a.a.a.b_2("Smart Reply");
        com.c.b.a.a.a.b_2.f prompts = com.c.b.a.a.a.b_2.c.a();
        smartAct.a(iconSmart);
        // Choices are numbered from 1: replies[0] gets "1".
        for (int i = 0; i < message.replies.length; ++i) {
            prompts.b(message.replies[i], String.valueOf(i + 1));
        }
        smartAct.a(prompts);
        // Carries the message fields so the GEAR_SEND handler can rebuild them with
        // readFromIntent.
        message.writeToIntentWithoutAction(serviceIntent);
        // Intents that differ only in extras compare equal under Intent.filterEquals. A data URI
        // per notiCode keeps each notification's intents distinct.
        serviceIntent.setData(Uri.parse(message.notiCode + ""));
        smartAct.a(com.c.b.a.a.d.b_2.a(serviceIntent));

        actions.add(smartAct);

        com.c.b.a.a.a.b_2 keyboard = new com.c.b.a.a.a.b_2("Keyboard");

        Bitmap bitmapKeyboardIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.keyboard);
        e iconKeyboard = new e(context, "web_icon", bitmapKeyboardIcon);
        keyboard.a(iconKeyboard);
        keyboard.a(com.c.b.a.a.a.b_2.c.b().a(140).a(com.c.b.a.a.a.b_2.d.a_2.NORMAL));
        Intent keyboardIntent = new Intent(context, GearService.class);
        // Typed text arrives through the same GEAR_SEND path as a smart reply.
        keyboardIntent.setAction("GEAR_SEND");
        message.writeToIntentWithoutAction(keyboardIntent);
        keyboardIntent.setData(Uri.parse(message.notiCode + ""));
        keyboard.a(com.c.b.a.a.d.b_2.a(keyboardIntent));

        actions.add(keyboard);

        // create open app action
        com.c.b.a.a.a.c openAppAction = new com.c.b.a.a.a.c("Open App");
        Bitmap iconBitmapOpenApp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_openapp);
        e iconOpenApp = new e(context, "web_icon", iconBitmapOpenApp);
        openAppAction.a(iconOpenApp);
        Intent openAppIntent = new Intent(context, GearService.class);
        // Same extras and data as the reply intents, but handled as an open-app request on the
        // phone.
        openAppIntent.setAction("GEAR_OPEN");
        message.writeToIntentWithoutAction(openAppIntent);
        openAppIntent.setData(Uri.parse(message.notiCode + ""));
        openAppAction.a(com.c.b.a.a.d.b_2.a(openAppIntent));
        actions.add(openAppAction);
        return actions;
    }
}
