package velrovia.pebble.pblcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standin.Phone;
import standin.SceneCamera;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneCamera.class)
public class WatchSessionTest {
    final Phone phone = new Phone();
    final Watch watch = new Watch(RuntimeEnvironment.getApplication());

    @After
    public void end() {
        watch.hold = false;
        watch.nack = 0;
        phone.close();
    }

    // A 640x480 scene of two halves
    static Bitmap scene(int left, int right) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(left);
        fill(b, 320, 0, 320, 480, right);
        return b;
    }

    static void fill(Bitmap b, int l, int t, int w, int h, int colour) {
        Paint p = new Paint();
        p.setColor(colour);
        new Canvas(b).drawRect(l, t, l + w, t + h, p);
    }

    // The watch starts the camera (214 = colour) looking at the scene; runs until it shows a frame
    PblCameraService start(int colour, Bitmap scene) {
        SceneCamera.setUp(scene);
        watch.press(214, colour);
        assertTrue(phone.run(() -> watch.frames > 0, 30000));
        return phone.service.get();
    }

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

    @Test
    public void previewReachesWatchPacedByAcksThenOnlyChanges() {
        Bitmap scene = scene(Color.BLACK, Color.WHITE);
        watch.hold = true;
        PblCameraService s = start(1, scene);
        // Mono, the 144x108 preview centred: black bars, dark left half, bright right half
        assertEquals(0, watch.header[0]);
        assertEquals(0, watch.lit(0, 0, 120, 30) + watch.lit(0, 138, 100, 168), 0);
        assertEquals(0, watch.lit(4, 36, 68, 132), 0.02);
        assertEquals(1, watch.lit(76, 36, 140, 132), 0.02);
        // The next frame is ready but waits for the acks
        int sent = watch.keys.size();
        assertTrue(phone.run(() -> s.frameQueued, 10000));
        assertEquals(sent, watch.keys.size());
        fill(scene, 80, 160, 160, 160, Color.WHITE);
        watch.release();
        // The queued frame, then only the new square's region
        assertTrue(phone.run(() -> watch.frames == 3, 10000));
        int[] h = watch.header;
        // The square lands at 18,66 36x36 on the screen
        assertTrue(Math.abs(h[1] - 18) + Math.abs(h[2] - 66) + Math.abs(h[3] - 36) + Math.abs(h[4] - 36) <= 4);
        assertEquals(1, watch.lit(20, 68, 52, 100), 0.02);
    }

    @Test
    public void nacksResendUntil31WithoutAckStopTheService() {
        // Speckles make frames of several chunks
        Bitmap scene = scene(Color.BLACK, Color.GRAY);
        Random r = new Random(1);
        for (int i = 0; i < 3000; i++) fill(scene, r.nextInt(640), r.nextInt(480), 8, 8, Color.WHITE);
        PblCameraService s = start(1, scene);
        watch.nack = 30;
        // Each nacked chunk is sent again, so the next frame comes whole
        assertTrue(phone.run(() -> watch.frames > 1 && watch.nack == 0, 10000));
        assertEquals(0, watch.lost);
        assertFalse(shadowOf(s).isStoppedBySelf());
        watch.nack = 31;
        assertTrue(phone.run(() -> shadowOf(s).isStoppedBySelf(), 10000));
    }

    @Test
    public void invertedModeSendsColourFrames() {
        start(2, scene(Color.RED, Color.WHITE));
        assertEquals(1, watch.header[0]);
        assertEquals(Color.RED, watch.screen.getPixel(36, 84));
        assertEquals(Color.WHITE, watch.screen.getPixel(108, 84));
    }
}
