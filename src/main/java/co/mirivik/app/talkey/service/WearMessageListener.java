/*
 * Turns messages arriving from the phone into watch notifications and clears them when the phone
 * asks. In handleReceivedMessage, a sender equal to CLEAR_PHONE is a request to cancel the
 * notification with that notiCode. Any other message is written into a ReplyActivity intent and
 * shown by showNotification. Each notification uses notiCode both as its id and as the request
 * code of its PendingIntents, so a new message with the same code replaces the earlier
 * notification. The notification carries a reply action, an open-on-phone action handled by
 * WearIntentService, and a delete intent that sends CLEAR_WATCH to RemoteService.
 */
package co.mirivik.app.talkey.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.ReplyActivity;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.MessageListenerService;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.message.MessageRequest;

public class WearMessageListener extends MessageListenerService {
	private static final String logTag = WearMessageListener.class.getSimpleName();

	private Context context;

	/**
	 * Messenger type codes matched against msgerType in showNotification. Types 0 and 2 share the
	 * SMS look, and types 8 and 9 are matched by their literal values.
	 */
	public final int typeSms = 0;
	public final int typeSmsAlt = 2;
	public final int typeWhatsapp = 3;
	public final int typeFacebook = 4;
	public final int typeKakao = 5;
	public final int typeOther = 6;
	public final int typeHangout = 7;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ReplyAction.log(logTag, "WearMessageListener created");
	}

	@Override
	public void handleReceivedMessage(TalkeyMessage message) {
		ReplyAction.log(logTag, "onRecvMessage");
		ReplyAction.log(logTag, "onRecvMessage: "
				+ message.getText());
		// The from field doubles as a control marker; such a message only cancels its notification
		// and posts nothing.
		if (message.from.equals("co.mirivik.app.talkey.message.CLEAR_PHONE")) {
			ReplyAction.log(logTag, "clear noti, code: " + message.notiCode);
			((NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(message.notiCode);
		} else {
			Intent i = new Intent(this, ReplyActivity.class);
			i.setAction("co.mirivik.app.talkey.message.TEXT");
			i.putExtra("co.mirivik.app.talkey.message.IDX", message.action);

			message.writeToIntent(i);

			// With notiCode as request code, FLAG_UPDATE_CURRENT refreshes the extras of an
			// existing PendingIntent for the same code instead of creating a second one.
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, message.notiCode, i, PendingIntent.FLAG_UPDATE_CURRENT);


			Intent intent = new Intent(this, RemoteService.class);
			intent.setAction("co.mirivik.app.talkey.message.CLEAR_WATCH");
			intent.putExtra("code", message.notiCode);
			// FLAG_CANCEL_CURRENT drops any earlier delete intent for this code. Swiping the
			// notification away then sends CLEAR_WATCH with the code to RemoteService.
			PendingIntent pendingDeleteIntent = PendingIntent.getService(this, message.notiCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			showNotification(message, pendingIntent, pendingDeleteIntent);
		}
	}

	private void showNotification(TalkeyMessage message,
	                              PendingIntent pendingIntent,
	                              PendingIntent pendingDeleteIntent) {
		ReplyAction.log(logTag, "notifyLocal");
		Bitmap bitmap;
		// From Lollipop on, the theme-aware getDrawable overload is used; older versions use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bitmap = drawableToBitmap(getResources().getDrawable(R.mipmap.watch_background_1, context.getTheme()));
		} else {
			bitmap = drawableToBitmap(getResources().getDrawable(R.mipmap.watch_background_1));
		}

		// A photo sent from the phone replaces the default background image.
		if (message.photoBytes != null) {
			bitmap = BitmapFactory.decodeByteArray(message.photoBytes, 0, message.photoBytes.length);
		}

		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
				.setBackground(bitmap)
				.setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_LARGE);
		// Notifications are grouped by messenger type; for example, every type-3 message lands in
		// group "group3".
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.extend(wearableExtender)
				.setContentTitle(message.name)
				.setDeleteIntent(pendingDeleteIntent)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
				.setGroup("group" + message.msgerType);

		ReplyAction.log(logTag, "is privacy mode: " + message.privacy);
		// In privacy mode the first card shows only the generic new-message text, and the full
		// showText moves to a second page the user must swipe to.
		if (message.privacy) {
			NotificationCompat.BigTextStyle style1 = new NotificationCompat.BigTextStyle();
			style1.setBigContentTitle(message.name)
					.bigText(message.showText);

			Notification notification = new NotificationCompat.Builder(this)
					.setStyle(style1)
					.build();


			// The page joins the extender above, so its background and size stay set.
			builder.extend(wearableExtender.addPage(notification));
			builder.setContentText(getString(R.string.new_message));
		} else {
			builder.setContentText(message.showText);
		}

		if (pendingIntent != null) {
			// An empty guide text falls back to the reply label, and that default is written back
			// into the message.
			if (message.guideText.equals("")) {
				message.guideText = getString(R.string.reply);
			}
			builder.addAction(R.drawable.ic_reply_watch, message.guideText, pendingIntent);
		}

		// KITKAT_WATCH is API 20, so the category is set only from Lollipop on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		}

		ReplyAction.log(logTag, "msg type: " + message.msgerType + " code: " + message.notiCode);

		// Open phone app
		Intent intent = new Intent(this, WearIntentService.class);
		intent.setAction("co.mirivik.app.talkey.message.OPEN_APP");
		intent.putExtra("co.mirivik.app.talkey.message.CODE", message.notiCode);
		intent.putExtra("co.mirivik.app.talkey.message.ACTION", message.action);
		intent.putExtra("co.mirivik.app.talkey.message.MSG_TYPE", message.msgerType);
		// This shares the notiCode request code with the delete intent but targets a different
		// service and action, so the two PendingIntents stay separate.
		PendingIntent pendingIntentOpenPhone =
				PendingIntent.getService(this, message.notiCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.addAction(R.drawable.ic_launch_white_48dp, getResources().getString(R.string.open_app), pendingIntentOpenPhone);

		// Types with no case, such as 1 and 6, use the launcher icon with the SMS color.
		switch (message.msgerType) {
			case typeSms:
			case typeSmsAlt:
				builder.setSmallIcon(R.mipmap.ic_sms_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.sms_color));
				break;
			case typeWhatsapp:
				builder.setSmallIcon(R.mipmap.ic_whatsapp_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.whatsapp_color));
				break;
			case 8:
				builder.setSmallIcon(R.mipmap.ic_telegram_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.telegram_color));
				break;
			case typeFacebook:
				builder.setSmallIcon(R.mipmap.ic_fb_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.fb_color));
				break;
			case typeKakao:
				builder.setSmallIcon(R.mipmap.ic_kakao_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.kakao_color));
				break;
			case 9:
				builder.setSmallIcon(R.mipmap.ic_line_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.line_color));
				break;
			case typeHangout:
				builder.setSmallIcon(R.mipmap.ic_hangout_noti);
				builder.setColor(ContextCompat.getColor(context, R.color.hangout_color));
				break;
			default:
				builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setColor(ContextCompat.getColor(context, R.color.sms_color));
				break;
		}

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		// Posting under notiCode replaces any notification already shown with that code.
		notificationManager.notify(message.notiCode, builder.build());
		ReplyAction.log(logTag, "notified");
	}

	/**
	 * Extract the Bitmap corresponding to the Drawable
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		ReplyAction.log(logTag, "drawableToBitmap");

		Bitmap bmp = null;
		// A BitmapDrawable's own bitmap is returned directly, without drawing.
		if (drawable instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable)drawable).getBitmap();
		} else {
			// Other drawables are rendered at full screen size. If allocation or drawing throws,
			// the stack trace is printed and the method returns null, or a bitmap that may be only
			// partly drawn.
			try{
				bmp = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels,
						getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return bmp;
	}

	/**
	 * Only logs the event.
	 */
	@Override
	public void handleSentMessage(MessageRequest message) {
		ReplyAction.log(logTag, "onSendMessage");
	}
}
