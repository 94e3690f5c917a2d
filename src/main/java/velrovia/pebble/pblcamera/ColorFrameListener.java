package velrovia.pebble.pblcamera;

import android.graphics.Rect;

/**
 * Stores the colour result. It is sent at once when no frame is in flight, otherwise marked queued
 * for onFrameAcked.
 */
class ColorFrameListener implements ColorImageListener {
    final CameraServiceBase service;

    ColorFrameListener(CameraServiceBase service) {
        this.service = service;
    }

    @Override
    public void onImageReady(byte[] data, int[] pixels, Rect frameRect) {
        service.frameData = data.clone();
        service.pixels = pixels.clone();
        service.frameRect = new Rect(frameRect);
        if (!service.isActive()) {
            service.sendFrame();
        } else {
            service.frameQueued = true;
        }
    }
}
