// Stand-in for the Samsung Rich Notification SDK (not available here): an image asset sent with
// a rich notification.
package com.c.b.a.a;

import android.content.Context;
import android.graphics.Bitmap;

public class e {
    public final String name;
    public final Bitmap bitmap;

    public e(Context context, String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }
}
