/*
 * Shows a short countdown before a chosen reply is sent, themed by the color index it is given.
 * ReplyActivity starts it for a result with "title" and "color" extras. setupViews applies the
 * theme and starts a 2-second DelayedConfirmationView. If the countdown runs out, the activity
 * returns RESULT_OK and opens ConfirmActivity in the same color, unless the view was tapped first.
 * A tap returns RESULT_CANCELED. Either way it finishes, and the caller's onActivityResult decides
 * whether to send.
 */
package co.mirivik.app.talkey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mirivik.app.talkey.logging.ReplyAction;

public class CheckActivity extends WearableActivity
		implements DelayedConfirmationView.DelayedConfirmationListener {

	private DelayedConfirmationView confirmView;
	final String logTag = getClass().getSimpleName();
	/**
	 * Theme index from the "color" extra: 0 white, 1 black, 2 blue. It is forwarded unchanged to
	 * ConfirmActivity.
	 */
	int colorIndex;
	private Context appContext;
	/**
	 * Cached by loadFont, so the font asset is read at most once per activity instance.
	 */
	private Typeface typeface = null;
	/**
	 * Set by onTimerSelected, so a later onTimerFinished callback cannot open ConfirmActivity
	 * after the user cancelled.
	 */
	boolean timerSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);
		appContext = getApplicationContext();
		setupViews();
	}

	private void setupViews() {
		String text = getIntent().getStringExtra("title");
		// A missing extra gives 1, so the black theme is the fallback.
		colorIndex = getIntent().getIntExtra("color", 1);

		// Setup confirm timer
		confirmView = (DelayedConfirmationView) findViewById(R.id.delayed_confirm);
		confirmView.setListener(this);
		// The user has 2000 ms to tap the view and cancel before the reply counts as confirmed.
		confirmView.setTotalTimeMs(2000);

		// Get views
		RelativeLayout background = (RelativeLayout) findViewById(R.id.check_background);
		final TextView titleText = (TextView) findViewById(R.id.title);
		TextView check = (TextView) this.findViewById(R.id.checkTV);
		TextView sending = (TextView) this.findViewById(R.id.sending_TV);

		// Must run before the two setTypeface calls below, which read the cached typeface field.
		loadFont();

		check.setTypeface(typeface);
		sending.setTypeface(typeface);

		// Set text
		titleText.setText(text);

		// Set themed design
		switch (colorIndex) {
			// Any index other than 0, 1 or 2 matches no case, leaving the colors and image defined
			// by the layout.
			case 1: // Black
				background.setBackground(ContextCompat.getDrawable(this, R.color.background_black));
				check.setTextColor(ContextCompat.getColor(appContext, R.color.new_blue));
				titleText.setTextColor(ContextCompat.getColor(appContext, R.color.white));
				sending.setTextColor(ContextCompat.getColor(appContext, R.color.white));
				confirmView.setCircleColor(ContextCompat.getColor(appContext, R.color.new_blue));
				confirmView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.background_black));
				confirmView.setImageResource(R.drawable.ic_cancel_watch_black);
				break;
			// Blue and white set no circle color, so the circle keeps whatever the layout gives
			// it.
			case 2: // Blue
				background.setBackground(ContextCompat.getDrawable(this, R.color.new_blue));
				confirmView.setImageResource(R.drawable.ic_cancel_watch_white);
				check.setTextColor(ContextCompat.getColor(appContext, R.color.deep_blue));
				titleText.setTextColor(ContextCompat.getColor(appContext, R.color.white));
				sending.setTextColor(ContextCompat.getColor(appContext, R.color.white));
				confirmView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.new_blue));
				break;
			case 0: // White
				background.setBackground(ContextCompat.getDrawable(this, R.color.white));
				confirmView.setImageResource(R.drawable.ic_cancel_watch_blue);
				check.setTextColor(ContextCompat.getColor(appContext, R.color.new_blue));
				titleText.setTextColor(ContextCompat.getColor(appContext, R.color.background_black));
				sending.setTextColor(ContextCompat.getColor(appContext, R.color.gray_send));
				confirmView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.white));
				break;
		}
		// Start the confirmation timer
		confirmView.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onTimerFinished(View view) {
		ReplyAction.log(logTag, "timer finished");
		// RESULT_OK is what makes ReplyActivity cancel the notification and start sending.
		setResult(RESULT_OK);
		if (!timerSelected) {
			Intent intent = new Intent(this, ConfirmActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("color", colorIndex);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onTimerSelected(View view) {
		ReplyAction.log(logTag, "timer selected");
		// RESULT_CANCELED makes ReplyActivity finish without sending anything.
		setResult(RESULT_CANCELED);
		timerSelected = true;
		finish();
	}

	private void loadFont() {
		if (typeface == null) {
			// The path is relative to the app's assets folder; createFromAsset throws if the file
			// is absent.
			typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
		}
	}
}
