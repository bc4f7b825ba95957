/*
 * Lets the user answer a received message on the watch, either by picking a canned reply or by
 * dictating one. setupMessages rebuilds the TalkeyMessage from the launch intent. It copies the
 * message's sender, type, notification code, action and text into a MessageRequest, then lists the
 * canned replies followed by a speak-now entry. A canned pick goes straight to CheckActivity
 * (request 1000). The speak-now entry first obtains RECORD_AUDIO (request 3000), then runs speech
 * recognition (request 2000), and its first result goes to CheckActivity. Only RESULT_OK from
 * CheckActivity cancels the notification and starts RemoteService with the SEND action; a cancel
 * at either step finishes without sending.
 */
package co.mirivik.app.talkey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.support.wearable.view.WearableRecyclerView;
import android.widget.RelativeLayout;

import co.mirivik.app.talkey.logging.ReplyAction;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.message.MessageRequest;
import co.mirivik.app.talkey.views.MessageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReplyActivity extends WearableActivity {

	private static final String logTag = ReplyActivity.class.getSimpleName();
	private WearableRecyclerView recyclerView;
	private TalkeyMessage receivedMessage;
	Context context;
	/**
	 * The message's canned replies in their original order, with the speak-now label as the last
	 * entry.
	 */
	ArrayList<String> replies;
	private MessageRequest reply;
	/**
	 * Position of the picked reply within receivedMessage.replies, sent as reply.idx. It starts at
	 * 0, and dictated text does not change it.
	 */
	int selectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReplyAction.log(logTag, "onCreate");
		setContentView(R.layout.activity_reply);
		ReplyAction.log(logTag, "custom UI onCreate()");
		context = getApplicationContext();
		recyclerView = (WearableRecyclerView) findViewById(R.id.list_texts);

		recyclerView.setCenterEdgeItems(true);

		// Custom layout manager for recyclerView
		recyclerView.setLayoutManager(new CurvedChildLayoutManager(context));


		// Circular scrolling by dragging bezel
		recyclerView.setCircularScrollingGestureEnabled(true);
		// Half the screen radius, measured from the edge, acts as the bezel ring for circular
		// drags.
		recyclerView.setBezelWidth(0.5f);
		// A 90-degree drag around the bezel scrolls one full screen.
		recyclerView.setScrollDegreesPerScreen(90);

		setupMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ReplyAction.log(logTag, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		ReplyAction.log(logTag, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		ReplyAction.log(logTag, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReplyAction.log(logTag, "onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ReplyAction.log(logTag, "onNewIntent: "
				+ intent.getStringExtra("text"));
		// Only stores the new intent; the reply list was built in onCreate from the old one and is
		// not rebuilt here.
		setIntent(intent);
	}

	private void setupMessages() {
		receivedMessage = new TalkeyMessage();
		receivedMessage.readFromIntent(getIntent());

		reply = new MessageRequest();
		reply.to = receivedMessage.from;
		// The messenger type goes into the isTest field as it stands.
		reply.isTest = receivedMessage.msgerType;
		reply.notiCode = receivedMessage.notiCode;
		reply.action = receivedMessage.action;
		reply.recvMsg = receivedMessage.text;

		ReplyAction.log(logTag, "action idx: :"
				+ reply.action);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_content);
		// Colors other than 0, 1 and 2 leave the layout's own background.
		switch (receivedMessage.color) {
			case 0: // white
				layout.setBackground(ContextCompat.getDrawable(context, R.color.white));
				break;
			case 1: // black
				layout.setBackground(ContextCompat.getDrawable(context, R.color.background_black));
				break;
			case 2: // blue
				layout.setBackground(ContextCompat.getDrawable(context, R.color.new_blue));
				break;
		}

		replies = new ArrayList<>();

		// Speak-now is added first, then the replies are inserted at index 0 ahead of it. For
		// example, replies {"Yes","No"} give [Yes, No, speak-now].
		replies.add(getString(R.string.speak_now));
		replies.addAll(0, Arrays.asList(receivedMessage.replies));

		ReplyAction.log(logTag, "msg: " + receivedMessage.text);
		MessageAdapter bubbleAdapter = new MessageAdapter(context,
				replies,
				receivedMessage.color,
				receivedMessage.size,
				receivedMessage.length,
				new MessageAdapter.BubbleTextView() {
					@Override
					public void onTextSelected(String message) {
						reply.text = message;
						ReplyAction.log(logTag, "click message" + reply.text);
						// Picking an entry identical to the received text itself does nothing.
						if (!(receivedMessage.text).equals(reply.text)) {
							// A later match overwrites an earlier one, so duplicate replies
							// resolve to the last index. Speak-now and unmatched text keep the
							// previous selectedIndex.
							for (int i=0; i<receivedMessage.replies.length; i++) {
								if (reply.text.equals(receivedMessage.replies[i])) {
									selectedIndex = i;
									ReplyAction.log(logTag, "Selected item: " + selectedIndex);
								}
							}

							// The match is on label text, so a canned reply equal to the speak-now
							// string also starts speech input.
							if (getString(R.string.speak_now).equals(reply.text)) {
								startSpeechInput();
							} else {
								confirmAndReply();
							}
						}
					}
				});
		recyclerView.setAdapter(bubbleAdapter);
	}

	private void confirmAndReply() {
		ReplyAction.log(logTag, "confirmAndReply: " + reply.text);
		Intent i = new Intent(this, CheckActivity.class);
		i.putExtra("title", reply.text);
		i.putExtra("color", receivedMessage.color);
		startActivityForResult(i, 1000);
	}

	private void startSpeechInput() {
		try {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_DENIED) {
				// Request runtime permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 3000);
				// Recognition then starts from onRequestPermissionsResult once the user grants the
				// permission.
				return;
			}
		} catch (Exception e) {
			// Permission check failed; go on with speech input
		}

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
		// The recognizer answers in onActivityResult under request 2000.
		startActivityForResult(intent, 2000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 3000) {
			// Both requests with code 3000 ask only for RECORD_AUDIO, so a single entry is
			// expected here.
			for (int i = 0; i < permissions.length; i++) {
				// A denial asks again with the same code, unless the user chose not to be asked
				// again; a grant starts speech input directly.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								3000);
					}
				} else {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
					startActivityForResult(intent, 2000);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1000:
				if (resultCode == RESULT_OK) {
					ReplyAction.log(logTag, "req_confirm: " + reply.text);
					// The watch notification was posted with notiCode as its id, so confirming
					// removes it before the reply is sent.
					NotificationManagerCompat.from(this).cancel(receivedMessage.notiCode);
					sendMessage();
					// Finishes right after handing the reply to RemoteService; sending does not
					// wait for this activity.
					finishAfterSend();
				} else {
					finish();
				}
				break;
			case 2000:
				if (resultCode == RESULT_OK) {
					// Only the top recognition result is used. A missing or empty list leaves the
					// activity open on the reply list.
					List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (results != null && results.size() > 0) {
						reply.text = results.get(0);
						ReplyAction.log(logTag, "SR result: " + results.get(0));
						confirmAndReply();
					}
				} else {
					ReplyAction.log(logTag, "sr not ok");
					finish();
				}
				break;
			default:
				break;
		}
		// Called after the switch, so every request code also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendMessage() {
		ReplyAction.log(logTag, "send msg");
		Intent intent = new Intent(this, RemoteService.class);
		intent.setAction("co.mirivik.app.talkey.message.SEND");
		// Stamped just before serializing, so the most recent canned pick is what gets sent.
		reply.idx = selectedIndex;
		reply.writeToIntent(intent);
		startService(intent);
	}

	private void finishAfterSend() {
		ReplyAction.log(logTag, "finish after send msg");
		finish();
	}

}
