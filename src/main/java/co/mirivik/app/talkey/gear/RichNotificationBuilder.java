/*
 * Turns one TalkeyMessage and a background bitmap into a Gear rich notification. build identifies
 * the notification by uuidFromCode(notiCode), the same UUID GearService uses to dismiss it. It
 * sets a full-screen primary template with the bitmap and showText, a secondary template and an
 * icon chosen by msgerType, the sender name as title, and three actions. Each action's callback
 * intent targets GearService and carries the message's fields and notiCode. Smart Reply and
 * Keyboard send GEAR_SEND, and Open App sends GEAR_OPEN, so replies and opens return to that
 * service.
 */
package co.mirivik.app.talkey.gear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.TalkeyMessage;

import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnImageAsset;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.actions.SrnHostAction;
import com.samsung.android.sdk.richnotification.actions.SrnRemoteInputAction;
import com.samsung.android.sdk.richnotification.templates.SrnPrimaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnSecondaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnStandardSecondaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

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
        // UUID.fromString reads each group as hex, so code 42 gives
        // 00000042-aea7-1801-e0bf-000000000bc5. Decimal digits are all valid hex digits, so a
        // non-negative code of up to eight digits survives GearService.onRemoved reading the first
        // group back as decimal.
        String origin = Integer.toString(code) + "-aea7-1801-e0bf-bc5";
        Logger.debug(tag, "uuid code: " + code);
        return UUID.fromString(origin);
    }


    /**
     * create an icon for notification
     */
    public SrnImageAsset createIcon(int type) {
        // The switch builds the icon again. Any type without its own case keeps the ic_sms_noti
        // icon.
        SrnImageAsset icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_sms_noti));
        switch (type) {
            default:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_sms_noti));
                break;
            case 3:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_whatsapp_noti));
                break;
            case 9:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_line_noti));
                break;
            case 7:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_hangout_noti));
                break;
            case 8:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_telegram_noti));
                break;
            case 4:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_fb_noti));
                break;
            case 5:
                icon = new SrnImageAsset(context, "temp", BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_kakao_noti));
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
     * @return the rich notification
     */
    public SrnRichNotification build() {
        Logger.debug(tag, "createRichnoti");

        Logger.debug(tag, "CREATE UUID: " + uuidFromCode(message.notiCode).toString());
        // This UUID must match the one GearService passes to dismiss, or the Gear notification
        // stays up.
        SrnRichNotification rn = new SrnRichNotification(context, uuidFromCode(message.notiCode));
        rn.setPrimaryTemplate(createBackground());
        rn.setSecondaryTemplate(createSecondaryTemplate());
        rn.setIcon(createIcon(message.msgerType));
        rn.setTitle(message.name);
        // If building the actions throws, the trace is printed and the notification is returned
        // without any actions.
        try {
            rn.addActions(createReplyActions());
        }catch (Exception e){
            e.printStackTrace();
        }
        rn.setAlertType(SrnRichNotification.AlertType.VIBRATION);
        return rn;
    }

    /**
     * create background for selected item
     *
     * @return a background
     */
    public SrnPrimaryTemplate createBackground() {
        SrnStandardTemplate rnb = new SrnStandardTemplate(SrnStandardTemplate.HeaderSizeType.FULL_SCREEN);
        // backgroundBitmap is used without a null check. GearService may pass null when photo
        // decoding fails.
        rnb.setBackgroundImage(new SrnImageAsset(context, "noti_background", backgroundBitmap));
        rnb.setBody(message.showText);
        return rnb;
    }

    /**
     * create the secondary template (Notification for Gear)
     *
     * @return a secondary template
     */
    public SrnSecondaryTemplate createSecondaryTemplate() {
        SrnStandardSecondaryTemplate secondaryTemplate = new SrnStandardSecondaryTemplate();
        // Shows only the messenger icon, with an empty label.
        secondaryTemplate.setSmallIcon1(createIcon(message.msgerType), "");
        return secondaryTemplate;
    }

    /**
     * create the smart reply, keyboard and open app actions
     *
     * @return the actions
     */
    public List<SrnAction> createReplyActions() {
        ArrayList<SrnAction> actions = new ArrayList<>();
        Intent serviceIntent = new Intent(context, GearService.class);
        serviceIntent.setAction("GEAR_SEND");

        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_listlogo);
        SrnImageAsset iconSmart = new SrnImageAsset(context, "web_icon", bitmapIcon);
        SrnRemoteInputAction smartAct = new SrnRemoteInputAction("Smart Reply");
        SrnRemoteInputAction.SingleSelectInputMode prompts = SrnRemoteInputAction.InputModeFactory.createSingleSelectInputMode();
        smartAct.setIcon(iconSmart);
        // Each reply becomes a choice whose value is its 1-based position, so replies OK and Later
        // get values 1 and 2. A null replies array throws, and build then drops all actions.
        for (int i = 0; i < message.replies.length; ++i) {
            prompts.addChoice(message.replies[i], String.valueOf(i + 1));
        }
        smartAct.setRequestedInputMode(prompts);
        // GearService rebuilds the message from these extras with readFromIntent when GEAR_SEND
        // arrives.
        message.writeToIntentWithoutAction(serviceIntent);
        // The notiCode data URI makes each message's intent differ under Intent.filterEquals,
        // which compares data but not extras.
        serviceIntent.setData(Uri.parse(message.notiCode + ""));
        smartAct.setCallbackIntent(SrnAction.CallbackIntent.getServiceCallback(serviceIntent));

        actions.add(smartAct);

        SrnRemoteInputAction keyboard = new SrnRemoteInputAction("Keyboard");

        Bitmap bitmapKeyboardIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.keyboard);
        SrnImageAsset iconKeyboard = new SrnImageAsset(context, "web_icon", bitmapKeyboardIcon);
        keyboard.setIcon(iconKeyboard);
        // Typed replies are capped at 140 characters on a normal keyboard.
        keyboard.setRequestedInputMode(SrnRemoteInputAction.InputModeFactory.createKeyboardInputMode().setCharacterLimit(140).setKeyboardType(SrnRemoteInputAction.KeyboardInputMode.KeyboardType.NORMAL));
        Intent keyboardIntent = new Intent(context, GearService.class);
        keyboardIntent.setAction("GEAR_SEND");
        message.writeToIntentWithoutAction(keyboardIntent);
        keyboardIntent.setData(Uri.parse(message.notiCode + ""));
        keyboard.setCallbackIntent(SrnAction.CallbackIntent.getServiceCallback(keyboardIntent));

        actions.add(keyboard);

        // create open app action
        SrnHostAction openAppAction = new SrnHostAction("Open App");
        Bitmap iconBitmapOpenApp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_openapp);
        SrnImageAsset iconOpenApp = new SrnImageAsset(context, "web_icon", iconBitmapOpenApp);
        openAppAction.setIcon(iconOpenApp);
        Intent openAppIntent = new Intent(context, GearService.class);
        openAppIntent.setAction("GEAR_OPEN");
        // GEAR_OPEN reads msgerType, notiCode and action from these extras to open the app and
        // clear both notifications.
        message.writeToIntentWithoutAction(openAppIntent);
        openAppIntent.setData(Uri.parse(message.notiCode + ""));
        openAppAction.setCallbackIntent(SrnAction.CallbackIntent.getServiceCallback(openAppIntent));
        actions.add(openAppAction);
        return actions;
    }
}
