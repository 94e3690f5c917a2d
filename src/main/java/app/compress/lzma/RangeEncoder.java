package app.compress.lzma;

import java.io.IOException;
import java.io.OutputStream;

public class RangeEncoder
{
    public long low;
    public int range;
    OutputStream out;
    long bytesWritten;
    byte[] buffer;
    int bufferPos;
    int cacheSize;
    int cache;
    
    public void init(OutputStream out1)
    {
        out = out1;
        buffer = new byte[1<<14];
        bufferPos = 0;
    }
    
    public void release()
    {
        out = null;
        buffer = null;
    }
    
    public void reset()
    {
        bytesWritten = 0;
        low = 0;
        range = -1;
        cacheSize = 0;
        cache = 0;
    }
    
    public void flushLow() throws IOException
    {
        for (int i = 0; i < 5; i++)
            shiftLow();
    }

    public void flush() throws IOException
    {
        if(bufferPos >= 1)
            out.write(buffer, 0, bufferPos);
        out.flush();
    }
    
    public void writeByte(int b) throws IOException
    {
        buffer[bufferPos++] = (byte)b;
        if(bufferPos == 1<<14)
        {
            out.write(buffer);
            bufferPos = 0;
        }
    }
    
    // Emits the top byte of low, holding back 0xFF bytes until a carry is known
    public void shiftLow() throws IOException
    {
        if (low < 0xFF000000L || (int)(low >> 32) == 1)
        {
            writeByte(cache + (int)(low >> 32));
            bytesWritten++;
            while(cacheSize != 0)
            {
                writeByte(((int)(low >> 32) + 0xFF));
                bytesWritten++;
                cacheSize--;
            }
            cache = (((int)low) >>> 24);
        }
        else cacheSize++;
        low = ((low & 0x00FFFFFF) << 8);
    }
    
    public void encodeDirectBits(int v, int numTotalBits) throws IOException
    {
        for (int i = numTotalBits - 1; i >= 0; i--)
        {
            range >>>= 1;
            if (((v >> i) & 1) == 1)
                low += range & 0xFFFFFFFFL;
            if ((range & ~(kTopValue - 1)) == 0)
            {
                range <<= 8;
                shiftLow();
            }
        }
    }
    
    public long getProcessedSize()
    {
        return bytesWritten + cacheSize;
    }
    private static final int kTopValue = (1 << 24);
}
