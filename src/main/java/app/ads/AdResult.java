package app.ads;

import android.graphics.Bitmap;

/**
 * What AdLoader loaded: the image, and whether it is the full image (creative) rather than the icon.
 */
class AdResult {
	boolean useSecondary;
	Bitmap bitmap;
}
