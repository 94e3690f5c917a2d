package velrovia.pebble.pblcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.tukaani.xz.LZMAInputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static void tilt(OrientationListener l, int type, float x, float y, int orientation,
            int rotation) {
        l.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type),
                new float[] {x, y, 9}).build());
        assertEquals(orientation + "/" + rotation, l.orientation + "/" + l.rotation);
    }

    @Test
    public void orientationNeedsTwiceTheOtherAxisAndTwoMetresPerSecondSquared() {
        PblCameraService service = Robolectric.buildService(PblCameraService.class).get();
        OrientationListener l = new OrientationListener(service);
        int a = Sensor.TYPE_ACCELEROMETER;
        tilt(l, a, -5, 2.4f, 3, 180);
        tilt(l, a, 5, 2.6f, 3, 180);   // near the diagonals: kept
        tilt(l, a, 2.6f, 5, 3, 180);
        tilt(l, a, 1.9f, 0, 3, 180);   // too weak: kept
        tilt(l, a, 0, -1.9f, 3, 180);
        tilt(l, a, 2.1f, 0, 2, 0);
        tilt(l, a, 1, 9, 0, 90);
        tilt(l, a, 2.4f, -5, 1, 270);
        tilt(l, Sensor.TYPE_GYROSCOPE, 9, 0, 1, 270);
        service.cameraFacing = 1;      // the front camera swaps 90 and 270
        tilt(l, a, 0, 9, 0, 270);
        tilt(l, a, 0, -9, 1, 90);
    }

    // By quadrant, luma and the chroma pair (its first byte drives red), and the BT.601 colour:
    // red-ish, blue-ish, dark grey, green
    private static final int[][] QUADRANTS = {{126, 200, 128}, {126, 128, 200}, {66, 128, 128},
            {126, 60, 60}};
    private static final int[] COLOURS = {0xF34680, 0x8064FF, 0x3A3A3A, 0x14D200};

    // An n x n frame of four quadrants; d varies luma and chroma inside each 4x4 block, summing to 0
    private static byte[] frame(int n, int d) {
        byte[] f = new byte[n * n * 3 / 2];
        int h = n / 2;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                f[y * n + x] = (byte) (QUADRANTS[y / h * 2 + x / h][0]
                        + (x % 2 + y % 2 == 0 ? x % 4 == 0 ? d : -d : 0));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < n; x++) {
                int[] q = QUADRANTS[y / (h / 2) * 2 + x / h];
                f[n * n + y * n + x] = (byte) (q[1 + x % 2] + (x / 2 % 2 == 0 ? d : -d));
            }
        return f;
    }

    private static void assertQuadrants(Bitmap b) {
        int h = b.getWidth() / 2;
        for (int y = 0; y < 2 * h; y++)
            for (int x = 0; x < 2 * h; x++) {
                int c = b.getPixel(x, y), e = COLOURS[y / h * 2 + x / h];
                for (int s = 0; s < 24; s += 8)
                    assertTrue(x + "," + y + ": " + Integer.toHexString(c),
                            Math.abs((c >> s & 255) - (e >> s & 255)) <= 8);
            }
    }

    @Test
    public void yuvFramesDecodeByBlockAverageAndPixelByPixel() {
        // 8x8 to 2x2: each 4x4 block averaged
        assertQuadrants(new YuvBitmapTask(frame(8, 40), 2, 2, 8, 8).decodeYuv());
        // 4x4 to 4x4: each pixel with the chroma pair of its 2x2 group
        assertQuadrants(new YuvBitmapTask(frame(4, 0), 4, 4, 4, 4).decodeYuv());
    }

    private static byte[] decode(byte[] frame, int size) throws IOException {
        assertEquals(frame.length, (frame[3] & 255) | (frame[4] & 255) << 8);
        return new LZMAInputStream(new ByteArrayInputStream(frame, 5, frame.length - 5), size, frame[0],
                (frame[1] & 255) | (frame[2] & 255) << 8).readAllBytes();
    }

    private static Bitmap bitmap(int[] pixels, int w) {
        return Bitmap.createBitmap(pixels, w, pixels.length / w, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void monoDitherModes() throws IOException {
        // 8x4 of luma 160, which the 2x2 and 4x4 grids dither alike whichever way the grid is read;
        // the diffusion results follow the rules in the code's comments (error divided first,
        // neighbours by index)
        int[] grey = new int[32];
        Arrays.fill(grey, 0xFFA0A0A0);
        String bits = "";
        for (int mode = 0; mode < 4; mode++) {
            Rect all = new Rect(0, 0, 8, 4);
            byte[] data = decode(new MonoImageTask(bitmap(grey, 8), null, mode, all, null).encodeImage(), 9);
            for (int i = 5; i < 9; i++)
                bits += String.format("%02x", data[i]);
            bits += " ";
        }
        assertEquals("55aa55aa 55bb55ee b6db6db6 fe93fd4d ", bits);
    }

    // Three bits a pixel (red, green, blue), after checking that only the top bit of each channel
    // is left
    private static long colourBits(int[] pixels) {
        long s = 0;
        for (int c : pixels) {
            assertEquals(0, c & 0x7F7F7F);
            s = s << 3 | (c >> 21 & 4) | (c >> 14 & 2) | (c >> 7 & 1);
        }
        return s;
    }

    @Test
    public void colourDitherModes() {
        // 4x4 of red 160, green 170, blue 220: each channel dithers differently on the 2x2 and 4x4
        // grids, and alike whichever way a grid is read
        int[] p = new int[16];
        String bits = "";
        for (int mode = -1; mode < 3; mode++) {
            Arrays.fill(p, 0xA0AADC);
            ColorImageTask.applyColorDither(p, 4, 64, mode);
            bits += (mode >= 0 ? Long.toHexString(colourBits(p))
                    : Arrays.stream(p).allMatch(c -> c == 0xA0AADC) ? "kept" : "changed") + " ";
        }
        assertEquals("kept 1c7e791c7e79 1cfe7f3c7ffb eef3fbe3dfcf ", bits);
    }

    @Test
    public void onlyTheChangedBoundingBoxIsEncoded() throws IOException {
        int[] previous = new int[48];
        Arrays.fill(previous, 0xFF000000);
        int[] pixels = previous.clone();
        // (3,1) first, then (1,2) further left and (5,3) further right and down
        pixels[8 + 3] = pixels[2 * 8 + 1] = pixels[3 * 8 + 5] = 0xFFFFFFFF;
        Rect all = new Rect(0, 0, 8, 6);
        // left 1, top 1, width 5, height 3; white at (2,0), (0,1) and (4,2) of the box
        assertArrayEquals(new byte[] {0, 1, 1, 5, 3, 0x24, 0x02},
                decode(new MonoImageTask(bitmap(pixels, 8), previous, 2, all, all).encodeImage(), 7));
        assertArrayEquals(new byte[] {1, 1, 1, 5, 3, 0x03, (byte) 0x81, (byte) 0xC0, 0, 0, 0x38},
                decode(new ColorImageTask(bitmap(pixels, 8), previous, 2, all, all).encodeImage(), 11));
        // The same change in a region placed at (10,20): the box is placed there too
        Rect moved = new Rect(10, 20, 18, 26);
        assertArrayEquals(new byte[] {0, 11, 21, 5, 3, 0x24, 0x02},
                decode(new MonoImageTask(bitmap(pixels, 8), previous, 2, moved, moved).encodeImage(), 7));
        assertArrayEquals(new byte[] {1, 11, 21, 5, 3, 0x03, (byte) 0x81, (byte) 0xC0, 0, 0, 0x38},
                decode(new ColorImageTask(bitmap(pixels, 8), previous, 2, moved, moved).encodeImage(), 11));
        // Nothing changed: the whole rect
        assertArrayEquals(new byte[] {0, 0, 0, 8, 6, 0, 0, 0, 0, 0, 0},
                decode(new MonoImageTask(bitmap(previous, 8), previous, 2, all, all).encodeImage(), 11));
    }
}
