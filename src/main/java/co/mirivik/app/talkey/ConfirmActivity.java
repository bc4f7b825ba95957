/*
 * Shows a brief "sent" screen in the theme chosen by the "color" extra, then closes itself after
 * one second. Index 2 gives a blue background, and 0 gives a white background with a blue icon and
 * text. Index 1, the default, keeps the layout's own look.
 */
package co.mirivik.app.talkey;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfirmActivity extends WearableActivity {

	public ImageView statusIcon;
	public TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);

		int color = getIntent().getIntExtra("color", 1);
		messageText = (TextView) findViewById(R.id.text);
		statusIcon = (ImageView) findViewById(R.id.imageView);

		if (color == 2) {
			findViewById(R.id.confirm_background).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.new_blue));
		} else if (color == 0) {
			findViewById(R.id.confirm_background).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

			statusIcon.setImageResource(R.drawable.ic_sent_blue);
			messageText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.new_blue));
		}

		// The Handler binds to the main looper because onCreate runs on that thread. The activity
		// finishes 1000 ms later without any user input.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

}
