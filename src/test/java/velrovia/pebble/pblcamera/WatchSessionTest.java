package velrovia.pebble.pblcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

import standin.Phone;
import standin.SceneCamera;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneCamera.class)
public class WatchSessionTest {
    final Phone phone = new Phone();
    final Application app = RuntimeEnvironment.getApplication();
    final Watch watch = new Watch(app);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void end() {
        // Resets the watch's answer settings and closes the phone after every test, including a
        // failed one.
        watch.hold = false;
        watch.nack = 0;
        phone.close();
    }

    // A 640x480 scene of two halves
    static Bitmap scene(int left, int right) {
        // The left half, x from 0 to 320, keeps the erase colour; the right half, 320 to 640, is
        // painted over.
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
        // The scene is set before the press because the press is what starts the camera; startup
        // is allowed 30 seconds and the running service is taken from the phone.
        SceneCamera.setUp(scene);
        watch.press(214, colour);
        assertTrue(phone.run(() -> watch.frames > 0, 30000));
        return phone.service.get();
    }

    // The watch presses the buttons; runs until the condition holds
    void press(BooleanSupplier until, int... buttons) {
        // All buttons are sent before the session runs, so only the final condition is checked,
        // not the states in between.
        for (int b : buttons) watch.press(213, b);
        assertTrue(phone.run(until, 10000));
    }

    // Share of the watch's pixels in the rectangle that show this colour
    double share(int l, int t, int r, int b, int colour) {
        // Counts exact colour matches over the half-open rectangle; a 16x16 icon area has 256
        // pixels, so a share above .3 needs at least 77 matching pixels.
        int n = 0;
        for (int y = t; y < b; y++)
            for (int x = l; x < r; x++)
                if (watch.screen.getPixel(x, y) == colour) n++;
        return n / (double) ((r - l) * (b - t));
    }

    // The watch shows the result: the back icon (yellow) top right, the trash icon (red) below
    boolean resultShown() {
        // Both icons must be visible at once: the yellow one at x 127 to 143, y 2 to 18, and the
        // red one at the same x, y 150 to 166.
        return share(127, 2, 143, 18, Color.YELLOW) > .3 && share(127, 150, 143, 166, Color.RED) > .3;
    }

    static Intent watchMessage(UUID uuid, int key, int value) {
        // Builds the broadcast PebbleKit delivers for an app message: the sender's uuid, a
        // transaction id and a one-entry dictionary holding an 8-bit value under the given key, as
        // JSON.
        PebbleDictionary d = new PebbleDictionary();
        d.addInt8(key, (byte) value);
        return new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", uuid)
                .putExtra("transaction_id", 1).putExtra("msg_data", d.toJsonString());
    }

