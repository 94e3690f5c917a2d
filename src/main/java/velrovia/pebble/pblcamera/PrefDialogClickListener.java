package velrovia.pebble.pblcamera;

import android.content.DialogInterface;

/**
 * Any dialog button runs installBundledApp; which button was pressed is ignored.
 */
class PrefDialogClickListener implements DialogInterface.OnClickListener
{
    final PrefActivity activity;

    PrefDialogClickListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefActivity.installBundledApp(activity);
    }
}
