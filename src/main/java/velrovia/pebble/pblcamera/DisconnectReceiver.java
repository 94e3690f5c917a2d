package velrovia.pebble.pblcamera;

import android.content.Context;

import java.util.UUID;

/**
 * Stops the service each time this callback fires, after the base handling.
 */
class DisconnectReceiver extends b.a.a.a.f {
    final CameraServiceBase service;

    DisconnectReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void a(Context context, UUID uuid, Long first, Long second) {
        super.a(context, uuid, first, second);
        service.stopSelf();
    }
}
