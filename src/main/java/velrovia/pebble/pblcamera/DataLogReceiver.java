package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import android.content.Context;

import java.util.UUID;

/**
 * Stops the service each time a data log session finishes, after the base handling.
 */
class DataLogReceiver extends PebbleKit.PebbleDataLogReceiver {
    final CameraServiceBase service;

    DataLogReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void onFinishSession(Context context, UUID uuid, Long first, Long second) {
        super.onFinishSession(context, uuid, first, second);
        service.stopSelf();
    }
}
