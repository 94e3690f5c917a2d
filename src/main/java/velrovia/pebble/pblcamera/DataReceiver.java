/*
 * Routes Pebble broadcasts to PblCameraService. A disconnect broadcast is forwarded unchanged. An
 * app-message broadcast addressed to CameraServiceBase.SERVICE_UUID starts the service only when
 * its key-214 value, masked to 8 bits, is non-zero.
 */
package velrovia.pebble.pblcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import org.json.JSONException;

import com.getpebble.android.kit.util.PebbleDictionary;

public class DataReceiver extends BroadcastReceiver {

    public DataReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action can't be routed, so both are dropped before the switch.
        if(intent==null) return;
        String action = intent.getAction();

        if(action==null) return;

        switch (action) {
            case "com.getpebble.action.PEBBLE_DISCONNECTED":
                // The incoming intent is reused with only its target class changed, so the service
                // receives the disconnect action and any extras as they arrived.
                intent.setClass(context, PblCameraService.class);
                context.startService(intent);
                break;

            case "com.getpebble.action.app.RECEIVE":
                Serializable uuid;
                uuid = intent.getSerializableExtra("uuid");

                if(uuid!=null) {
                    // Messages addressed to any other watch app UUID are ignored.
                    if(uuid.equals(CameraServiceBase.SERVICE_UUID)) {
                        String jsonData = intent.getStringExtra("msg_data");
                        int color;
                        try {
                            PebbleDictionary data = PebbleDictionary.fromJson(jsonData);

                            if(data.contains(214)) {
                                color = data.getInteger(214).intValue();
                                // Only the low 8 bits are kept: 0x1C3 becomes 0xC3, and 0x100
                                // becomes 0.
                                color &= 0xff;
                            } else {
                                // When data.contains(214) is false, this leaves the switch and the
                                // service is not started.
                                break;
                            }

                            // A value that is zero after masking starts nothing.
                            if(color==0) return;

                            // The same intent is relabelled, so its uuid and msg_data extras
                            // travel to the service alongside the new color extra.
                            intent.setAction("velrovia.pebble.pblcamera.STARTSERVICE");
                            intent.setClass(context, PblCameraService.class);
                            intent.putExtra("color", color);
                            context.startService(intent);
                        } catch (JSONException e) {
                            // A malformed JSON payload is only printed, and no service start
                            // follows.
                            e.printStackTrace();
                        }
                    }
                }
        }
    }
}
