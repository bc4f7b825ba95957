/*
 * Runs a voice conversation screen: tapping the robot image starts an Android SpeechRecognizer
 * session, and the first recognized phrase is shown and passed to AppSettings.sendAutoReply with a
 * PendingIntent aimed at RemoteService. Reply text comes back through outputHandler and is shown
 * in the speech balloon by showMessage. The listening flag and the speechRecognizer field are
 * shared by the click handler, the recognition callbacks and onPause, and together they decide
 * whether a tap stops the current session or starts a new one. Tapping the balloon or the Teach
 * view opens a dialog whose suggested reply for the last phrase is reported as an analytics event.
 * The AnalyticsTracker is created in onCreate and is then used by onStart, onStop and the event
 * handlers.
 */
package co.mirivik.app.talkey;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.message.RemoteService;
import co.mirivik.app.talkey.message.TalkeyMessage;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

import java.util.ArrayList;

/**
 * Conversation of a function of this app
 * A voice input speech into the text by pushing a robot.
 * A new answer is teach you.
 * Supporting Analytics.
 */

public class ConversationActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    private TextView spokenResult;
    private static TextView balloonText;
    private Intent recognizeIntent;
    private Intent remoteIntent;
    private SpeechRecognizer speechRecognizer;
    private AppSettings settings;
    /**
     * Holds the text of the most recent recognition result, used in the Teach dialog hint and its
     * analytics event.
     */
    private String lastSpoken = "";
    private static TextView teachView;
    private InputMethodManager inputMethodManager;
    private static AnalyticsTracker analytics;
    private static ImageView robotImage;
    /**
     * The idle robot image loaded in onCreate, restored by showMessage after the active image was
     * shown for a session.
     */
    private static Drawable robotDrawable;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_conversation);

        balloonText = (TextView) findViewById(R.id.TalkBallon);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //Track activity analytics
        analytics = new AnalyticsTracker(getApplication());

        // The result of this request is not handled here; until the permission is granted,
        // recognition reports through onError.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
        }

        recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        // Recognition is fixed to US English no matter what the device locale is.
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        settings = new AppSettings(this);
        remoteIntent = new Intent(this, RemoteService.class);

        spokenResult = (TextView) findViewById(R.id.Spoken_result);

        analytics.trackScreen("ConversationActivity");

        robotImage = (ImageView) findViewById(R.id.robotIV);

        teachView = (TextView) findViewById(R.id.Teach);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            robotDrawable = getResources().getDrawable(R.mipmap.conversation_main, getTheme());
        } else {
            robotDrawable = getResources().getDrawable(R.mipmap.conversation_main);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.stopSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recognizer is destroyed and cleared so that the next robot tap creates a fresh one,
        // and listening is reset so that tap is not taken as a stop request.
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
            listening = false;
        }
    }

    /**
     * Whatever posts to this handler must put the reply text in the message data under the key
     * "output"; the text is then displayed through showMessage.
     */
    public Handler outputHandler = new Handler() {
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("output");
            Logger.log(TAG, "outMessage: " + text);
            showMessage(text);
        }
    };

    @Override
    public void onClick(View v) {

        Logger.log(TAG, "" + v.getId());
        switch (v.getId()) {
            case R.id.Demo_back_key:
                finish();
                break;

            case R.id.TalkBallon:
            case R.id.Teach:
                // The balloon and the Teach view share this dialog, which asks for a better reply
                // to lastSpoken.
                final EditText input = new EditText(this);
                input.setHint("What is a proper reply to " + lastSpoken + "?");
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this,
                                R.style.FluentytDialogStyle);
                builder.setTitle("Teach me for improvement");
                builder.setView(input);
                builder.setCancelable(true);
                builder.setPositiveButton("Teach", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed suggestion is only sent as an analytics event and logged here;
                        // it does not change any reply.
                        analytics.trackEvent("Teach", lastSpoken, input.getText().toString());
                        Logger.log(TAG, input.getText().toString());
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                break;

            case R.id.robotIV:
                spokenResult.setText("");
                teachView.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The image switches to the active drawable at once, before the code knows
                    // whether this tap stops or starts a session.
                    robotImage.setImageDrawable(getResources().getDrawable(R.mipmap.conversation_main_act, getTheme()));
                } else {
                    robotImage.setImageDrawable(getResources().getDrawable(R.mipmap.conversation_main_act));
                }
                Logger.log(TAG, "Robot button");

                // A tap during a session only stops listening; the recognizer then delivers
                // onResults or onError, which update the balloon.
                if (listening) {
                    speechRecognizer.stopListening();
                    listening = false;
                    break;
                }

                // A new recognizer is created for every session; the previous one, whose session
                // has ended, is destroyed rather than reused.
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(recognitionListener);
                speechRecognizer.startListening(recognizeIntent);
                // Set only after startListening, so onResults and onError see the session as
                // active.
                listening = true;
                break;

            default:
                Logger.log(TAG, "touch is wierld");
                break;
        }

    }


    private RecognitionListener recognitionListener = new RecognitionListener() {

        @Override
        public void onEvent(int arg0, Bundle arg1) {

        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            String[] matchStr = new String[matches.size()];
            matches.toArray(matchStr);

            // Only the first match in this chain is replaced. The longer masked form is tested
            // first because the shorter one is its prefix: testing the shorter form first would
            // leave two trailing asterisks after the replacement.
            if (matchStr[0].contains("f*****")) {
                matchStr[0] = matchStr[0].replace("f*****", "fucker");
            } else if (matchStr[0].contains("f***")) {
                matchStr[0] = matchStr[0].replace("f***", "fuck");
            } else if (matchStr[0].contains("b****")) {
                matchStr[0] = matchStr[0].replace("b****", "bitch");
            }

            spokenResult.setText(matchStr[0]);
            Logger.log(TAG, "SR result: " + matchStr[0]);

            lastSpoken = matchStr[0];

            analytics.trackEvent("Conversation", "SpeechInput", "");

            // The action lets RemoteService tell this request apart from other intents it
            // receives.
            remoteIntent.setAction("co.mirivik.app.talkey.message.RECV");
            final TalkeyMessage messageObj = new TalkeyMessage();
            messageObj.from = "Talkey";
            messageObj.text = matchStr[0];
            messageObj.msgerType = 1;

            // FLAG_UPDATE_CURRENT with request code 0 reuses any existing PendingIntent for this
            // intent and replaces its extras, so each result uses the latest one instead of
            // stacking new ones.
            final PendingIntent pIntent = PendingIntent.getService(ConversationActivity.this, 0, remoteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            settings.sendAutoReply(messageObj, pIntent);

            listening = false;

        }

        @Override
        public void onRmsChanged(float rmsVal) {
            // The level is truncated toward zero before the bands are chosen, so 3.7 becomes 3 and
            // shows three exclamation marks, and -0.5 becomes 0 and lands in the below 2 band;
            // only values of -1 or less reach the first branch.
            int rms = (int) rmsVal;
            if (rms < 0) {
                balloonText.setText("I'm listening");
            } else if (rms < 2) {
                balloonText.setText("I'm listening!");
            } else if (rms < 4) {
                balloonText.setText("I'm listening!!");
            } else if (rms < 6) {
                balloonText.setText("I'm listening!!!");
            } else {
                balloonText.setText("I'm listening!!!!");
            }
        }

        @Override
        public void onReadyForSpeech(Bundle arg0) {
            balloonText.setText("I'm listening");
            // Red marks an active session; showMessage sets the colour back to black.
            balloonText.setTextColor(getResources().getColor(R.color.red));
        }

        @Override
        public void onPartialResults(Bundle arg0) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {
            balloonText.setText("Say again");
            // When listening is already false, the session was stopped by a tap, so the idle
            // prompt is shown, and the Teach view, which showMessage has just made visible, is
            // hidden again.
            if (!listening) {
                showMessage("Tap me to talk");
                teachView.setVisibility(View.INVISIBLE);
            }
            listening = false;
        }

        @Override
        public void onBufferReceived(byte[] arg0) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }
    };
    /**
     * True from startListening until a result, an error, a stop tap or onPause clears it.
     */
    private boolean listening = false;


    /**
     * Used both for replies from outputHandler and for the idle prompt after an error, so every
     * call logs a TextInput analytics event, including the prompt.
     */
    private void showMessage(String text) {
        balloonText.setText(text);
        balloonText.setTextColor(Color.BLACK);
        robotImage.setImageDrawable(robotDrawable);
        teachView.setVisibility(View.VISIBLE);
        teachView.setClickable(true);
        analytics.trackEvent("Conversation", "TextInput", "");
    }
}
