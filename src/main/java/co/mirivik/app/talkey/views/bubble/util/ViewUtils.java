/*
 * Static helper that reports whether a view is hardware accelerated by asking the view itself.
 */
package co.mirivik.app.talkey.views.bubble.util;

import android.view.View;

public class ViewUtils {

    /**
     * True when the view is drawn through a hardware layer or an accelerated canvas.
     */
    public static boolean isHardwareAccelerated(View view) {
        return view.isHardwareAccelerated();
    }
}
