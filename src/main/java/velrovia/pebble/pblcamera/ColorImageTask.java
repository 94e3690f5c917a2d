/*
 * Encodes one bitmap frame into an LZMA-compressed image with 3 bits per pixel on a background
 * thread, then hands it to a ColorImageListener on the UI thread. The constructor takes its own
 * copies of its inputs. doInBackground runs encodeImage, and onPostExecute passes the bytes on to
 * deliverResult. encodeImage crops to the rectangle that changed since the previous pixels,
 * dithers it with applyColorDither, packs it behind a 5-byte header and compresses it with
 * compressBytes. The undithered pixels go back to the caller, which can pass them as previous to
 * the next task.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import compression.lzma.encoder.LzmaEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ColorImageTask extends AsyncTask<Void, Void, byte[]> {
    private ColorImageListener listener;

    /**
     * Pixels of the prior frame, in the bitmap's size and row order; null turns off change
     * detection.
     */
    int[] previousPixels=null;
    /**
     * Undithered copy of this frame's whole bitmap, set by encodeImage and given to the listener.
     */
    int[] lastPixels=null;
    Rect outputRect;
    /**
     * Rectangle the whole bitmap maps to: the bitmap's (0,0) is region's top-left corner.
     */
    Rect region;
    /**
     * Rectangle the previous pixels covered; changes are looked for only when it equals region.
     */
    Rect compareRect;
    int ditherMode;
    Bitmap bitmap;
    long startTime=System.currentTimeMillis();
    static int counter=0;

    /**
     * Copies the bitmap as mutable, both rects and the previous pixels, so the background work
     * reads its own copies. A null compareRect defaults to encodeRect, so a given previous array
     * does get compared.
     */
    public ColorImageTask(Bitmap inputBitmap, int[] previous, int dMode, Rect encodeRect, Rect compareRect)
    {
        bitmap=inputBitmap.copy(inputBitmap.getConfig(), true);
        ditherMode=dMode;
        region=new Rect(encodeRect);
        if(compareRect!=null)
            this.compareRect=new Rect(compareRect);
        else
            this.compareRect=new Rect(encodeRect);
        if(previous!=null)
            previousPixels=previous.clone();
    }

    /**
     * Call this before the task finishes, since deliverResult calls the listener with no null
     * check.
     */
    public void setListener(ColorImageListener listener) {
        this.listener = listener;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return encodeImage(params);
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        deliverResult(bytes);
    }

    /**
     * Reduces each pixel in place to one bit per colour channel, kept as that channel's top bit,
     * with w as the row length. Mode 0 is a 2x2 ordered threshold, mode 1 the full 4x4 one, and
     * modes above 1 Floyd-Steinberg; negative modes leave the pixels as they are. The matrix's
     * first index is the column and its second the row.
     */
    static void applyColorDither(int[] rgbPixels, int w, int maxColors, int ditherMode)
    {
        int [][] ditherMatrix=new int [][]{ {15,135,45,165},{195,75,225,105},{60,180,30,150},{240,120,210,90} };

        int errorRed;
        int errorGreen;
        int errorBlue;
        int newR, newG, newB,r,g,b;

        int k;

        int len=rgbPixels.length;
        int wm=w-1;
        int wp=w+1;

        if(ditherMode==0)
        {
            for(k=0;k<len;k++)
            {
                int i=k%w;
                int j=k/w;

                int ri=(rgbPixels[k] & 0xff0000)>>16;
                int gi=(rgbPixels[k] & 0x00ff00)>>8;
                int bi=(rgbPixels[k] & 0x0000ff);

                // A channel stays on when (c + t) / 2 reaches 128, that is when c + t >= 256.
                // Example: c = 200 with t = 15 gives 107 and drops to 0, while with t = 135 it
                // gives 167 and stays on. Mode 0 reads only the top-left 2x2 of ditherMatrix.
                newR = (ri + ditherMatrix[i%2][j%2])/2;
                newG = (gi + ditherMatrix[i%2][j%2])/2;
                newB = (bi + ditherMatrix[i%2][j%2])/2;
                rgbPixels[k] = (newR<<16)|(newG<<8)|newB;
                // Keeps only the top bit of each channel; the top byte is already 0.
                rgbPixels[k]=rgbPixels[k] & ~0x007f7f7f;
            }
        }
        else if(ditherMode==1) // 4x4 choset
        {
            for(k=0;k<len;k++)
            {
                int i=k%w;
                int j=k/w;

                int ri=(rgbPixels[k] & 0xff0000)>>16;
                int gi=(rgbPixels[k] & 0x00ff00)>>8;
                int bi=(rgbPixels[k] & 0x0000ff);
                // Same rule as mode 0 over all 16 entries, so the cut-off c >= 256 - t ranges from
                // 241 (t = 15) down to 16 (t = 240).
                newR = (ri + ditherMatrix[i%4][j%4])/2;
                newG = (ditherMatrix[i%4][j%4] +gi)/2;
                newB = (ditherMatrix[i%4][j%4] +bi)/2;

                if (newR < 0)
                    newR = ( 0 );
                else if (newR > 255)
                    newR = ( 255 );

                if (newG < 0)
                    newG = ( 0 );
                else if (newG > 255)
                    newG = ( 255 );

                if (newB < 0)
                    newB = ( 0 );
                else if (newB > 255)
                    newB = ( 255 );
                rgbPixels[k] = (newR<<16)|(newG<<8)|newB;
                rgbPixels[k]=rgbPixels[k] & ~0x007f7f7f;
            }
        }
        else if(ditherMode>1) //Floyd-Steinberg
        {
            int n;
            // n, wm, w and wp follow k: right, below-left, below and below-right neighbours
            for(n=1,k=0;k<len;k++,n++,w++,wm++,wp++)
            {
                //top 4 bits of each channel
                r = (rgbPixels[k] & 0xFF0000) >> 20;
                g = (rgbPixels[k] & 0x00FF00) >> 12;
                b = (rgbPixels[k] & 0x0000FF) >> 4;

                //spread the top bit of each byte to the whole byte
                rgbPixels[k] = ((rgbPixels[k] & 0x80808080) >> 7) * 255;

                //The new error equals the (OLD color - new color)
                errorRed = r - ((rgbPixels[k] & 0xFF0000) >> 20);
                errorGreen = g - ((rgbPixels[k] & 0x00FF00) >> 12);
                errorBlue = b - ((rgbPixels[k] & 0x0000FF) >> 4);
                // The error above needed the 0/255 form; from here on only the top bits are kept,
                // and encodeImage reads them.
                rgbPixels[k] &= 0x80808080;

                //diffuse the error amongst the 4 surrounding pixels with weights 7, 3, 5 and 1
                if (n < len)
                {
                    // A 4-bit error times 7 adds about 7/16 of the 8-bit error, since the weights
                    // 7, 3, 5 and 1 sum to 16. Example: errorRed = -3 lowers the right neighbour's
                    // red by 21.
                    r = (rgbPixels[n] >> 16 & 0xFF) + errorRed * 7;
                    g = (rgbPixels[n] >> 8 & 0xFF) + errorGreen * 7;
                    b = (rgbPixels[n] & 0xFF) + errorBlue * 7;
                    if (r > 255) r = 255; else if (r < 0) r = 0;
                    if (g > 255) g = 255; else if (g < 0) g = 0;
                    if (b > 255) b = 255; else if (b < 0) b = 0;
                    rgbPixels[n] = b | (g << 8) | (r << 16);
                }
                if (wm < len)
                {
                    r = (rgbPixels[wm] >> 16 & 0xFF) + errorRed * 3;
                    g = (rgbPixels[wm] >> 8 & 0xFF) + errorGreen * 3;
                    b = (rgbPixels[wm] & 0xFF) + errorBlue * 3;
                    if (r > 255) r = 255; else if (r < 0) r = 0;
                    if (g > 255) g = 255; else if (g < 0) g = 0;
                    if (b > 255) b = 255; else if (b < 0) b = 0;
                    rgbPixels[wm] = b | (g << 8) | (r << 16);
                }
                if (w < len)
                {
                    r = (rgbPixels[w] >> 16 & 0xFF) + errorRed * 5;
                    g = (rgbPixels[w] >> 8 & 0xFF) + errorGreen * 5;
                    b = (rgbPixels[w] & 0xFF) + errorBlue * 5;
                    if (r > 255) r = 255; else if (r < 0) r = 0;
                    if (g > 255) g = 255; else if (g < 0) g = 0;
                    if (b > 255) b = 255; else if (b < 0) b = 0;
                    rgbPixels[w] = b | (g << 8) | (r << 16);
                }
                if (wp < len)
                {
                    r = (rgbPixels[wp] >> 16 & 0xFF) + errorRed;
                    g = (rgbPixels[wp] >> 8 & 0xFF) + errorGreen;
                    b = (rgbPixels[wp] & 0xFF) + errorBlue;
                    if (r > 255) r = 255; else if (r < 0) r = 0;
                    if (g > 255) g = 255; else if (g < 0) g = 0;
                    if (b > 255) b = 255; else if (b < 0) b = 0;
                    rgbPixels[wp] = b | (g << 8) | (r << 16);
                }
            }
        }
    }

    /**
     * Returns the encoder's properties header followed by the compressed stream, or null after
     * logging if the encoder throws IOException.
     */
    private byte[] compressBytes(byte[] in, int dictionarySize, int numFastBytes, int lc, int lp, int pb )
    {
        byte[] res=null;
        ByteArrayInputStream inStream = new ByteArrayInputStream(in);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            LzmaEncoder encoder = new LzmaEncoder();

            // encoder property ids and their values
            encoder.setCoderProperties(
                    new int[] {1024, 1105, 1168, 1104, 1089, 1090, 1088},
                    new int[] {dictionarySize, 0, 0, numFastBytes, lc, lp, pb}
            );

            encoder.writeCoderProperties(outStream);

            encoder.code(inStream, outStream, null);

            res= outStream.toByteArray();
        } catch (IOException e) {
            AppLog.error(e.getMessage());
        } finally{
            try {
                inStream.close();
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns the bounding box of pixels that differ from previousPixels, in the coordinates of
     * encodeRect. It compares only when both rects are equal and previous pixels
     * exist, and both arrays must hold width*height pixels in row order. If nothing changed, or
     * the box equals encodeRect, it returns a copy of encodeRect.
     */
    private Rect findChangedRegion(int[] pixels, Rect encodeRect, Rect compareRect)
    {
        Rect changedRegion=null;
        if(encodeRect.equals(compareRect) && previousPixels!=null)
        {
            int encIndex=0;
            for(int i=0;i<encodeRect.height();i++)
                for(int j=0;j<encodeRect.width();j++)
                {

                    // encIndex walks row by row, so it equals i * width + j.
                    if(pixels[encIndex]!=previousPixels[encIndex])
                    {
                        if(changedRegion==null)
                            changedRegion=new Rect(j,i,j+1,i+1);
                        else
                        {
                            if(i<changedRegion.top)changedRegion.top=i;
                            if(j<changedRegion.left)changedRegion.left=j;
                            if(i+1>changedRegion.bottom)changedRegion.bottom=i+1;
                            if(j+1>changedRegion.right)changedRegion.right=j+1;
                        }
                    }
                    encIndex++;
                }
            // Example: with encodeRect (10,20,110,120), differences at local (3,4) and (7,5) give
            // the box (3,4,8,6), and the offset turns it into (13,24,18,26).
            if(changedRegion!=null)
                changedRegion.offset(encodeRect.left,encodeRect.top);
            if(changedRegion!=null&&!changedRegion.equals(encodeRect))
                if(changedRegion.width()!=0&&changedRegion.height()!=0)
                    return changedRegion;
        }
        return new Rect(encodeRect);
    }

    /**
     * Header bytes 0 to 4 hold type 1 and the encoded rectangle's left, top, width and height,
     * each cut to its low 8 bits; pixel bits follow from byte 5 on.
     */
    protected byte[] encodeImage(Void... params) {
        int[] rgbPixels = new int[bitmap.getWidth() *bitmap.getHeight()];
        bitmap.getPixels(rgbPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Taken before cropping and dithering, so the next frame is compared with the raw pixels
        // of the whole bitmap.
        lastPixels=rgbPixels.clone();
        Rect encodeRect=null;

        outputRect=new Rect(region);
        encodeRect=findChangedRegion(rgbPixels,region,compareRect);
        // Reads only the changed rectangle; its bitmap position is its offset from region.
        if(!encodeRect.equals(region))
        {
            rgbPixels=new int[encodeRect.width()*encodeRect.height()];
            bitmap.getPixels(rgbPixels, 0, encodeRect.width(), encodeRect.left-region.left, encodeRect.top-region.top, encodeRect.width(), encodeRect.height());
        }

        int w=encodeRect.width();
        int h=encodeRect.height();
        int imgLen = w * h;
        applyColorDither(rgbPixels, encodeRect.width(), 64, ditherMode);

        // ceil(3 * imgLen / 8) bytes after the header. Example: 30 pixels need 90 bits, 89 / 8 + 1
        // = 12 bytes, so 17 in all.
        byte[] colorData=new byte[(imgLen * 3-1)/8+1+5];
        colorData[0]=1;//sizeof(type)
        colorData[1]=(byte)encodeRect.left;//sizeof(left_pos)
        colorData[2]=(byte)encodeRect.top;//sizeof(top_pos)
        colorData[3]=(byte)encodeRect.width();//sizeof(width_pos)
        colorData[4]=(byte)encodeRect.height();//sizeof(height_pos)

        // 3 bits per pixel: top bit of red, green and blue
        int b=0;
       for (int i = 0; i < imgLen; i++)
       {
            b=3*i/8;
            // The shifts move the top bits of red (bit 23), green (bit 15) and blue (bit 7) to
            // bits 7, 6 and 5 of one byte, which is then shifted right to the pixel's bit offset
            // 3*i%8.
            colorData[b+5]|=(((rgbPixels[i]>>2)|(rgbPixels[i]>>9)|(rgbPixels[i]>>16))&0xff)>>(3*i%8);

            // Bits that cross into the next byte go to its top. Example: pixel 2 starts at offset
            // 6, so red and green land in bits 1 and 0 of byte 5, and blue moves left by 2 into
            // bit 7 of byte 6.
            if(3*i%8+3>8)
                colorData[b+5+1] |= (((((rgbPixels[i]>>2)|(rgbPixels[i]>>9)|(rgbPixels[i]>>16))&0xff)<<(8-3*i%8)));
        }
        // Bytes 3 and 4 of the output are replaced by the compressed length, low byte first, so
        // only its low 16 bits are kept.
        byte[] buff=compressBytes(colorData,512,18,0,0,0);
        buff[3]=(byte)(buff.length&0xff);
        buff[4]=(byte)((buff.length>>8)&0xff);

        return buff;
    }

    /**
     * The listener gets the full region as outputRect, not the possibly smaller rectangle in the
     * header.
     */
    protected void deliverResult(byte[] bytes) {
        super.onPostExecute(bytes);
        listener.onImageReady(bytes,lastPixels,outputRect);
    }
}
