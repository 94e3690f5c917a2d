/*
 * Counts watch acknowledgements against the service's outstanding chunk count; any ack resets the
 * nack streak, and ids above 210, such as the command id 211, are not counted.
 */
package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import android.content.Context;

import java.util.UUID;

class AckReceiver extends PebbleKit.PebbleAckReceiver {
    final CameraServiceBase service;

    AckReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void receiveAck(Context context, int transactionId) {
        service.timeoutCounter = 0;
        if (transactionId <= 210) {
            service.ackCount--;
            if (service.ackCount == 0) {
                service.onFrameAcked();
            }
        }
    }
}
