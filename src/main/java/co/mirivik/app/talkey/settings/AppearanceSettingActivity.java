/*
 * Lets the user choose a background color, a display mode, a text size and a transparency, and
 * writes each choice to AppSettings as soon as it changes. onCreate loads the fonts before
 * inflating the layout, because the overridden setContentView applies them to the section titles.
 * It then reads the stored values to mark the current color tile and radio button and to position
 * both seek bars. onClick handles the back key, the color tiles and the radio buttons, and the
 * three sized display choices also start TalkeyService. onStart and onStop open and close an
 * analytics session on the tracker created in onCreate.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.service.TalkeyService;
import co.mirivik.app.talkey.views.DiscreteSeekBar;

public class AppearanceSettingActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView blackColorView, whiteColorView, navyColorView;
    RadioButton noneRadio, smallRadio, mediumRadio, largeRadio;
    Context baseContext;
    private final String tag = AppearanceSettingActivity.class.getSimpleName();
    private AppSettings settings;
    private AnalyticsTracker tracker;

    /**
     * Both fonts start null and are filled by loadFonts; setContentView applies mediumTypeface to
     * the section titles.
     */
    private Typeface mediumTypeface, regularTypeface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the override sets mediumTypeface on labels and
        // would otherwise pass a null typeface.
        loadFonts();

        setContentView(R.layout.appearance_setting);

        settings = new AppSettings(this);
        this.blackColorView = (ImageView) findViewById(R.id.color_set_black);
        this.whiteColorView = (ImageView) findViewById(R.id.color_set_white);
        this.navyColorView  = (ImageView) findViewById(R.id.color_set_navy) ;

        findViewById(R.id.back_key).setOnClickListener(this);
        this.blackColorView.setOnClickListener(this);
        this.whiteColorView.setOnClickListener(this);
        this.navyColorView.setOnClickListener(this);

        // Used below to load the check and plain tile images and to build the service intent.
        this.baseContext = getBaseContext();

        Logger.log(tag, "present color: " + settings.getColor());
        noneRadio  = (RadioButton) findViewById(R.id.radio_none);
        noneRadio.setOnClickListener(this);
        smallRadio = (RadioButton) findViewById(R.id.radio_small);
        smallRadio.setOnClickListener(this);
        mediumRadio = (RadioButton) findViewById(R.id.radio_medium);
        mediumRadio.setOnClickListener(this);
        largeRadio = (RadioButton) findViewById(R.id.radio_large);
        largeRadio.setOnClickListener(this);

        // Color codes are 0 white, 1 black and 2 navy, the same as in onClick. Only the chosen
        // tile gets its check image here and the others keep the image from the layout; any other
        // value marks no tile.
        switch (settings.getColor()) {
            case 0: this.whiteColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_white)); break;
            case 1: this.blackColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_black)); break;
            case 2: this.navyColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_navy)); break;
        }

        // Display codes run in reverse size order: -1 none, 0 large, 1 medium, 2 small. Any other
        // value leaves every radio unchecked.
        switch (settings.getDisplay()) {
            case -1: this.noneRadio.setChecked(true); break;
            case 0: this.largeRadio.setChecked(true); break;
            case 1: this.mediumRadio.setChecked(true); break;
            case 2: this.smallRadio.setChecked(true); break;
        }

        tracker = new AnalyticsTracker(getApplication());
        // The same screen label is used for the back key event in onClick.
        tracker.trackScreen("WatchAppearanceActivity");

        // text size bar

        DiscreteSeekBar textSizeBar = (DiscreteSeekBar) findViewById(R.id.text_size_bar);
        textSizeBar.setProgress(settings.getSize());
        // The transformer doubles as a change hook: each value the bar passes in is saved with
        // setSize and returned unchanged, so the number shown equals the progress, e.g. 12 is
        // stored and shown as 12.
        textSizeBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int i) {
                Logger.log(tag, "Text Size: " + i);
                settings.setSize(i);
                return i;
            }
        });

        DiscreteSeekBar transparencyBar = (DiscreteSeekBar) findViewById(R.id.transparency_bar);
        transparencyBar.setProgress(settings.getTransparency());
        // Same pattern as the text size bar: each value passed in is stored with setTransparency
        // and returned unchanged.
        transparencyBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int i) {
                Logger.log(tag, "Transparency: " + i);
                settings.setTransparency(i);
                return i;
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // tracker is created in onCreate, which runs before onStart, so it is set by the time this
        // runs.
        tracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.stopSession(this);
    }

    /**
     * The null checks keep a second call from loading the asset fonts again.
     */
    private void loadFonts() {
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        }
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        }
    }

    @Override
    public void setContentView(int resId) {
        // Inflates without a parent, then styles four titles; each of these ids must exist in the
        // layout passed in, or findViewById returns null and the setTypeface call throws.
        super.setContentView(LayoutInflater.from(this).inflate(resId, null));

        ((TextView)findViewById(R.id.text_size_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.background_color_TV)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.transparency_tv)).setTypeface(mediumTypeface);
        ((TextView)findViewById(R.id.tv_mid_setting)).setTypeface(mediumTypeface);


    }

    /**
     * Starts TalkeyService with a fixed action string; it is only called after a sized display
     * mode is picked, never for none.
     */
    private void requestHeadsUp() {
        Intent intent = new Intent(baseContext, TalkeyService.class);
        intent.setAction("https://api.replies.example/talkey/user/headsup");
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        Logger.log(tag, "clicked: " + view.getId());

        switch (view.getId()) {
            case  R.id.back_key:
                tracker.trackEvent("WatchAppearanceActivity", "Press Button", "back key Click");
                finish();
                break;
            case R.id.color_set_black:
                // Each color case sets all three tiles, with the check image on the chosen one and
                // plain images elsewhere, so exactly one tile shows a check, then stores that
                // tile's code.
                this.blackColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_black));
                this.whiteColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_white));
                this.navyColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_navy));
                settings.setColor(1);
                break;
            case R.id.color_set_white:
                this.blackColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_black));
                this.whiteColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_white));
                this.navyColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_navy));
                settings.setColor(0);
                break;
            case R.id.color_set_navy:
                this.blackColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_black));
                this.whiteColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_white));
                this.navyColorView.setImageDrawable(ContextCompat.getDrawable(baseContext, R.mipmap.rec_check_navy));
                settings.setColor(2);
                break;
            case R.id.radio_none:
                // All four radios are set by hand so that only the tapped one stays checked. None
                // is stored as -1 and sends no service request.
                this.noneRadio.setChecked(true);
                this.largeRadio.setChecked(false);
                this.mediumRadio.setChecked(false);
                this.smallRadio.setChecked(false);
                settings.setDisplay(-1);
                break;
            case R.id.radio_small:
                this.noneRadio.setChecked(false);
                this.largeRadio.setChecked(false);
                this.mediumRadio.setChecked(false);
                this.smallRadio.setChecked(true);
                // Small is stored as 2, matching the code read back in onCreate.
                settings.setDisplay(2);
                requestHeadsUp();
                break;
            case R.id.radio_medium:
                this.noneRadio.setChecked(false);
                this.largeRadio.setChecked(false);
                this.mediumRadio.setChecked(true);
                this.smallRadio.setChecked(false);
                settings.setDisplay(1);
                requestHeadsUp();
                break;
            case R.id.radio_large:
                this.noneRadio.setChecked(false);
                this.largeRadio.setChecked(true);
                this.mediumRadio.setChecked(false);
                this.smallRadio.setChecked(false);
                settings.setDisplay(0);
                requestHeadsUp();
                break;
        }
    }
}
