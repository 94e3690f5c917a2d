/*
 * Clicking the preference shows dialog 1 through the activity's managed-dialog call and reports
 * the click as handled.
 */
package velrovia.pebble.pblcamera;

import android.preference.Preference;

/**
 * Shows the read-me dialog, id 1 of onCreateDialog.
 */
class ReadMeClickListener implements Preference.OnPreferenceClickListener {

    final PrefActivity activity;

    ReadMeClickListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(1);
        return true;
    }
}
