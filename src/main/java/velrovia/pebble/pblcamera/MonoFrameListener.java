package velrovia.pebble.pblcamera;

import android.graphics.Rect;

/**
 * Same handoff for monochrome results; a later result overwrites a queued one before it is sent.
 */
class MonoFrameListener implements MonoImageListener {
    final CameraServiceBase service;

    MonoFrameListener(CameraServiceBase service) {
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
