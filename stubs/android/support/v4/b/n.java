package android.support.v4.b;

import android.support.v4.app.Fragment;

/**
 * Short name of the served Fragment (support 28.0.0).
 */
public class n extends Fragment {
}
