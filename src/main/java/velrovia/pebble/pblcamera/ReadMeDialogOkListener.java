/*
 * Dismisses the dialog passed to onClick, whichever of its buttons was pressed.
 */
package velrovia.pebble.pblcamera;

import android.content.DialogInterface;

/**
 * The read-me dialog's OK button closes it.
 */
class ReadMeDialogOkListener implements DialogInterface.OnClickListener {

    final PrefActivity activity;

    ReadMeDialogOkListener(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
