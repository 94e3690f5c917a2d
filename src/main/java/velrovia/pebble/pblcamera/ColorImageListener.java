/*
 * Receives an encoded colour frame, the frame's undithered pixels and its rectangle.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Rect;

public interface ColorImageListener {
    public void onImageReady(byte[] colorImage, int[] lastPixels, Rect outputRect);
}
