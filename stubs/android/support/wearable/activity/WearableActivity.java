/*
 * Stand-in for the wearable support library's WearableActivity: the base activity of the watch
 * screens. The stand-in has no ambient mode, so it is a plain Activity.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
