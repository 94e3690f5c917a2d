package velrovia.pebble.pblcamera;

import android.graphics.Rect;

/**
 * Stores the colour or mono result. It is sent at once when no frame is in flight, otherwise marked
 * queued for onFrameAcked; a later result overwrites a queued one before it is sent.
 */
class FrameListener implements ColorImageListener, MonoImageListener {
    final CameraServiceBase service;

    FrameListener(CameraServiceBase service) {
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
