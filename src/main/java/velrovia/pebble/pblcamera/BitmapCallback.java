/*
 * Receives a finished bitmap; YuvBitmapTask calls it once decoding completes.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
