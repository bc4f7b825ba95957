/*
 * Runs as a queued background service that answers app and notification intents by their action
 * string: re-showing or dismissing a message popup, opening the messenger, sending the "lucky"
 * reply, showing a welcome popup, fetching reply suggestions, and signing users in. For a reply,
 * onHandleIntent builds a TalkeyMessage, handleReply may translate it, sendReplyRequest encrypts
 * the raw text and posts JSON through Volley, and ReplyResponseListener merges the server replies
 * with the stored defaults, may translate them back on a TranslateThread, and then delivers them
 * to the caller's PendingIntent, the watch service and the popup. prefs, requestQueue and
 * gearInstalled are set in onCreate and shared by every handler. Failures reach the caller through
 * sendErrorResult as a result code plus an "error" extra.
 */
package co.mirivik.app.talkey.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.Toast;

import co.mirivik.app.talkey.ApplicationManager;
import co.mirivik.app.talkey.ConversationActivity;
import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.gear.GearService;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.notipopup.NotiPopup;
import co.mirivik.app.talkey.notipopup.NotificationPopupManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkeyService extends IntentService{

	/**
	 * Used both as the name of the service's worker thread (passed to super) and as the log tag.
	 */
	private static final String logTag = TalkeyService.class.getSimpleName();
	/**
	 * Computed once in onCreate; every sendToGear call is gated on it, so installing the plugin
	 * later takes effect only when the service is created again.
	 */
	private boolean gearInstalled;
	private SMSReceiver smsReceiver;
	/**
	 * Normally the app-wide queue; enqueueRequest creates a private one if this is still null when
	 * the first request is sent.
	 */
	private RequestQueue requestQueue;
	private Context appContext;
	/**
	 * With zero retries each request is tried once and fails after 4000 ms, so the backoff
	 * multiplier never comes into play.
	 */
	private final int timeoutMs = 4000;
	private final RetryPolicy retryPolicy = new DefaultRetryPolicy
			(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	private AppSettings prefs;
	AnalyticsTracker eventTracker;

	public TalkeyService() {
		super(logTag);
	}

	@Override
	public void onCreate() {
		super.onCreate();  
		// May return null; enqueueRequest covers that case.
		requestQueue = ApplicationManager.getInstance().getClient();
		prefs = new AppSettings(this);

		// Registered for the service's lifetime and unregistered in onDestroy; because an
		// IntentService stops itself once its queue is empty, the receiver is live only while
		// intents are being handled.
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		smsReceiver = new SMSReceiver();
		registerReceiver(smsReceiver, intentFilter);
		Logger.debug(logTag, "TalkeyService created");
		this.appContext = getApplicationContext();

		eventTracker = new AnalyticsTracker(getApplication());

		// Translator credentials must be in place before handleReply can call Detect or Translate.
		if(prefs.isMultiLang())
			prefs.applyMsCredentials(prefs.getMsKeyType());
		Logger.debug(logTag, "trans type: "+prefs.getMsKeyType());

		// Checks whether the watch plugin package named in the literal is installed.
		gearInstalled = prefs.isPackageAvailable(appContext, "com.samsung.android.gearoplugin");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; removing it would leak the receiver when the
		// service stops.
		unregisterReceiver(smsReceiver);
	}

	@Override
	public void onHandleIntent(Intent intent) { 
		Logger.debug(logTag, "service got intent");

		if (intent != null) {
			final String action = intent.getAction();

			switch (action) {
				// Re-show: clears the stored text for this action and code, re-shows the popup
				// without building a system notification (autoCancel false), then cancels the
				// system notification with the same code.
				case "https://api.replies.example/talkey/user/noti":
					final TalkeyMessage message = intent.getParcelableExtra("MSG");
					final Parcelable[] deepLinks = intent.getParcelableArrayExtra("id_deep_link");

					Logger.debug(logTag, "show noti again, code: "+message.action+"text: "+message.text);
					Handler showNotiHandler = new Handler (getMainLooper());
					prefs.clearNotifText(message.action, message.notiCode);

					showNotiHandler.post(new Runnable () {

						@Override
						public void run() {
							// A Parcelable[] cannot be cast to NotificationData[], so the elements
							// are copied into a typed array; arraycopy throws ArrayStoreException
							// if any element is of another type.
							NotificationData [] links = null;
							if(deepLinks != null) {
								links = new NotificationData[deepLinks.length];
								System.arraycopy(deepLinks, 0, links, 0, deepLinks.length);
							}

							showNotification(message, links, false, false);
						}

					});

					NotificationManager notificationManager = (NotificationManager)  appContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// Runs right away on the worker thread, so it may run before the posted
					// runnable.
					notificationManager.cancel(message.notiCode);

					break;
				// Tap on the notification body: fires the stored PendingIntent for this message
				// type, code and action; any failure, including a null intent, is only logged, and
				// the stored text is cleared and GearService told to cancel either way.
				case "https://api.replies.example/talkey/user/link": //Cancle event
					int code = intent.getIntExtra("co.mirivik.app.talkey.message.CODE", 0);
					int actionId = intent.getIntExtra("co.mirivik.app.talkey.message.ACTION", 0);
					int type = intent.getIntExtra("co.mirivik.app.talkey.message.MSG_TYPE", 0);
					Logger.debug(logTag, "dismiss, action id "+actionId);
					try{
						prefs.getNotifPendingIntent(appContext, type, code, actionId).send();
					} catch (Exception e){
						e.printStackTrace();
						Logger.debug(logTag, "error: "+e);
					}
					prefs.clearNotifText(actionId, code);
					Intent gearIntent = new Intent();
					gearIntent.setClass(this, GearService.class);
					gearIntent.setAction("GEAR_CANCEL");
					gearIntent.putExtra("noti_code", code);
					startService(gearIntent);

					break;
				case "https://api.replies.example/talkey/user/feel_lucky":
					// Sends replies[0] as the reply, so the message must carry at least one reply;
					// the send runs on the main thread while the cleanup below runs here.
					final TalkeyMessage msg = intent.getParcelableExtra("MSG");

					Handler luckyHandler = new Handler(getMainLooper());

					luckyHandler.post(new Runnable(){
						@Override
						public void run() {
							new ReplySender(appContext).replyFromPendingIntent(new MessageRequest(msg.from, msg.replies[0], -1, msg.text, msg.notiCode),
									msg.msgerType, msg.action, -1, 0, msg.actionIntent, msg.remoteInput);
						}
					});

					// Clears every trace of the message: stored text, the system notification, the
					// phone-side list through RemoteService, and an analytics event.
					prefs.clearNotifText(msg.action, msg.notiCode);
					NotificationManager notif = (NotificationManager)  appContext.getSystemService(Context.NOTIFICATION_SERVICE);
					notif.cancel(msg.notiCode);
					Intent cancelIntent = new Intent(appContext, RemoteService.class);
					cancelIntent.setAction("co.mirivik.app.talkey.message.CLEAR_PHONE");
					cancelIntent.putExtra("code", msg.notiCode);
					appContext.startService(cancelIntent);

					eventTracker.trackEvent("Noti", "lucky strike", "lucky reply is selected");
					break;
				case "https://api.replies.example/talkey/user/headsup":
					// Welcome popup: muted, not auto-cancelled, with no deep links and no system
					// notification.
					Handler headsUpHandler = new Handler(getMainLooper());

					headsUpHandler.post(new Runnable () {

						@Override
						public void run() {
							// The sender name is a fixed literal; text and showText both hold the
							// title and the explanation joined by a newline.
							TalkeyMessage welcome = new TalkeyMessage();
							welcome.from = "Sam Rivera";
							welcome.text = getString(R.string.welcome_title)+"\n"+getString(R.string.welcome_explain);
							welcome.showText = (getString(R.string.welcome_title)+"\n"+getString(R.string.welcome_explain));
							showNotification(welcome, null, false, true);

						}

					});
					break;
				// Delete intent from the notification. code and action default to -1; a
				// non-negative action index has its listener slot replaced by a ReplyAction with a
				// null action, so later popups for that index cannot reply through the messenger.
				case "https://api.replies.example/talkey/clear_list":
					Intent phoneIntent = new Intent();
					phoneIntent.setClass(this, RemoteService.class);
					phoneIntent.setAction("co.mirivik.app.talkey.message.CLEAR_PHONE");
					int code2 = intent.getIntExtra("code", -1);
					int action2 = intent.getIntExtra("action", -1);
					phoneIntent.putExtra("code", code2);
					try {
						if(action2 >=0 )
							NotificationListener.actions.set(action2, new ReplyAction(code2, null));
					} catch (Exception e) {
						eventTracker.trackEvent("error", "talkeyservice", ""+e);
					}
					startService(phoneIntent);
					Intent gearIntent2 = new Intent();
					gearIntent2.setClass(this, GearService.class);
					gearIntent2.setAction("GEAR_CANCEL");
					gearIntent2.putExtra("noti_code", code2);
					startService(gearIntent2);
					break;
				case "https://api.replies.example/talkey/reply":	
					// email, token and the raw "p_data" text go to the server; the message itself
					// is rebuilt from the intent extras and then given the current display
					// settings.
					String senderEmail = intent.getStringExtra("email");
					final String userToken = intent.getStringExtra("token");
					String receivedText = intent.getStringExtra("p_data");
					final TalkeyMessage inMsg= new TalkeyMessage();
					inMsg.readFromIntent(intent);
					inMsg.color = prefs.getColor();
					inMsg.size = prefs.getSize();
					inMsg.privacy = prefs.isPrivacy();
					
					PendingIntent pendingIntent = intent.getParcelableExtra("callback");
					// The language suffix becomes part of the analytics action, so each language
					// is counted separately.
					String lang = prefs.getLanguageSuffix(inMsg.text);

					// Type codes 0 to 5 and 7 to 9 each log their own label; 6 and any other value
					// log nothing but still go on to handleReply.
					switch (inMsg.msgerType) {
						case 0:
							eventTracker.trackEvent("Message", "Message Received"+lang, "TEST: message arrived");
							break;
						case 1:
							eventTracker.trackEvent("Message", "Message Received"+lang, "CONVERSATION: message arrived");
							break;
						case 2:
							eventTracker.trackEvent("Message", "Message Received"+lang, "SMS: message arrived");
							break;
						case 3:
							eventTracker.trackEvent("Message", "Message Received"+lang, "Whatsapp: message arrived");
							break;
						case 4:
							eventTracker.trackEvent("Message", "Message Received"+lang, "FB: message arrived");
							break;
						case 5:
							eventTracker.trackEvent("Message", "Message Received"+lang, "KAKAO: message arrived");
							break;
						case 7:
							eventTracker.trackEvent("Message", "Message Received"+lang, "Hangouts: message arrived");
							break;
						case 8:
							eventTracker.trackEvent("Message", "Message Received"+lang, "telegram: message arrived");
							break;
						case 9:
							eventTracker.trackEvent("Message", "Message Received"+lang, "line: message arrived");
							break;
						default:
							break;
					}
					
					handleReply(action, senderEmail, userToken, receivedText, inMsg, pendingIntent);
					break;
				// Email login, sign-in and sign-up differ only in the endpoint
				// prefs.getApiUrl(action) returns for them.
				case "https://api.replies.example/talkey/user/login/email":
				case "https://api.replies.example/talkey/user/sign-in/email":
				case "https://api.replies.example/talkey/user/sign-up/email":
					String email = intent.getStringExtra("email");
					String pw = intent.getStringExtra("password");
					PendingIntent pending = intent.getParcelableExtra("callback");
					requestEmailLogin(action, email, pw, pending);
					break;
				// Social logins, delete and logout all send email plus token to the endpoint for
				// their action.
				case "https://api.replies.example/talkey/user/login/google":
				case "https://api.replies.example/talkey/user/login/facebook":
				case "https://api.replies.example/talkey/user/sign-up/google":
				case "https://api.replies.example/talkey/user/sign-up/facebook":
				case "https://api.replies.example/talkey/user/sign-in/google":
				case "https://api.replies.example/talkey/user/sign-in/facebook":
				case "https://api.replies.example/talkey/user/delete":
				case "https://api.replies.example/talkey/user/logout":
					String userEmail = intent.getStringExtra("email");
					Logger.debug(logTag, "email: "+userEmail);
					String socialToken = intent.getStringExtra("token");
					PendingIntent pending2 = intent.getParcelableExtra("callback");
					requestSocialLogin(action, userEmail, socialToken, pending2);
					break;
				default:
					// Unknown actions are only logged; the caller gets no result.
					Logger.error(logTag, "not api - "+action);
					break;
			}
		}
	}

	/**
	 * Picks the credentials, optionally translates the text to English, and sends exactly one
	 * reply request. Type 0 always uses the test id and token from resources.
	 */
	private void handleReply(String action, String email, String token, String receivedText, TalkeyMessage inMsg,  PendingIntent pendingIntent){
		String apiEmail = null, apiToken = null;
		if(inMsg.msgerType == 0 ) {
			apiEmail = getResources().getString(R.string.test_id);
			apiToken = getResources().getString(R.string.test_token);
		}
		else {
			apiEmail = email;
			apiToken = token;
		}
		
		// Stays true unless a translated request was sent; any exception before that point,
		// including one thrown from sendReplyRequest itself, falls through to the untranslated
		// request below.
		boolean notTranslated = true;
		try {
			if(prefs.isMultiLang()) {
				// matches() must cover the whole string, so the .* on both sides turn this into a
				// "contains any Hangul jamo or syllable" test; such text is never sent to Detect.
				boolean containsHangeul = inMsg.text.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
				if(!containsHangeul){
					Language inLang = Detect.execute(inMsg.text);
					Logger.debug(logTag, "trans lang: " +inLang);

					// Example: "Bonjour" detected as French is sent as its English translation,
					// and the listener keeps French so the replies can be translated back.
					if(inLang != Language.ENGLISH && inLang != Language.KOREAN) {
						String translate = Translate.execute(inMsg.text, inLang, Language.ENGLISH);

						Logger.debug(logTag, "lang: " +inLang+" , translated input: "+translate);
						// A failed translation comes back as text naming the exception rather than
						// being thrown, so it is turned into an exception here to reach the
						// fallback.
						if(translate.contains("TranslateApiException")) {
							throw new Exception("trans erro");
						}

						sendReplyRequest(action, apiEmail, apiToken, receivedText, translate, inMsg,
								pendingIntent, new ReplyResponseListener(inMsg, inLang, translate, pendingIntent));

						notTranslated = false;
					}
				}
			}
		}
		catch (Exception e){
			Logger.debug(logTag, "translate fail: "+ e.toString());
			// On any translation failure the credential type is flipped and applied, so the next
			// message tries the other key.
			prefs.toggleMsKeyType();
			prefs.applyMsCredentials(prefs.getMsKeyType());
			notTranslated = true;
		}

		if(notTranslated)
			sendReplyRequest(action, apiEmail, apiToken, receivedText, null, inMsg,
					pendingIntent, new ReplyResponseListener(inMsg, null, pendingIntent));
	}

	/**
	 * Builds and queues the reply POST. The body holds email, token, msg (the translation when
	 * given, otherwise the original text) and a "meta" object with consent, upgrade state, the
	 * encrypted raw text and the A/B flag.
	 */
	private void sendReplyRequest(String action, String apiEmail, String apiToken, String receivedText, String msg, TalkeyMessage inMsg,
								  PendingIntent pendingIntent, ReplyResponseListener listener){
		JSONObject apiRequestJSON = null;
		try {

			apiRequestJSON = new JSONObject();

			apiRequestJSON.put("email", apiEmail);
			apiRequestJSON.put("token", apiToken);
			if (msg != null)
				apiRequestJSON.put("msg", msg);
			else
				apiRequestJSON.put("msg", inMsg.text);

			JSONObject metas = new JSONObject();

			// Only a stored value of exactly 1 counts as consent; any other value sends 0.
			if(prefs.getLogAccepted() == 1){
				metas.put("is_p_agree", 1);
			} else {
				metas.put("is_p_agree", 0);
			}
			metas.put("smart_link", true);
			// Unlocked users always report as upgraded; otherwise the subscription state decides.
			if(prefs.isUnlock())
				metas.put("is_sr_upgraded", true);
			else
				metas.put("is_sr_upgraded", prefs.isUpSubs());

			//============= send polite mode to server  ========================//
			if(prefs.getPolite() == 2){
				Logger.debug("polite mode","polite mode");
				apiRequestJSON.put("test_mode", "polite");	
			}  else if(prefs.getPolite() == 1){
				Logger.debug("polite mode","casual mode");
				apiRequestJSON.put("test_mode", "casual");	
			}



			// The raw received text is encrypted with a key made from the UTF-8 bytes of the
			// literal, padded with PKCS#7 to a 16-byte block; a 20-byte text pads to 32 bytes, and
			// a 16-byte one gains a full extra block.
			app.crypto.wrapper.CipherWrapper cipher = new app.crypto.factory.CipherFactory.PaddedCipher();

			byte[] target = "REPLACE_WITH_24_BYTE_KEY".getBytes(Charset.forName("UTF-8"));
			Logger.debug(logTag, "string length: "+target.length);
			cipher.init(app.crypto.CipherEngine.Mode.ENCRYPT,
					"REPLACE_WITH_24_BYTE_KEY".getBytes(Charset.forName("UTF-8")));
			cipher.setPadding(new app.crypto.padding.Pkcs7Padding(16));
			byte[] encrypted = cipher.doFinal(receivedText
					.getBytes(Charset.forName("UTF-8")));


			Logger.debug(logTag, "string byte length: "+
					receivedText.getBytes(Charset.forName("UTF-8")).length + " ,encryted length: "+encrypted.length);

			// Flag 0 is Base64.DEFAULT, so the encoded string is wrapped with line breaks every 76
			// characters.
			String toServer = Base64.encodeToString(encrypted, 0);
			Logger.debug(logTag, "send byte: "+Arrays.toString(encrypted)+", Send String: "+toServer);

			Logger.debug(logTag, "Send String: "+toServer);

			metas.put("p_data", toServer);

			///////////////// This is for A/B test ////////////////////////////
			if(Math.random() < 0.2f){
				Logger.debug(logTag, "send to test server");
				metas.put("is_abtest", true);
				AppSettings.enabled = true;
			} else {
				metas.put("is_abtest", false);
				AppSettings.enabled = false;
			}

			apiRequestJSON.put("meta", metas);

			Logger.debug(logTag, "server sent message: "+inMsg.text);

			// The error listener gets the reply listener so it can reuse any deep links that
			// listener has already parsed.
			JsonObjectRequest request = new JsonObjectRequest (Request.Method.POST,
					prefs.getApiUrl(action), apiRequestJSON, listener,
					new ReplyErrorListener(inMsg, pendingIntent, listener));

			enqueueRequest(request);
			Logger.debug(logTag, "request on server");
		} catch (JSONException e) {
			sendErrorResult(pendingIntent, 9002, "reply request error");
			Logger.error(logTag, "reply request error");
			e.printStackTrace();
		}
	}

	/**
	 * Hands the message to GearService as a GEAR_RECV intent with its fields written as extras.
	 */
	private void sendToGear(TalkeyMessage msg) {
		Intent intent = new Intent();
		intent.setClass(this, GearService.class);
		intent.setAction("GEAR_RECV");
		msg.writeToIntent(intent);
		startService(intent);
	}

	/**
	 * Fallback when the server fails: replaces the message's replies with the stored defaults and
	 * delivers them the same way a successful response is delivered.
	 */
	private void sendDefaultReplies(PendingIntent pendingIntent, TalkeyMessage message, NotificationData[] notiList){
		Intent sendIntent = new Intent();	
		String [] defaultReplies = loadReplyList();

		message.replies = new String[defaultReplies.length];

		for(int i =0; i < message.replies.length; i++){
			message.replies[i] = defaultReplies[i];
		}

		message.writeToIntent(sendIntent);

		// The watch setting drives both the caller's PendingIntent and the watch plugin; the phone
		// popup is controlled on its own by isMobileNoti.
		if(prefs.isWatchNoti()){
			sendPendingIntent(pendingIntent, sendIntent);
			if(gearInstalled)
				sendToGear(message);
		}
		if(prefs.isMobileNoti()){
			showNotification(message, notiList, true, false);
		}

		Logger.debug(logTag, "Send default messeage");
	}

	/** load reply list from pref **/
	private String[] loadReplyList(){
		Set<String> replyList;
		Iterator<String> iter;
		try{
			replyList = prefs.getDefaultList();
			iter = replyList.iterator();
		} catch (Exception e){
			prefs.resetMessageInit();
			prefs.initMessageList(false);
			replyList = prefs.getDefaultList();
			iter = replyList.iterator();
		}

		String [] replies = new String[replyList.size()];

		while (iter.hasNext()) {	
			StringTokenizer token = new StringTokenizer(iter.next(), "|");
			replies[Integer.parseInt(token.nextToken())] = token.nextToken();
		}

		return replies;
	}

	/**
	 * Only under a Korean default locale: returns the preset answer for the first test question
	 * found inside the text, or null.
	 */
	private String findPresetAnswer(String text){
		String prepend = null;
		if(Locale.getDefault().getLanguage().equals("ko")){
			Logger.debug(logTag, "lang: "+ Locale.getDefault().getLanguage()+","+Locale.KOREAN);
			// copyOfRange end is exclusive, so elements 1 to 7 are used, and question i is paired
			// with preset answer i.
			String [] testQuestion = Arrays.copyOfRange(appContext.getResources().getStringArray(R.array.array_test_message), 1, 8);  
			String [] testAnswer = appContext.getResources().getStringArray(R.array.array_preset_answer);

			for(int i =0; i< testQuestion.length; i++){
				if(text.contains(testQuestion[i])){
					Logger.debug(logTag, "input: "+text+", "+testQuestion[i]);
					prepend = testAnswer[i];
					break;
				}
			}
		}
		return prepend;
	}

	/**
	 * The login listener stores the returned token; the error listener gets a null message, so a
	 * failure reports only an error code and shows no replies.
	 */
	private void requestEmailLogin(String action, String email, String pw, PendingIntent pendingIntent){
		JSONObject apiRequestJSON = null;
		try {
			apiRequestJSON = new JSONObject();
			apiRequestJSON.put("email", email);
			apiRequestJSON.put("password", pw);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, prefs.getApiUrl(action),
					apiRequestJSON, new UserLoginListener(email, pendingIntent),
					new ReplyErrorListener(null, pendingIntent, null));
			enqueueRequest(request);
		} catch (JSONException e) {
			sendErrorResult(pendingIntent, 9002, "Sign-up request error");
			Logger.error(logTag, "api error - " + e.toString());
		}
	}

	private void requestSocialLogin(String action, String userEmail, String socialToken, PendingIntent pending){
		JSONObject apiRequestJSON = null;
		try {
			apiRequestJSON = new JSONObject();
			apiRequestJSON.put("email", userEmail);
			Logger.debug(logTag, "email: "+userEmail);
			apiRequestJSON.put("token", socialToken);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, prefs.getApiUrl(action),
					apiRequestJSON, new UserLoginListener(userEmail, pending),
					new ReplyErrorListener(null, pending, null));

			enqueueRequest(request);
		} catch (JSONException e) {
			sendErrorResult(pending, 9002, "loginGoogle request error");
			Logger.error(logTag, "loginGoogle request error");
		}
	}

	/**
	 * Every request shares the single-attempt 4-second policy.
	 */
	private void enqueueRequest(Request<JSONObject> request) {
		request.setRetryPolicy(retryPolicy);
		if( requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		requestQueue.add(request);
	}

	private void sendPendingIntent(PendingIntent pendingIntent, Intent intent) {
		try {
			// 1000 is the result code for a successful reply or login delivery.
			pendingIntent.send(this, 1000, intent);
		} catch (PendingIntent.CanceledException e1) {
			Logger.error(logTag, "canceled pending intent");
			e1.printStackTrace();
		}
	}

	private void sendEmptyPendingIntent(PendingIntent pendingIntent) {
		sendPendingIntent(pendingIntent, new Intent());
	}

	/**
	 * Error results use their own codes: 9001 for a network failure, 9002 for a request that could
	 * not be built, and the server's code, 1001 by default, for an API error.
	 */
	private void sendPendingIntentWithCode(PendingIntent pendingIntent, int resultCode, Intent intent) {
		try {
			pendingIntent.send(this, resultCode, intent);
		} catch (PendingIntent.CanceledException e1) {
			Logger.error(logTag, "canceled pending intent");
			e1.printStackTrace();
		}
	}

	private void sendErrorResult(PendingIntent pendingIntent, int error, String errorMessage) {
		Intent intent = new Intent();
		intent.putExtra("error", errorMessage);
		sendPendingIntentWithCode(pendingIntent, error, intent);
	}

	/**
	 * Builds a popup that opens the message's stored PendingIntent on tap and queues it under the
	 * message's notiCode. Only auto-cancelled calls also attach a system notification builder and
	 * stamp the time.
	 */
	private void showNotification(TalkeyMessage inMsg, NotificationData[] notiList, boolean autoCancel, boolean mute){
		PendingIntent contentIntent = 
				prefs.getNotifPendingIntent(appContext, inMsg.msgerType, inMsg.notiCode, inMsg.action);

		NotificationPopupManager popupManager = NotificationPopupManager.getInstance(getApplication());
		NotiPopup.Builder popupBuilder = new NotiPopup.Builder(appContext)
		.setContentIntent(contentIntent);

		NotificationCompat.Builder noti = null;
		NotiPopup popup = popupBuilder.buildPopup();
		Logger.debug(logTag, "template: "+inMsg.from+inMsg.msgerType+", code: "+inMsg.notiCode);

		popup.setMessage(inMsg);
		popup.setApplication(getApplication());
		popup.setHideOnTap(autoCancel);
		popup.setMuted(mute);
		popup.setActions(notiList);

		Bitmap notiPhoto = null;
		if(inMsg.photoBytes != null)
			notiPhoto = BitmapFactory.decodeByteArray(inMsg.photoBytes, 
					0, inMsg.photoBytes.length);
		// Formats a 12-hour time: 0:05 becomes "12:05 AM", 12:30 becomes "12:30 PM", and 13:07
		// becomes "1:07 PM".
		if(autoCancel){
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			String min = Integer.toString(c.get(Calendar.MINUTE));
			if(c.get(Calendar.MINUTE) < 10)
				min = "0"+min;
			if(hour >= 12){
				if(hour > 12)
					hour = hour -12;
				inMsg.time = hour+":"+min+" PM";
			}  else{
				if(hour == 0)
					hour = 12;
				inMsg.time = hour+":"+min+" AM";
			}
			noti = buildNotification(inMsg, notiList, autoCancel, inMsg.notiCode, notiPhoto);
			popup.setBuilder(noti);
		}

		// messenger types above SMS reply through the listener's stored action
		if(inMsg.msgerType > 2) {
			// Looks up the listener's stored action by the message's action index; a missing
			// index, or a slot cleared on dismiss, throws, and the user gets a toast instead of an
			// in-popup reply.
			try {
				Logger.debug(logTag, "action idx: "+ inMsg.action+", length: "+NotificationListener.actions.size());
				popup.action = NotificationListener.actions.get(inMsg.action).getAction();
			} catch(Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Sorry, please reply directly from your messenger", Toast.LENGTH_SHORT).show();
			}
		}

		// The same notiCode is used for the system notification and for the cancel calls in
		// onHandleIntent.
		popupManager.enqueueWithCode(inMsg.notiCode,popup, autoCancel);
	}




	/****   lollipop Noifbuilder   ******/
	NotificationCompat.Builder buildNotification(TalkeyMessage inMsg, NotificationData[] notiList, 
						   Boolean autoCancel, int code, Bitmap notiPhoto){
		// All four PendingIntents use request code code+1 but differ in action, so they stay
		// distinct; FLAG_UPDATE_CURRENT makes a later message with the same code replace their
		// extras. Content tap opens the messenger, delete clears the lists, the first button
		// re-shows the popup, and the second sends replies[0].
		Logger.debug(logTag, "lollipop noti is set");

		Intent pingIntent = new Intent(appContext, TalkeyService.class);
		pingIntent.setAction("https://api.replies.example/talkey/user/noti");
		pingIntent.putExtra("MSG", inMsg);
		pingIntent.putExtra("id_deep_link", notiList);
		PendingIntent pingPendingIntent  = PendingIntent.getService(this, code+1, pingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent luckyIntent = new Intent(appContext, TalkeyService.class);
		luckyIntent.setAction("https://api.replies.example/talkey/user/feel_lucky");
		luckyIntent.putExtra("MSG", inMsg);
		PendingIntent luckyPendingIntent  = PendingIntent.getService(this, code+1, luckyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent dismiss = new Intent(appContext, TalkeyService.class);
		dismiss.setAction("https://api.replies.example/talkey/clear_list");
		dismiss.putExtra("code", code);
		dismiss.putExtra("action", inMsg.action);
		dismiss.putExtra("type", inMsg.msgerType);
		dismiss.putExtra("from", inMsg.from);
		PendingIntent dismissPendingIntent = PendingIntent.getService(appContext, code+1, dismiss, PendingIntent.FLAG_UPDATE_CURRENT);


		Intent linkIntoMsger = new Intent(appContext, TalkeyService.class);
		linkIntoMsger.setAction("https://api.replies.example/talkey/user/link");
		linkIntoMsger.putExtra("co.mirivik.app.talkey.message.CODE", inMsg.notiCode);
		linkIntoMsger.putExtra("co.mirivik.app.talkey.message.ACTION", inMsg.action);
		linkIntoMsger.putExtra("co.mirivik.app.talkey.message.MSG_TYPE", inMsg.msgerType);
		PendingIntent linkPendingIntent = PendingIntent.getService(this, code+1, linkIntoMsger, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconName;
		// Picks the black icon on Lollipop and later, and the white icon on earlier versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			iconName = R.mipmap.ic_lockscreen_black;
		else
			iconName = R.mipmap.ic_lockscreen_white;

		Logger.debug(logTag, "fulltext: "+inMsg.text);

		NotificationCompat.Builder notif = new NotificationCompat.Builder(this)
		.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		.setAutoCancel(true)
		.setContentIntent(linkPendingIntent)
		.setDeleteIntent(dismissPendingIntent)
		.addAction(iconName, getResources().getString(R.string.move_to_msger), pingPendingIntent)
		.addAction(iconName, getResources().getString(R.string.lucky_strike)+inMsg.replies[0], luckyPendingIntent)
		.setShowWhen(true);

		// In privacy mode the notification shows a generic line instead of the message text.
		if(prefs.isPrivacy())
			notif.setContentText(getString(R.string.new_messages));
		else
			notif.setContentText(inMsg.text);

		if(notiPhoto != null)
			notif.setLargeIcon(notiPhoto);
		else
			Logger.debug(logTag, "photo is null");

		// Vibrates only when both the setting and the message allow it: no delay, 100 ms on, 150
		// ms off, 100 ms on; the single 0 pattern does not vibrate.
		if(prefs.getInVibe() > 0 && inMsg.vibe){
			notif.setVibrate(new long[] {0, 100, 150, 100});
		} else{
			notif.setVibrate(new long[] {0});
		}

		// A sound plays only when both the income-sound setting and the message's sound flag allow
		// it.
		if(prefs.getIncomeSound() > 0 && inMsg.sound)	
			notif.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131230721"));
		// Types 0, 2 and any unknown type share the SMS icon and color.
		switch (inMsg.msgerType) {
			case 0:
			case 2:
				notif.setSmallIcon(R.mipmap.ic_sms);
				notif.setColor(ContextCompat.getColor(appContext, R.color.sms_color));
				break;
			case 3:
				notif.setSmallIcon(R.mipmap.ic_whatsapp); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.whatsapp_color));
				break;
			case 4:
				notif.setSmallIcon(R.mipmap.ic_fb); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.fb_color));
				break;
			case 5:
				notif.setSmallIcon(R.mipmap.ic_kakao); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.kakao_color));
				break;
			case 7:
				notif.setSmallIcon(R.mipmap.ic_hangout); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.hangout_color));
				break;
			case 8:
				notif.setSmallIcon(R.mipmap.ic_telegram); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.telegram_color));
				break;
			case 9:
				notif.setSmallIcon(R.mipmap.ic_line); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.line_color));
				break;
			default:
				notif.setSmallIcon(R.mipmap.ic_sms); 
				notif.setColor(ContextCompat.getColor(appContext, R.color.sms_color));
				break;
		}


		if( autoCancel)
			notif.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
		try {
			// Keeps the notification off bridged devices; a failure is only logged.
			notif.setLocalOnly(true);
		} catch (Exception e){
			Logger.debug(logTag, "cannot be local only version: "+Build.VERSION.SDK_INT);
		}
		// An empty or null contact name falls back to the raw sender.
		if (inMsg.name != null){
			if (inMsg.name.equals(""))
				notif.setContentTitle(inMsg.from);
			else
				notif.setContentTitle(inMsg.name);
		} else
			notif.setContentTitle(inMsg.from);

		return notif;
	}

	/**
	 * Removes emoji and then at most one trailing text emoticon. Each surrogate and other-symbol
	 * char is dropped, which removes every emoji outside the basic plane; the three patterns below
	 * each keep their last match, and a later pattern that matches overrides earlier ones.
	 */
	private String stripEmoticons(String input){
		//Emotion strip
		String result = input;
		//emoji remove
		result = result.replace("/[\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\u1f300-\u1f64F]|[\u1f680-\u1f6fF]|/g", "");
		Logger.debug(logTag, "before filtered: "+result);
		StringBuilder builder=new StringBuilder();
		for(int i=0; i<result.length(); i++){
			if(Character.getType(result.charAt(i)) != Character.SURROGATE &&
					Character.getType(result.charAt(i)) != Character.OTHER_SYMBOL ){
				builder.append(result.charAt(i));
			}
		}
		result  = builder.toString();
		Logger.error(logTag, "emoji filtered: "+result);

		int start = -1, end = -1 ;
		String found = "";

		// Three emoticon shapes in turn: an eye char with up to two more chars, a span between two
		// dashes or carets, and an eye with an optional nose followed by non-letters.
		Pattern p = Pattern.compile("[:;=][^a-zA-Z]?.");
		Matcher m = p.matcher(result);
		while(m.find()) {
			start = m.start();
			end = m.end();
			found = m.group();
		}

		Pattern p1 = Pattern.compile("[-^].*[-^]");
		Matcher m1 = p1.matcher(result);
		while(m1.find()) {
			start = m1.start();
			end = m1.end();
			found = m1.group();
		}

		Pattern p2 = Pattern.compile("[:;=]-?[^a-zA-Z]+");
		Matcher m2 = p2.matcher(result);
		while(m2.find()) {
			start = m2.start();
			end = m2.end();
			found = m2.group();
		}

		// The match is removed only if it reaches the end of the text or its last char is a space.
		// "see you :)" matches ":)" at 8 to 10, which is the end, giving "see you "; replace
		// removes every copy of the found text, not just this one.
		if(start >=0){
			Logger.debug(logTag, "sub: "+result.substring(end));
			if(end >= result.length()){
				Logger.debug(logTag, "origin: "+result);
				result = result.replace(found, "");
				Logger.debug(logTag, "type1 Found emoticon: "+found);
				Logger.error(logTag, "result: "+result);
			} else if(result.substring(end-1).startsWith(" ")){
				Logger.debug(logTag, "origin: "+result);
				result = result.replace(found, "");
				Logger.debug(logTag, "type 2 Found emoticon: "+found);
				Logger.error(logTag, "result: "+result);
			}
		}  


		return result;
	}



	/**
	 * Collects a successful reply response and delivers it. When a source language is set,
	 * handleResponse runs twice: the first pass starts a translation and returns, and the second
	 * runs on the main thread with the translated replies.
	 */
	private class ReplyResponseListener implements Response.Listener<JSONObject>{

		/**
		 * message is filled in place with replies; deepLinks is set by parseDeepLinks and also
		 * read by the error listener; translation is created once, and its presence marks the
		 * second pass.
		 */
		private TalkeyMessage message;
		private Language sourceLang;
		private PendingIntent pendingIntent;
		private JSONObject response;
		private NotificationData[] deepLinks;
		private TranslateThread translation;

		public ReplyResponseListener(TalkeyMessage inMsg, Language sourceLang, PendingIntent pending){
			this.message = inMsg;
			this.sourceLang = sourceLang;
			this.pendingIntent = pending;
			response = null;
			deepLinks = null;
		}

		public ReplyResponseListener(TalkeyMessage inMsg, Language sourceLang
				, String input, PendingIntent pending){
			this.message = inMsg;
			this.sourceLang = sourceLang;
			this.pendingIntent = pending;
			this.response = null;
			this.deepLinks = null;
		}

		private NotificationData[] getDeepLinks(){
			return deepLinks;
		}

		/**
		 * Each action_list entry's text is split on "," into fields, with brackets and quotes
		 * stripped, in the order title, text, action URI, package name and result key; "-" means
		 * absent. For ["Map","pkg","geo:0,0?q=<query>","-","-"] and keyword "cafe", the action key
		 * becomes "geo:0,0?q=cafe".
		 */
		private void parseDeepLinks(JSONArray actionList, String keyword){

			if(actionList != null){
				NotificationData [] links = new NotificationData[actionList.length()];

				Logger.debug(logTag, "number of deep linking app: "+actionList.length());

				for(int i =0; i< actionList.length(); i++) {
					//parse
					try {
						// Each link is created and given the keyword as sender before parsing, so
						// an entry that fails to read still leaves a link holding only the sender.
						links[i] = new NotificationData();
						links[i].setSender(keyword);
						String [] item = actionList.get(i).toString().split("\",\"");
						int itemIndex = 0;
						for(String each : item){
							each = each.replaceAll("\\[|\\]|\"", "");
							switch (itemIndex) {
								case 0:
									links[i].setTitle(each);
									Logger.debug(logTag, "deep app title: "+links[i].getTitle());
									break;
								case 1:
									links[i].setText(each);
									Logger.debug(logTag, "deep pkg name: "+links[i].getText());
									break;
								case 2:
									if(!each.equals("-")) {
										// Backslashes are removed before <query> is replaced with
										// the keyword.
										String protectedWord = each.replace("\\","");
										String fullAction = protectedWord.replace("<query>",keyword);
										links[i].setActionKey(fullAction);
										Logger.debug(logTag, "deep uri: "+links[i].getActionKey());
									}
									break;
								case 3:
									if(!each.equals("-")) {
										links[i].setPackageName(each);
										Logger.debug(logTag, "deep intent action: "+links[i].getPackageName());
									}
									break;
								case 4:
									if(!each.equals("-"))
										links[i].setResultKey(each.trim());
									if(each == null)
										Logger.debug(logTag, "icon is null");
									break;

							}
							itemIndex++;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// Replaces any earlier result, so the second pass reparses the same links.
				deepLinks = links;
			}
		}

		/**
		 * Fills message.replies from the first "replies" page: filtered server replies first, then
		 * stored defaults not already present, then an optional preset answer in front. Server
		 * ["Yes","No"] with defaults ["No","Later"] gives ["Yes","No","Later"]. If no such page
		 * exists, the replies from the intent are kept.
		 */
		private void handleResponse() {
			Logger.debug(logTag, "success on server");
			String[] badWords = null;
			if(prefs.isWordFilter())  //check bad word
				badWords = getResources().getStringArray(R.array.bad_word_list);

			// A non-empty "error" field sends the message down the default-reply path below.
			String errorMsg = response.optString("error", "");

			if (message == null) {
				Logger.error(logTag, "service error - message not exist");
			} else {
				Logger.debug(logTag, "template: "+message.from+message.msgerType+", code: "+message.notiCode);
				if (errorMsg.isEmpty()) { //Success
					JSONArray pages = response.optJSONArray("pages");
					if (pages != null) {
						String[] defaultReplies = loadReplyList();
						for (int i = 0; i< pages.length(); i++){
							JSONObject object = pages.optJSONObject(i);
							String type = object.optString("type", "");
							String keyword = "";

							if(type.equals("replies")){
								JSONObject links = object.optJSONObject("links");

								try {
									keyword =  links.getString("keyword");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Logger.error(logTag, "deep link keyword: "+keyword);

								//Parse deep link action
								JSONArray linkspages = links.optJSONArray("action_list");
								parseDeepLinks(linkspages, keyword);

								JSONArray repliesArray =  object.optJSONArray("value");
								if(repliesArray != null && repliesArray.length() > 0) {
									ArrayList<String> defaultToPut = new ArrayList<String>();
									ArrayList<String> serverToPut = new ArrayList<String>();
									for(int j = 0;  j < repliesArray.length(); j++) {
										boolean badWord = false;
										// A reply is dropped if its lowercase form contains any
										// listed word; with the emoticon filter on, kept replies
										// are stripped first.
										if(prefs.isWordFilter()){
											for(int k = 0; k < badWords.length; k++)
												if(repliesArray.optString(j, "").toLowerCase().contains(badWords[k])){
													badWord = true;
													break;
												}
										}

										if(!badWord) 
											if(prefs.isEmoFilter())
												serverToPut.add(stripEmoticons(repliesArray.optString(j, "")));
											else
												serverToPut.add(repliesArray.optString(j, ""));
									}
									// Records the number of server replies kept, before
									// translation and before the defaults are merged.
									message.length = serverToPut.size();

									String [] newReplies = serverToPut.toArray(new String[0]);
									String [] transReplies = newReplies;
									if(sourceLang != null) {
										// The first pass starts the thread and returns without
										// delivering; the thread's run posts handleResponse back
										// to the main thread, where translation is set and its
										// result is read.
										if(translation == null) {
											// Volley delivers this on the main thread, so the replies are translated
											// on their own thread, which then handles the response again.
											translation = new TranslateThread(newReplies, sourceLang) {
												@Override
												public void run() {
													super.run();
													new Handler(getMainLooper()).post(new Runnable() {
														@Override
														public void run() {
															handleResponse();
														}
													});
												}
											};
											Logger.debug(logTag, "translate start");
											translation.start();
											return;
										}
										// Translation is only read after run has finished, because
										// the callback is posted at the end of run.
										transReplies = translation.getResult();
									}

									for(int j = 0; j < defaultReplies.length; j++){
										boolean exist = false;
										if(transReplies != null)
											for(int k =0; k< transReplies.length; k++){
												if(transReplies[k].equals(defaultReplies[j]))
													exist = true;
											}
										if(!exist)
											defaultToPut.add(defaultReplies[j]);
									}

									if(transReplies == null)
										transReplies = new String[0];
									message.replies = new String[(transReplies.length+defaultToPut.size())];
									Logger.debug(logTag, "reply's length: "+ transReplies.length);
									for(int j =0; j< message.replies.length; j++){
										if(j < transReplies.length)
											message.replies[j] = transReplies[j];
										else
											message.replies[j] = defaultToPut.get(j - transReplies.length);
										Logger.debug(logTag, message.replies[j]);
									}
								}


							}
						}
					}

					//preset answer check
					String prepend = findPresetAnswer(message.text);
					// The preset answer takes slot 0 and shifts the other replies right by one.
					if(prepend != null){
						String [] preset = new String[message.replies.length+1];
						System.arraycopy(message.replies, 0, preset, 1, message.replies.length);
						preset[0] = prepend;
						message.replies = preset;
					}

					Intent sendIntent = new Intent();
					message.writeToIntent(sendIntent);
					// Type 1 is the in-app conversation; every other type goes to the watch, the
					// plugin and the popup according to the settings.
					if(message.msgerType != 1){
						if(prefs.isWatchNoti()){
							sendPendingIntent(pendingIntent, sendIntent);
							if(gearInstalled)
								sendToGear(message);
						}
						if(prefs.isMobileNoti()) {
							showNotification(message, deepLinks, true, false);
						}
					} else {
						// Picks one of the first five replies at random, so this path needs at
						// least five replies.
						int num = (int)(Math.random() * 5);
						String out = message.replies[num];

						Logger.debug(logTag, "number: "+num+"Conversation out: "+ out);  

						ConversationActivity activity = new ConversationActivity();
						Message outputMessage = activity.outputHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("output", out);
						outputMessage.setData(bundle);
						activity.outputHandler.sendMessage(outputMessage);
					}

					Logger.debug(logTag, "reply response ok");
				} else { //Error
					if(message!= null)
						sendDefaultReplies(pendingIntent, message, deepLinks);
					// The caller still receives the default replies before the error result, with
					// code 1001 unless the server sends one.
					int errorCode = response.optInt("code", 1001);
					sendErrorResult(pendingIntent, errorCode, errorMsg);
					Logger.error(logTag, "api error - " + errorMsg);
				}
			}
		}

		@Override
		public void onResponse(JSONObject response) {
			Logger.debug(logTag, "full json: "+response.toString());
			// Only responses that carry "error" or "pages" are kept; others are ignored, and the
			// caller gets no result.
			if( response.has("error") || response.has("pages") ){
				Logger.debug(logTag, "got reply json");
				this.response = response;
			}

			if( this.response != null && response != null )//error code, pages	
				handleResponse();
		}


	}

	/**
	 * Handles a login, sign-up or social response: on success it stores the email and token and
	 * fires an empty success intent, otherwise it forwards the server's error code and text.
	 */
	private class UserLoginListener implements Response.Listener<JSONObject> {
		private String userEmail;
		private PendingIntent pendingIntent;

		private UserLoginListener(String userEmail, PendingIntent pendingIntent) {
			super();
			this.userEmail = userEmail;
			this.pendingIntent = pendingIntent;
		}

		@Override
		public void onResponse(JSONObject response) {
			Logger.debug(logTag, "error on UserListener");
			String error = response.optString("error", "");
			Logger.debug(logTag, "error code: "+error);
			if (error.isEmpty()) {
				String token = response.optString("token", "");

				prefs.setEmail(userEmail);
				prefs.setToken(token);

				sendEmptyPendingIntent(pendingIntent);
			} else {
				int errorCode = response.optInt("code", 1001);
				sendErrorResult(pendingIntent, errorCode, error);
				Logger.error(logTag, "api error - " + error);
			}
		}
	}


	/**
	 * Handles network or HTTP failures for both reply and login requests. Only reply requests
	 * carry a message, and for them the default replies are shown with whatever deep links the
	 * reply listener already parsed, which is null if no response arrived.
	 */
	private class ReplyErrorListener implements Response.ErrorListener {

		private TalkeyMessage message;
		private PendingIntent pendingIntent;
		private AnalyticsTracker tracker;

		private ReplyResponseListener replyCallback;

		private ReplyErrorListener(TalkeyMessage message, PendingIntent pendingIntent, ReplyResponseListener replyCallback) {
			this.message = message;
			this.pendingIntent = pendingIntent;
			tracker = new AnalyticsTracker(getApplication());
			this.replyCallback = replyCallback;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(logTag, "epic fail on server");
			if(message!= null)
				sendDefaultReplies(pendingIntent, message, replyCallback.getDeepLinks());
			// Every failure reports 9001 to the caller, whether or not defaults were shown.
			sendErrorResult(pendingIntent, 9001, "Connect error");
			Logger.error(logTag, "api error - " + error.toString());
			tracker.trackEvent("Message", "SMS Received", "Got SMS but cannot get List on TALKEY");
		}
	}

	/**
	 * Translates all replies from English back to the sender's language in one batch call, off the
	 * main thread.
	 */
	private class TranslateThread extends Thread {

		private String [] sources;
		/**
		 * Read by handleResponse only after run finishes; on failure it falls back to the
		 * untranslated sources, so getResult never returns null once run has ended.
		 */
		private String [] results;
		private Language sourceLang;

		private TranslateThread(String [] inputs, Language lang){
			super();
			this.sources = inputs;
			this.sourceLang = lang;
		}

		private String [] getResult(){
			return results;
		}

		@Override
		public void run() {
			try {
				for(String each: sources){
					Logger.debug(logTag, "before trans: "+each);
				}
				results = Translate.execute(sources, Language.ENGLISH, sourceLang);

				for(String each: results){
					Logger.debug(logTag, "after trans: "+each);
				}
			}
			catch (Exception e) {
				results = sources;
				// Flips the credential type for later messages, but does not apply it here the way
				// handleReply does.
				prefs.toggleMsKeyType();
				e.printStackTrace();
			}
		}


	}
}
