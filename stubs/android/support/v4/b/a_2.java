package android.support.v4.b;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/**
 * Short name of the served ActivityCompat (support 28.0.0).
 */
public class a_2 extends ActivityCompat {

    protected a_2() {
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
