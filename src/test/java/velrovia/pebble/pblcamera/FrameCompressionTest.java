/*
 * Checks that the mono and colour frame encoders produce an LZMA stream that decodes to a 5-byte
 * header and the pixels packed as bits. The expected bytes are built independently from the same
 * generated pixels. Each frame's own header supplies the decoder's properties byte and dictionary
 * size, and the length check.
 */
package velrovia.pebble.pblcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMAInputStream;

@RunWith(RobolectricTestRunner.class)
public class FrameCompressionTest {
    private static final int W = 144;
    private static final int H = 168;
    // Black, blue, green, cyan, red, magenta, yellow, white: every channel fully on or off
    private static final int[] COLOURS = {0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF};

    // Blocks of the palette's colours, with some noise
    private static int[] pixels(int... palette) {
        Random random = new Random(7);
        int[] pixels = new int[W * H];
        // The palette index is column / 8 plus row / 6, plus 1 for about one pixel in nine, modulo
        // the palette size; pixel 20 of row 0 takes colour 2 unless noise shifts it.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = palette[(i % W / 8 + i / W / 6 + (random.nextInt(9) == 0 ? 1 : 0)) % palette.length];
        return pixels;
    }

    // The header, then for each pixel the bit at each shift, packed most significant bit first
    private static byte[] packed(int type, int[] pixels, int... shifts) {
        // Mono packs 144 * 168 = 24192 bits into 3024 bytes and colour three times that into 9072,
        // each after the 5-byte header; bytes 3 and 4 take 144 and 168.
        byte[] data = new byte[5 + (pixels.length * shifts.length + 7) / 8];
        data[0] = (byte) type;
        data[3] = (byte) W;
        data[4] = (byte) H;
        int bit = 0;
        for (int pixel : pixels)
            for (int shift : shifts) {
                if ((pixel >> shift & 1) != 0)
                    data[5 + bit / 8] |= 0x80 >> bit % 8;
                bit++;
            }
        return data;
    }

    // Bytes 3 and 4 hold the frame's length, so the dictionary size is read from bytes 1 and 2 only
    private static void assertDecodes(byte[] expected, byte[] frame) throws IOException {
        assertEquals(frame.length, (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8);
        int dictSize = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        LZMAInputStream in = new LZMAInputStream(
                new ByteArrayInputStream(frame, 5, frame.length - 5), expected.length, frame[0], dictSize);
        assertArrayEquals(expected, in.readAllBytes());
    }

    private static Bitmap bitmap(int[] pixels) {
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void monoFrameDecodesToHeaderAndPixels() throws IOException {
        int[] pixels = pixels(COLOURS[0], COLOURS[7]);
        byte[] frame = new MonoImageTask(bitmap(pixels), null, 1, new Rect(0, 0, W, H), null).encodeImage();
        // Shift 0 is the low blue bit, which tells black from white.
        assertDecodes(packed(0, pixels, 0), frame);
    }

    @Test
    public void colourFrameDecodesToHeaderAndPixels() throws IOException {
        int[] pixels = pixels(COLOURS);
        byte[] frame = new ColorImageTask(bitmap(pixels), null, 0, new Rect(0, 0, W, H), null).encodeImage();
        // Shifts 23, 15 and 7 take the top bit of red, green and blue, which is enough for a
        // palette whose channels are fully on or off.
        assertDecodes(packed(1, pixels, 23, 15, 7), frame);
    }
}
