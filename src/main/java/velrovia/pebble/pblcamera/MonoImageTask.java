/*
 * Encodes one bitmap frame into an LZMA-compressed image with one bit per pixel on a background
 * thread, then hands it to a MonoImageListener on the UI thread. The flow matches the colour task.
 * The constructor copies its inputs, encodeImage crops to the rectangle that changed since the
 * previous pixels, and applyMonoDither turns pixels into luma and dithers them. The bits are then
 * packed behind a 5-byte header and compressed, and the undithered pixels go back for the next
 * frame's comparison.
 */
package velrovia.pebble.pblcamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import compression.lzma.encoder.LzmaEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MonoImageTask extends AsyncTask<Void, Void, byte[]> {
    private MonoImageListener listener;

    /**
     * Prior frame's pixels in the bitmap's size and row order; null turns off change detection.
     */
    int[] previousPixels=null;
    int[] lastPixels=null;
    Rect outputRect;
    Rect region;
    Rect compareRect;
    int ditherMode;
    Bitmap bitmap;
    long startTime=System.currentTimeMillis();

    /**
     * Copies the bitmap, rects and previous pixels; a null compareRect defaults to encodeRect.
     */
    public MonoImageTask(Bitmap inputBitmap, int[] previous, int dMode, Rect encodeRect, Rect compareRect)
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

    public void setListener(MonoImageListener listener) {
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
     * Turns each pixel in place into luma, 0.299 R + 0.587 G + 0.114 B truncated to 0..255, and
     * dithers it for the later test value > 127. Modes 0 and 1 add an ordered threshold and halve,
     * so a pixel ends up white when Y + t >= 256. Mode 2 is Floyd-Steinberg, and any other mode,
     * negative ones included, is Atkinson. Example: Y = 100 gives 132 (white) with t = 165 and 57
     * (black) with t = 15.
     */
    private void applyMonoDither(int[] rgbPixels, int w, int threshold, int ditherMode)
    {
        int [][] ditherMatrix=new int [][]{ {15,135,45,165},{195,75,225,105},{60,180,30,150},{240,120,210,90} };
        int len=rgbPixels.length;

        for(int i=0;i<len;i++)
            rgbPixels[i]=(int)(0.299*((rgbPixels[i] & 0xff0000)>>16)+0.587*((rgbPixels[i] & 0x00ff00)>>8)+0.114*(rgbPixels[i] & 0x0000ff));

        for(int i=0;i<len;i++)
        {
            if(ditherMode==0)
            {
                int ri=i % w;
                int rj=i / w;
                rgbPixels[i]=(rgbPixels[i]+ditherMatrix[ri%2][rj%2])/2;
            }
            else if(ditherMode==1) // 4x4 choset
            {
                int ri=i % w;
                int rj=i / w;
                rgbPixels[i]=(rgbPixels[i]+ditherMatrix[ri%4][rj%4])/2;
            }
            else if(ditherMode==2) //Floyd-Steinberg
            {
                int oldVal=rgbPixels[i];
                // With threshold 127 from encodeImage, 127 itself becomes 255.
                int newVal=rgbPixels[i]<threshold?0:255;
                // Integer division truncates toward zero. Example: 100 becomes 0 with quantErr 6,
                // so the neighbours gain 42, 18, 30 and 6.
                int quantErr=(oldVal-newVal)/16;
                rgbPixels[i]=newVal;
                if(i+1<len) rgbPixels[i+1]+=7*quantErr;
                if(i+w-1<len) rgbPixels[i+w-1]+=3*quantErr;
                if(i+w<len)rgbPixels[i+w]+=5*quantErr;
                if(i+w+1<len)rgbPixels[i+w+1]+=quantErr;
            }
            else // Atkinson
            {
                int oldVal=rgbPixels[i];
                int newVal=rgbPixels[i]<threshold?0:255;
                // Each of six neighbours gets 1/8 of the error, so 2/8 is never passed on.
                // Example: 200 becomes 255 with quantErr -55 / 8 = -6.
                int quantErr=(oldVal-newVal)/8;
                rgbPixels[i]=newVal;
                if(i+1<len) rgbPixels[i+1]+=quantErr;
                if(i+2<len) rgbPixels[i+2]+=quantErr;

                if(i+w-1<len) rgbPixels[i+w-1]+=quantErr;
                if(i+w<len) rgbPixels[i+w]+=quantErr;
                if(i+w+1<len) rgbPixels[i+w+1]+=quantErr;

                if(i+(w*2)<len)rgbPixels[i+(w*2)]+=quantErr;
            }
        }
    }

    /**
     * Returns the properties header followed by the compressed stream, or null after logging an
     * IOException.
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
     * Returns the bounding box, in region coordinates, of pixels that differ from previousPixels.
     * It returns a copy of encodeRect instead when previousRect differs, when there are no
     * previous pixels, when nothing changed, or when the box covers all of encodeRect. Both arrays
     * are read as width*height pixels in row order.
     */
    private Rect findChangedRegion(int[] pixels, Rect encodeRect, Rect previousRect)
    {
        Rect changedRegion=null;
        if(encodeRect.equals(previousRect) && previousPixels!=null)
        {
            int encIndex=0;
            for(int i=0;i<encodeRect.height();i++)
                for(int j=0;j<encodeRect.width();j++)
                {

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
            if(changedRegion!=null)
                changedRegion.offset(encodeRect.left,encodeRect.top);
            if(changedRegion!=null&&!changedRegion.equals(encodeRect))
                if(changedRegion.width()!=0&&changedRegion.height()!=0)
                    return changedRegion;
        }
        return new Rect(encodeRect);
    }

    protected byte[] encodeImage(Void... params) {
        int[] rgbPixels = new int[bitmap.getWidth() *bitmap.getHeight()];
        bitmap.getPixels(rgbPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Taken before cropping and dithering, so the next frame is compared with raw pixels.
        lastPixels=rgbPixels.clone();
        Rect encodeRect=null;

        outputRect=new Rect(region);
        encodeRect=findChangedRegion(rgbPixels,region,compareRect);
        if(!encodeRect.equals(region))
        {
            rgbPixels=new int[encodeRect.width()*encodeRect.height()];
            // The changed rectangle's position in the bitmap is its offset from region.
            bitmap.getPixels(rgbPixels, 0, encodeRect.width(), encodeRect.left-region.left, encodeRect.top-region.top, encodeRect.width(), encodeRect.height());
        }

        int w=encodeRect.width();
        int h=encodeRect.height();
        int imgLen = w * h;
        applyMonoDither(rgbPixels, encodeRect.width(), 127, ditherMode);

        // One bit per pixel after the 5-byte header. Example: 30 pixels take 29 / 8 + 1 = 4 bytes,
        // 9 in all.
        byte[] monoData=new byte[(imgLen-1)/8+1+5];
        monoData[0]=0;//sizeof(type)
        monoData[1]=(byte)encodeRect.left;//sizeof(left_pos)
        monoData[2]=(byte)encodeRect.top;//sizeof(top_pos)
        monoData[3]=(byte)encodeRect.width();//sizeof(width_pos)
        monoData[4]=(byte)encodeRect.height();//sizeof(height_pos)

        // Bits go most significant first: pixel 9 sets bit 6 of byte 6. XOR on the zeroed array
        // acts as a set.
        for (int i = 0; i < imgLen; i++)
            if (rgbPixels[i] > 127)
                monoData[(i/8+5)] ^= 0x01 << (7-i%8);

        // Bytes 3 and 4 of the output are replaced by the compressed length, low byte first.
        byte[] buff=compressBytes(monoData,512,18,0,0,0);
        buff[3]=(byte)(buff.length&0xff);
        buff[4]=(byte)((buff.length>>8)&0xff);
        return buff;
    }

    /**
     * The listener must already be set; it gets the full region as outputRect.
     */
    protected void deliverResult(byte[] bytes) {
        super.onPostExecute(bytes);
        listener.onImageReady(bytes,lastPixels,outputRect);
    }
}
