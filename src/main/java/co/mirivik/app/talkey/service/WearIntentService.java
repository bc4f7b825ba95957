/*
 * Handles the watch notification's open-on-phone action on the IntentService worker thread. For an
 * intent with the OPEN_APP action it does three things. It shows the system open-on-phone
 * animation. It forwards the notification code, action index and messenger type to RemoteService
 * under the same action. A second later, it cancels the local notification with that code. Intents
 * with any other action are ignored.
 */
package co.mirivik.app.talkey.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.activity.ConfirmationActivity;

import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;

public class WearIntentService extends IntentService {


	public WearIntentService() {
		super("WearIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction().equals("co.mirivik.app.talkey.message.OPEN_APP")) {
			Intent openAppIntent = new Intent(this, ConfirmationActivity.class);
			openAppIntent.putExtra(
					ConfirmationActivity.EXTRA_ANIMATION_TYPE,
					ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
			// A Service has no task of its own, so starting an activity from it needs NEW_TASK.
			openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openAppIntent);

			// Each missing extra defaults to 0 and is passed on as is.
			int code = intent.getIntExtra("co.mirivik.app.talkey.message.CODE", 0);
			int idx = intent.getIntExtra("co.mirivik.app.talkey.message.ACTION", 0);
			int msgType = intent.getIntExtra("co.mirivik.app.talkey.message.MSG_TYPE", 0);
			Context appContext = getApplicationContext();
			Intent i = new Intent(this, RemoteService.class);
			i.setAction("co.mirivik.app.talkey.message.OPEN_APP");
			i.putExtra("co.mirivik.app.talkey.message.CODE", code);
			i.putExtra("co.mirivik.app.talkey.message.ACTION", idx);
			i.putExtra("co.mirivik.app.talkey.message.MSG_TYPE", msgType);
			startService(i);

			// Posted to the main looper, so the delayed cancel does not depend on the worker
			// thread, which stops once onHandleIntent returns.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationManagerCompat.from(appContext).cancel(code);
					ReplyAction.log("temp", "dismiss noti on watch");
				}
			},1000);
		}
	}
}
