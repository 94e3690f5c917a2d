package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import android.content.Context;

import java.util.UUID;

class CommandReceiver extends PebbleKit.PebbleDataReceiver {
    final CameraServiceBase service;
    CommandReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void receiveData(Context context, int transactionId, PebbleDictionary dictionary) {
        // Runs for every incoming message, before any key is read.
        PebbleKit.sendAckToPebble(context, transactionId);
        // Key 214 takes priority: 0 stops the service, 1 and 2 select mono or colour frames,
        // and other values are ignored. Key 213 is forwarded only when 214 is absent. Values are
        // masked to 0..255.
        if (dictionary.contains(214)) {
            switch (dictionary.getInteger(214).intValue() & 0xff) {
                case 0:
                    service.stopSelf();
                    break;
                case 1:
                    service.colorMode = false;
                    service.onColorModeChanged();
                    break;
                case 2:
                    service.colorMode = true;
                    service.onColorModeChanged();
                    break;
            }
        } else if (dictionary.contains(213)) {
            int command = dictionary.getInteger(213).intValue() & 0xff;
            service.onCommandReceived(command);
        }
    }
}
