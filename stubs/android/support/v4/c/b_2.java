package android.support.v4.c;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Short name of the served ContextCompat (support 28.0.0).
 */
public class b_2 extends ContextCompat {

    protected b_2() {
    }

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** getColor */
    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
