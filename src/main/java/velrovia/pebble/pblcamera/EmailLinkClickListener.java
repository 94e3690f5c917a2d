package velrovia.pebble.pblcamera;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens a mailto view to the app's address, the one CrashReporter writes to.
 */
class EmailLinkClickListener implements Preference.OnPreferenceClickListener {

    final PrefActivity activity;

    EmailLinkClickListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:crash-reports@example.com")));
        return true;
    }
}
