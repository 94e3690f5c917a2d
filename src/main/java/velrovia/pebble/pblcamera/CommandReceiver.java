package velrovia.pebble.pblcamera;

import android.content.Context;

import java.util.UUID;

class CommandReceiver extends b.a.a.a.g {
    final CameraServiceBase service;
    CommandReceiver(CameraServiceBase service, UUID serviceUuid) {
        super(serviceUuid);
        this.service = service;
    }

    @Override
    public void a(Context context, int tranId, b.a.a.a.a.a_2 dictionary) {
        // Runs for every incoming message, before any key is read.
        b.a.a.a.c.a(context, tranId);
        // Key 214 takes priority: 0 stops the service, 1 and 2 select normal or inverted colour,
        // and other values are ignored. Key 213 is forwarded only when 214 is absent. Values are
        // masked to 0..255.
        if (dictionary.a(214)) {
            switch (dictionary.b(214).intValue() & 0xff) {
                case 0:
                    service.stopSelf();
                    break;
                case 1:
                    service.invert = false;
                    service.onColorModeChanged();
                    break;
                case 2:
                    service.invert = true;
                    service.onColorModeChanged();
                    break;
            }
        } else if (dictionary.a(213)) {
            int command = dictionary.b(213).intValue() & 0xff;
            service.onCommandReceived(command);
        }
    }
}
