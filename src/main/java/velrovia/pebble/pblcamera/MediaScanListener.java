/*
 * Receives media scan completion for the service but does nothing with the reported path or URI.
 */
package velrovia.pebble.pblcamera;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final PblCameraService service;

    MediaScanListener(PblCameraService service) {
        this.service = service;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

}
