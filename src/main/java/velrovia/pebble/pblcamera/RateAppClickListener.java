/*
 * Opens the market details page for this app's own package name when its preference is clicked,
 * and returns true to mark the click handled.
 */
package velrovia.pebble.pblcamera;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens the app's store page.
 */
class RateAppClickListener implements Preference.OnPreferenceClickListener {

    final PrefActivity activity;

    RateAppClickListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        return true;
    }
}
