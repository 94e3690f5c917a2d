/*
 * Finishes each scaled preview bitmap for the watch: in photo mode it rotates the image to match
 * how the device is held, centres it within 144x168 on the service's screen canvas, and draws the
 * overlay for the current state. Unless a picture is being taken or saved (states 1 and 2), the
 * service's screenBitmap is then passed to processBitmap at offset 0,0 with the service's
 * displayMode.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

class PreviewBitmapListener implements BitmapCallback {

    final PreviewFrameListener frameCallback;

    PreviewBitmapListener(PreviewFrameListener frameListener) {
        frameCallback = frameListener;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        Matrix matrix;
        // An immutable copy is kept on the service and replaced by the rotated version when
        // needed.
        frameCallback.service.previewBitmap = bitmap.copy(bitmap.getConfig(), false);
        int orientation = frameCallback.service.sensorListener.orientation;

        // DOWN needs no rotation, and in video mode the preview is never rotated.
        if (orientation != OrientationListener.ORIENTATION_DOWN && frameCallback.service.photoMode) {
            matrix = new Matrix();
            if (orientation == OrientationListener.ORIENTATION_UP) {
                // UP turns by 90 degrees for the back camera and -90 for the front; LEFT uses the
                // opposite signs.
                matrix.postRotate(frameCallback.service.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK ? -90 : 90);
            } else if (orientation == OrientationListener.ORIENTATION_LEFT) {
                matrix.postRotate(frameCallback.service.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : -90);
            } else if (orientation == OrientationListener.ORIENTATION_RIGHT) {
                matrix.postRotate(180);
            }
            // The crop uses scaledWidth x scaledHeight, the full bitmap size, since the task
            // scaled to exactly those values.
            frameCallback.service.previewBitmap = Bitmap.createBitmap(frameCallback.service.previewBitmap, 0, 0,
                    frameCallback.service.scaledWidth, frameCallback.service.scaledHeight,
                    matrix, false);
        }
        // Example: an UP photo preview scaled to 168x126 becomes 126x168 after rotation, giving
        // previewX = (144-126)/2 = 9 and previewY = 0; an unrotated 144x108 gives 0 and 30.
        frameCallback.service.previewX = (144 - frameCallback.service.previewBitmap.getWidth()) / 2;
        frameCallback.service.previewY = (168 - frameCallback.service.previewBitmap.getHeight()) / 2;

        // Clear the background first
        frameCallback.service.screenCanvas.drawColor(Color.BLACK);
        frameCallback.service.screenCanvas.drawBitmap(frameCallback.service.previewBitmap,
                frameCallback.service.previewX, frameCallback.service.previewY, null);
        // State 4 takes priority over the mode: the countdown is drawn and the self-timer checked
        // on every frame.
        if (frameCallback.service.state == 4) {
            frameCallback.service.drawCountdown(frameCallback.service.screenCanvas);
            frameCallback.service.checkSelfTimer();
        } else if (frameCallback.service.photoMode) {
            frameCallback.service.drawPhotoIcon(frameCallback.service.screenCanvas);
            frameCallback.service.drawCameraIcon(frameCallback.service.screenCanvas);
            frameCallback.service.drawFlashIcon(frameCallback.service.screenCanvas);
        } else if (frameCallback.service.state == 3) {
            frameCallback.service.drawRecordingTime(frameCallback.service.screenCanvas);
        } else {
            frameCallback.service.drawVideoIcon(frameCallback.service.screenCanvas);
            frameCallback.service.drawCameraIcon(frameCallback.service.screenCanvas);
        }

        if (frameCallback.service.state != 1 && frameCallback.service.state != 2) {
            frameCallback.service.processBitmap(frameCallback.service.screenBitmap, (byte)0, (byte)0,
                    frameCallback.service.displayMode);
        }
    }
}
