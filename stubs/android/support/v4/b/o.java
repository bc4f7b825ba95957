package android.support.v4.b;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Short name of the served FragmentActivity (support 28.0.0).
 */
public class o extends FragmentActivity {

    /** getSupportFragmentManager */
    public FragmentManager e() {
        return getSupportFragmentManager();
    }
}
