package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import android.content.Context;

import java.util.UUID;

/**
 * Stops the service each time this callback fires, after the base handling.
 */
class DisconnectReceiver extends PebbleKit.PebbleDataLogReceiver {
    final CameraServiceBase service;

    DisconnectReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void onFinishSession(Context context, UUID uuid, Long first, Long second) {
        super.onFinishSession(context, uuid, first, second);
        service.stopSelf();
    }
}
