package velrovia.pebble.pblcamera;

import android.content.DialogInterface;
import android.preference.Preference;

/**
 * Any dialog button runs installBundledApp; which button was pressed is ignored. The "installapp"
 * preference runs it on demand.
 */
class InstallAppClickListener implements DialogInterface.OnClickListener, Preference.OnPreferenceClickListener
{
    final PrefActivity activity;

    InstallAppClickListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefActivity.installBundledApp(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PrefActivity.installBundledApp(activity);
        return true;
    }
}