    @Test
    public void watchStartsServiceInColour() {
        ShadowApplication sa = shadowOf(app);
        // A message from another app's uuid and value 0 under the service's own uuid must both
        // start nothing; only value 2 under SERVICE_UUID starts the service, passing 2 as the
        // colour extra.
        app.sendBroadcast(watchMessage(UUID.randomUUID(), 214, 2));
        app.sendBroadcast(watchMessage(CameraServiceBase.SERVICE_UUID, 214, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sa.getNextStartedService());

        app.sendBroadcast(watchMessage(CameraServiceBase.SERVICE_UUID, 214, 2));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = sa.getNextStartedService();
        assertEquals("velrovia.pebble.pblcamera.STARTSERVICE", start.getAction());
        assertEquals(2, start.getIntExtra("color", 0));

        // Creating the service with that intent and starting it must turn on colour mode and
        // register the four receivers, matched by class name.
        PblCameraService s = Robolectric.buildService(PblCameraService.class, start).create().startCommand(0, 1).get();
        assertTrue(s.colorMode);
        assertTrue(sa.getRegisteredReceivers().stream().map(w -> w.broadcastReceiver.getClass().getSimpleName())
                .collect(Collectors.toSet()).containsAll(Arrays.asList("AckReceiver", "CommandReceiver", "NackReceiver", "DataLogReceiver")));
    }

    @Test
    public void previewReachesWatchPacedByAcksThenOnlyChanges() {
        Bitmap scene = scene(Color.BLACK, Color.WHITE);
        // With hold set the watch holds back its acks, so once the first frame is shown the next
        // can only be queued.
        watch.hold = true;
        PblCameraService s = start(1, scene);
        // Mono, the 144x108 preview centred: black bars, dark left half, bright right half
        assertEquals(0, watch.header[0]);
        // A 144x108 preview on a 168-row screen leaves (168 - 108) / 2 = 30 rows above and below;
        // the halves meet at x 72, so 4 to 68 and 76 to 140 stay clear of the edge.
        assertEquals(0, watch.lit(0, 0, 120, 30) + watch.lit(0, 138, 100, 168), 0);
        assertEquals(0, watch.lit(4, 36, 68, 132), 0.02);
        assertEquals(1, watch.lit(76, 36, 140, 132), 0.02);
        // The next frame is ready but waits for the acks
        int sent = watch.keys.size();
        // The service marks a frame as queued while it waits; an unchanged count of sent keys
        // proves nothing went out meanwhile.
        assertTrue(phone.run(() -> s.frameQueued, 10000));
        assertEquals(sent, watch.keys.size());
        fill(scene, 80, 160, 160, 160, Color.WHITE);
        // Releasing the acks lets the queued second frame through, then a third frame carries only
        // the region the white square changed.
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
        // A fixed seed keeps the speckle layout, and so the chunk count, the same on every run.
        Random r = new Random(1);
        for (int i = 0; i < 3000; i++) fill(scene, r.nextInt(640), r.nextInt(480), 8, 8, Color.WHITE);
        PblCameraService s = start(1, scene);
        // The watch nacks the next 30 chunks; the session must resend them until the counter runs
        // out, deliver a later frame with nothing lost, and keep running. One more nack, 31, must
        // make the service stop itself.
        watch.nack = 30;
        // Each nacked chunk is sent again, so the next frame comes whole
        assertTrue(phone.run(() -> watch.frames > 1 && watch.nack == 0, 10000));
        assertEquals(0, watch.lost);
        assertFalse(shadowOf(s).isStoppedBySelf());
        watch.nack = 31;
        assertTrue(phone.run(() -> shadowOf(s).isStoppedBySelf(), 10000));
    }

    @Test
    public void colourModeSendsColourFrames() {
        start(2, scene(Color.RED, Color.WHITE));
        // The first header value is 1 for a colour frame, where mono frames carry 0; pixels 36 and
        // 108 on row 84 sit in the middle of the left and right halves.
        assertEquals(1, watch.header[0]);
        assertEquals(Color.RED, watch.screen.getPixel(36, 84));
        assertEquals(Color.WHITE, watch.screen.getPixel(108, 84));
    }

    @Test
    public void buttonsActByState() {
        PblCameraService s = start(1, scene(Color.BLACK, Color.WHITE));
        // Button 1 toggles photo mode; three presses of 7 step the flash setting through on, off
        // and auto.
        press(() -> !s.photoMode, 1);
        press(() -> s.photoMode, 1);
        for (String mode : new String[] {"on", "off", "auto"})
            press(() -> mode.equals(prefs.getString("FlashMode", "")), 7);
        // Without tap/shake 8 does nothing, so 1 still acts
        press(() -> !s.photoMode, 8, 1);
        press(() -> s.photoMode, 1);
        // Button 3 switches to the front camera and stores the choice as "1".
        press(() -> s.state == 0 && s.cameraFacing == 1, 3);
        assertEquals("1", prefs.getString("CameraFacing", ""));
        // With tap/shake 8 shoots; 1 and 3 are ignored while busy (state 1)
        prefs.edit().putBoolean("tapshake", true).commit();
        // With tap/shake on, 8 shoots, and the 1 and 3 sent right after must leave mode and facing
        // as they were; the condition waits for the saved result in state 2, and 1 then returns to
        // preview.
        press(() -> s.state == 2 && s.file != null && s.file.exists(), 8, 1, 3);
        press(() -> s.state == 0, 1);
        // ... and during the self-timer (state 4)
        press(() -> s.state == 4, 6, 1, 3);
        assertTrue(s.photoMode);
        assertEquals("1", prefs.getString("CameraFacing", ""));
    }

    @Test
    public void shutterFocusesSavesTurnedPhotoAndShowsIt() throws Exception {
        PblCameraService s = start(2, scene(Color.BLACK, Color.WHITE));
        // Held upright: the preview turns, the left half (black) on top
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0, 9, 0}).build());
        assertTrue(phone.run(() -> watch.lit(12, 90, 100, 145) == 1, 5000));
        // The large focus square, then the small one, then the photo with back and trash icons
        press(() -> watch.lit(41, 51, 103, 55) > .4, 2);
        assertTrue(phone.run(() -> watch.lit(53, 63, 91, 67) > .4 && watch.lit(41, 51, 103, 55) == 0, 5000));
        assertTrue(phone.run(this::resultShown, 5000));
        File photo = s.file;
        assertEquals(PrefActivity.getMediaStorageDir(app), photo.getParent());
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The turn is stored as EXIF orientation 6, which by the EXIF standard means the image is
        // shown rotated 90 degrees clockwise; the saved photo must also have been handed to the
        // media scanner.
        assertEquals(6, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // 320x240 turned to 108x144 at 18,12: black on top, white below
        assertEquals(0, watch.lit(18, 14, 126, 82), 0.02);
        assertEquals(1, watch.lit(18, 86, 126, 154), 0.02);
        // The column at x 4 to 16 lies left of the 108-wide result and must stay dark.
        assertEquals(0, watch.lit(4, 86, 16, 154), 0);
        // Without showing the result, the preview resumes
        prefs.edit().putBoolean("showPhotoResult", false).commit();
        press(() -> s.state == 0, 1);
        press(() -> s.state == 1, 2);
        int n = watch.frames;
        // With the result screen turned off, shooting goes back to preview: more than one new
        // frame must arrive and the top-right icon must turn green, and the file is still kept.
        assertTrue(phone.run(() -> s.state == 0 && watch.frames > n + 1 && share(127, 2, 143, 18, Color.GREEN) > .2, 5000));
        assertTrue(s.file.exists());
    }

    @Test
    public void videoRecordsWithStoredProfileShowingElapsedTime() {
        // A stored 720p back profile at 1280x720 and 24 frames per second, named by the
        // VideoResolutionBack preference, is what the recorder must be configured with.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(30, 5,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 5000000, 24, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        prefs.edit().putString("VideoResolutionBack", "HD 720p").commit();
        PblCameraService s = start(1, scene(Color.BLACK, Color.WHITE));
        // Button 1 switches to video and 2 starts recording; a positive start time marks that
        // recording began.
        press(() -> s.recordStartTime > 0, 1, 2);
        ShadowMediaRecorder r = shadowOf(s.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        assertEquals("1280x720 24", r.getVideoWidth() + "x" + r.getVideoHeight() + " " + r.getVideoFrameRate());
        assertEquals(PrefActivity.getMediaStorageDir(app), s.file.getParent());
        assertTrue(r.getOutputPath(), r.getOutputPath().equals(s.file.getPath()) && s.file.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // The elapsed time, left of where the mode icon was, ticks
        assertTrue(phone.run(() -> watch.lit(90, 4, 124, 16) > .1, 3000));
        // A snapshot of the 54x12 time area must later differ from the live screen, showing that
        // the counter ticks.
        Bitmap before = Bitmap.createBitmap(watch.screen, 90, 4, 54, 12);
        assertTrue(phone.run(() -> !before.sameAs(Bitmap.createBitmap(watch.screen, 90, 4, 54, 12)), 3000));
        // Pressing 2 again stops recording; the recorder must be released and the file handed to
        // the media scanner.
        press(() -> s.state == 2, 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(s.file.getPath()));
    }

    @Test
    public void selfTimerCountsDownThenShoots() {
        PblCameraService s = start(1, scene(Color.BLACK, Color.WHITE));
        long t = SystemClock.uptimeMillis();
        // The seconds left replace the icons (none at the bottom right): 2 (its base lit), then 1
        double[] base = {-1, 0};
        // While the countdown runs with the bottom-right icon area dark, each sample of row 14 at
        // x 136 to 144 is stored; the first sample, taken while 2 is shown, must be mostly lit,
        // and the last, taken while 1 is shown, mostly dark.
        press(() -> {
            if (s.state == 4 && watch.lit(110, 150, 144, 166) == 0) {
                base[1] = watch.lit(136, 14, 144, 15);
                if (base[0] < 0) base[0] = base[1];
            }
            return s.file != null;
        }, 6);
        // Counting down from 2 takes at least 2000 ms of uptime before the file appears.
        assertTrue(SystemClock.uptimeMillis() - t >= 2000);
        assertTrue(base[0] + " " + base[1], base[0] > .7 && base[1] < .4);
        assertTrue(phone.run(() -> s.state == 2 && s.file.exists(), 5000));
    }

    @Test
    public void trashDeletesTheResultAndResumesPreview() {
        PblCameraService s = start(2, scene(Color.BLACK, Color.WHITE));
        press(this::resultShown, 2);
        File photo = s.file;
        assertTrue(photo.exists());
        // On the result screen, 3 deletes the photo, clears the file field and returns to preview
        // with the red icon gone and the green one back; the facing stays 0, so 3 does not switch
        // the camera here.
        press(() -> s.state == 0 && share(127, 150, 143, 166, Color.RED) < .1 && share(127, 2, 143, 18, Color.GREEN) > .2, 3);
        assertFalse(photo.exists());
        assertNull(s.file);
        assertEquals(0, s.cameraFacing);
    }

    @Test
    public void screenStateReachesWatchAtStartAndOnChange() {
        start(1, scene(Color.BLACK, Color.WHITE));
        // The screen setting reaches the watch at start as 2; storing "1" and sending the same
        // updateprefs intent the settings screen sends must deliver 1.
        assertEquals(2, watch.screenState);
        // The settings screen stores the change and tells the service
        prefs.edit().putString("SCREENSTATE", "1").commit();
        app.startService(new Intent(app, PblCameraService.class).setAction("velrovia.pebble.pblcamera.action.updateprefs")
                .putExtra("key", "SCREENSTATE"));
        assertTrue(phone.run(() -> watch.screenState == 1, 5000));
    }
}
