/*
 * Saves a captured picture to a new output file, writes an EXIF orientation taken from the sensor
 * listener's rotation, and asks the service to scan the file. Afterwards it sets state 2 and
 * either shows the result or restarts the camera, as the photo-result preference says. Write and
 * EXIF errors are only logged, so the scan and the state change still happen.
 */
package velrovia.pebble.pblcamera;

import android.hardware.Camera;
import android.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class PictureSaveCallback implements Camera.PictureCallback {

    final PblCameraService service;

    PictureSaveCallback(PblCameraService service) {
        this.service = service;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // save the picture file
        service.file = service.createOutputFile(1);
        try {
            // Opened in append mode, so bytes go after anything already at that path.
            FileOutputStream fos = new FileOutputStream(service.file, true);
            try {
                fos.write(bytes);
            } finally {
                // Closing in finally releases the stream even if the write throws.
                fos.close();
            }

            //Let the file save the correct rotation information
            ExifInterface exif = new ExifInterface(service.file.getCanonicalPath());
            // Maps rotation degrees to EXIF orientation codes: 0 to 1, 90 to 6, 180 to 3, 270 to 8.
            // Any other rotation leaves the tag unset.
            switch (service.sensorListener.rotation) {
                case 0:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    break;
                case 90:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                    break;
                case 180:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                    break;
                case 270:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                    break;
                default:
                    break;
            }
            // Runs after the stream is closed, so the tag is written into the complete file.
            exif.saveAttributes();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppLog.error("onPictureTaken.Exception", e);
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.error("onPictureTaken.Exception", e);
        }

        // Runs even after a logged error, using the same file path.
        service.scanMediaFile(service.file.getAbsolutePath());
        service.state = 2;
        if (PrefActivity.shouldShowPhotoResult(service)) {
            service.showPhotoResult();
        } else {
            service.restartCamera();
        }
    }

}
