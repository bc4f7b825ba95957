// Stand-in for the Samsung Rich Notification SDK (not available here): an image asset sent with
// a rich notification.
package com.samsung.android.sdk.richnotification;

import android.content.Context;
import android.graphics.Bitmap;

public class SrnImageAsset {
    public final String name;
    public final Bitmap bitmap;

    public SrnImageAsset(Context context, String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }
}
