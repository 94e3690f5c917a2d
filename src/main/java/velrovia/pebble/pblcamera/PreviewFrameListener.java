/*
 * Handles each preview frame from the camera: it records the event time and, outside states 1 and
 * 2, picks a scaled size and starts a YuvBitmapTask whose bitmap goes to PreviewBitmapListener. In
 * states 1 and 2, or when anything throws, the frame is dropped and requestPreviewFrame is called
 * instead.
 */
package velrovia.pebble.pblcamera;

import android.hardware.Camera;

class PreviewFrameListener implements Camera.PreviewCallback {
    final PblCameraService service;

    PreviewFrameListener(PblCameraService service) {
        this.service = service;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Updated before the state check, so skipped frames also count as activity.
            this.service.lastEventTime = System.currentTimeMillis();
            if(this.service.state != 1 && this.service.state != 2) {
                int width = camera.getParameters().getPreviewSize().width;
                int height = camera.getParameters().getPreviewSize().height;
                // The frame is scaled to scaledWidth x scaledHeight. A landscape
                // 640x480 frame gives 144x108, or 168x126 when held up in photo mode so it fits
                // after rotation. A portrait 480x640 frame gives 126x168.
                if(width > height) {
                    int orientation = this.service.sensorListener.orientation;
                    if(orientation == OrientationListener.ORIENTATION_UP && this.service.photoMode) {
                        this.service.scaledWidth = 168;
                        // Multiplying before dividing keeps integer precision: 480*168/640 = 126.
                        this.service.scaledHeight = height * 168 / width;
                    } else {
                        this.service.scaledWidth = 144;
                        this.service.scaledHeight = height * 144 / width;
                    }
                } else {
                    this.service.scaledWidth = width * 168 / height;
                    this.service.scaledHeight = 168;
                }

                // The scaled size is passed first and the camera size second, matching the task
                // constructor.
                YuvBitmapTask task = new YuvBitmapTask(data, this.service.scaledWidth, this.service.scaledHeight,
                        width, height);
                task.setCallback(new PreviewBitmapListener(this));
                task.execute();
            } else {
                this.service.requestPreviewFrame();
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
            this.service.requestPreviewFrame();
        }
    }
}
