package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import android.content.Context;

import java.util.UUID;

/**
 * Resends the chunk whose index is the transaction id (offset id*136) while a frame is in flight.
 */
class NackReceiver extends PebbleKit.PebbleNackReceiver {
    final CameraServiceBase service;

    NackReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void receiveNack(Context context, int transactionId) {
        // More than 30 calls without an ack in between stop the service.
        service.timeoutCounter++;
        if (service.timeoutCounter > 30) {
            service.stopSelf();
        } else if (transactionId <= 210 && service.isActive()) {
            service.sendChunk(context, transactionId * 136);
        }
    }
}
