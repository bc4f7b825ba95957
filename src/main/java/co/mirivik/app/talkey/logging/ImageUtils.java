/*
 * toAsset encodes a bitmap into PNG bytes held in memory. loadBitmap does the reverse through the
 * data layer, blocking on await, and returns null for a null asset or one the client cannot open.
 */
package co.mirivik.app.talkey.logging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Converts bitmaps to and from Wear data layer assets.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * The bitmap as a PNG asset.
     */
    public static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * Reads the asset through the connected client and decodes it. Returns null when it can't.
     */
    public static Bitmap loadBitmap(GoogleApiClient client, Asset asset) {
        if (asset == null) {
            return null;
        }
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(client, asset).await().getInputStream();
        if (assetInputStream == null) {
            Logger.warn(TAG, "Requested an unknown Asset.");
            return null;
        }
        // decodeStream returns null when the bytes are not an image.
        return BitmapFactory.decodeStream(assetInputStream);
    }
}
