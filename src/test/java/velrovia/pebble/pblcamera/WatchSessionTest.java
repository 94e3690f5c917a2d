package velrovia.pebble.pblcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WatchSessionTest {

    static Intent watchMessage(UUID uuid, int key, int value) {
        PebbleDictionary d = new PebbleDictionary();
        d.addInt8(key, (byte) value);
        return new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", uuid)
                .putExtra("transaction_id", 1).putExtra("msg_data", d.toJsonString());
    }

    @Test
    public void watchStartsServiceInInvertedColour() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        app.sendBroadcast(watchMessage(UUID.randomUUID(), 214, 2));
        app.sendBroadcast(watchMessage(CameraServiceBase.SERVICE_UUID, 214, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sa.getNextStartedService());

        app.sendBroadcast(watchMessage(CameraServiceBase.SERVICE_UUID, 214, 2));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = sa.getNextStartedService();
        assertEquals("velrovia.pebble.pblcamera.STARTSERVICE", start.getAction());
        assertEquals(2, start.getIntExtra("color", 0));

        PblCameraService s = Robolectric.buildService(PblCameraService.class, start).create().startCommand(0, 1).get();
        assertTrue(s.invert);
        assertTrue(sa.getRegisteredReceivers().stream().map(w -> w.broadcastReceiver.getClass().getSimpleName())
                .collect(Collectors.toSet()).containsAll(Arrays.asList("AckReceiver", "CommandReceiver", "DataReceiver2", "DisconnectReceiver")));
    }
}
