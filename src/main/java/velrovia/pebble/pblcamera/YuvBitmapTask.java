/*
 * Converts a camera preview frame, a luma plane followed by interleaved chroma pairs, into an RGB
 * bitmap of the target size on a background thread, then hands it to the callback. Frames at least
 * three times larger than the target in both directions are first averaged down in blocks; smaller
 * ones are converted pixel by pixel. Both paths use the same fixed-point conversion and clamping,
 * and a filtered scale then produces exactly targetWidth x targetHeight.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class YuvBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    int sourceWidth;
    int sourceHeight;
    int targetWidth;
    int targetHeight;
    /**
     * The constructor stores a clone, so later changes to the caller's array don't affect
     * decoding.
     */
    byte[] yuvData;

    private BitmapCallback callback;

    public void setCallback(BitmapCallback listener) {
        callback = listener;
    }

    /**
     * width and height are the target size; sWidth and sHeight are the frame size.
     */
    public YuvBitmapTask(byte[] data, int width, int height, int sWidth, int sHeight) {
        yuvData = data.clone();
        targetWidth = width;
        targetHeight = height;
        sourceWidth = sWidth;
        sourceHeight = sHeight;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs off the UI thread; onPostExecute then hands the result over on the UI thread.
        return decodeYuv(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverBitmap(result);
    }

    protected Bitmap decodeYuv(Void... params) {
        //Start decoding YUV data
        int[] decodedRgb;
        int outWidth = sourceWidth;
        int outHeight = sourceHeight;
        // Example: a 640x480 frame scaled to 144x108 gives 4 and 4 and takes the averaging path;
        // 320x240 gives 2 and converts every pixel.
        int sampleX = sourceWidth / targetWidth;
        int sampleY = sourceHeight / targetHeight;

        if (sampleX >= 3 && sampleY >= 3) {
            // Average blocks of source pixels when the frame is much larger than the target
            sampleX -= sampleX % 2;
            // Odd steps drop by one, so 3 becomes 2 and 13 becomes 12; 640x480 with step 4 gives a
            // 160x120 intermediate.
            sampleY -= sampleY % 2;
            outWidth = sourceWidth / sampleX;
            outHeight = sourceHeight / sampleY;

            int xRatio = sourceWidth / outWidth;
            int yRatio = sourceHeight / outHeight;
            // With a ratio of 4: xBlock 2, xStep 4 and yBlock 2, so 4 samples feed each output
            // pixel.
            int xBlock = xRatio / 2;
            int xStep = xBlock * 2;
            int yBlock = yRatio / 2;
            int samples = xBlock * yBlock;

            decodedRgb = new int[outWidth * outHeight];
            int i = 0;
            int yIndex = 0;
            int uvIndex = sourceWidth * sourceHeight;
            int uvBegin;
            int py;
            int puv;
            int y1;
            int u;
            int v;
            int r;
            int g;
            int b;
            int p = 0;
            // Chroma has half as many rows as luma, so one output row advances yRatio luma rows
            // but yRatio/2 chroma rows; for 640 wide and ratio 4 that is 2560 and 1280 bytes.
            int uvStep = yRatio * sourceWidth / 2;
            int yStep = yRatio * sourceWidth;
            int yDouble = sourceWidth * 2;
            int xSample;

            while (i < outHeight) {
                uvBegin = uvIndex;
                py = yIndex;

                for (int x = 0; x < outWidth; x++, p++) {
                    xSample = x * xRatio;
                    puv = uvBegin + xSample;
                    y1 = py + xSample;
                    u = 0;
                    v = 0;
                    r = 0;

                    // Each pass reads luma from every other column and every other row (y1 moves
                    // two rows) and one chroma pair per step, with puv moving down one chroma row;
                    // r briefly holds the luma sum.
                    for (int yy = 0; yy < yBlock; yy++) {
                        for (int xx = 0; xx < xStep; xx += 2) {
                            u += yuvData[puv + xx] & 0xff;
                            v += yuvData[puv + xx + 1] & 0xff;
                            r += yuvData[y1 + xx] & 0xff;
                        }
                        puv += sourceWidth;
                        y1 += yDouble;
                    }

                    // Averages the sums; luma below 16 clamps to 0 before the fixed-point scaling
                    // by 1192.
                    y1 = r / samples - 16;
                    if (y1 < 0) {
                        y1 = 0;
                    }
                    y1 = 1192 * y1;
                    u = u / samples - 128;
                    v = v / samples - 128;
                    r = y1 + 1634 * u;
                    g = y1 - 833 * u - 400 * v;
                    b = y1 + 2066 * v;
                    // Clamping to 0..262143, which is 2^18-1, keeps each shifted channel within
                    // one byte.
                    if (r < 0) {
                        r = 0;
                    } else if (r > 262143) {
                        r = 262143;
                    }
                    if (g < 0) {
                        g = 0;
                    } else if (g > 262143) {
                        g = 262143;
                    }
                    if (b < 0) {
                        b = 0;
                    } else if (b > 262143) {
                        b = 262143;
                    }
                    // 0xFF000000 gives opaque alpha. Bits 10..17 of r, g and b land in the red,
                    // green and blue bytes.
                    decodedRgb[p] = (0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF));
                }
                i++;
                yIndex += yStep;
                uvIndex += uvStep;
            }
        } else {
            // Convert the full frame pixel by pixel
            int uvIndex = sourceWidth * sourceHeight;
            decodedRgb = new int[sourceHeight * sourceWidth];
            int p = 0;
            int row = 0;

            while (row < sourceHeight) {
                // Two luma rows share one chroma row: rows 4 and 5 both start at chroma row 2.
                int uvPos = uvIndex + ((row >> 1) * sourceWidth);
                int u = 0;
                int v = 0;
                int col = 0;

                while (col < sourceWidth) {
                    int y1 = (yuvData[p] & 0xff) - 16;
                    if (y1 < 0) {
                        y1 = 0;
                    }
                    // A new pair is read on even columns only, so each pair covers two adjacent
                    // pixels.
                    if ((col & 1) == 0) {
                        u = (yuvData[uvPos] & 0xff) - 128;
                        v = (yuvData[uvPos + 1] & 0xff) - 128;
                        uvPos += 2;
                    }
                    y1 = 1192 * y1;
                    int r = y1 + 1634 * u;
                    int g = y1 - 833 * u - 400 * v;
                    int b = y1 + 2066 * v;
                    if (r < 0) {
                        r = 0;
                    } else if (r > 262143) {
                        r = 262143;
                    }
                    if (g < 0) {
                        g = 0;
                    } else if (g > 262143) {
                        g = 262143;
                    }
                    if (b < 0) {
                        b = 0;
                    } else if (b > 262143) {
                        b = 262143;
                    }
                    decodedRgb[p] = (0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF));
                    col++;
                    p++;
                }
                row++;
            }
        }

        // Build the bitmap and scale it to the target size
        Bitmap b1 = Bitmap.createBitmap(decodedRgb, outWidth, outHeight, Bitmap.Config.RGB_565);
        // The intermediate bitmap uses RGB_565, and filtered scaling then gives exactly
        // targetWidth x targetHeight.
        return Bitmap.createScaledBitmap(b1, targetWidth, targetHeight, true);
    }

    /**
     * setCallback must be called before execute, since the callback is invoked without a null
     * check.
     */
    protected void deliverBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        callback.onBitmapReady(bitmap);
    }
}
