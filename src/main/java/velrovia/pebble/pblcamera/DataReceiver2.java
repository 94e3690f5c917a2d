package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import android.content.Context;

import java.util.UUID;

/**
 * Resends chunk i (offset i*136) while a frame is in flight.
 */
class DataReceiver2 extends PebbleKit.PebbleNackReceiver {
    final CameraServiceBase service;

    DataReceiver2(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void receiveNack(Context context, int i) {
        // More than 30 calls without an ack in between stop the service.
        service.timeoutCounter++;
        if (service.timeoutCounter > 30) {
            service.stopSelf();
        } else if (i <= 210 && service.isActive()) {
            service.sendChunk(context, i * 136);
        }
    }
}
