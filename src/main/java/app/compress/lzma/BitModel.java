package app.compress.lzma;

import java.io.IOException;

public class BitModel
{
	private final static int kNumBits = 11;
	private final static int kNumMoveBits = 5;
	// Price table indexed by probability >> 2
	private static int[] ProbPrices = new int[1 << kNumBits >>> (kNumBits - 9)];
	static
	{
		int numBits = kNumBits - 2;
		for (int i = numBits - 1; i >= 0; i--)
		{
			int start = 1 << (numBits - i - 1);
			int end = 1 << (numBits - i);
			for (int j = start; j < end; j++)
				ProbPrices[j] = (i << 6) + ((end - j) << 6 >>> (numBits - i - 1));
		}
	}
	
	int probability;
	
	public void reset()
	{
		probability = (1 << 10);
	}
	
	public void encode(RangeEncoder encoder, int symbol) throws IOException
	{
		int newBound = (encoder.range >>> kNumBits) * probability;
		if (symbol == 0)
		{
			encoder.range = newBound;
			probability += ((1 << kNumBits) - probability) >>> kNumMoveBits;
		}
		else
		{
			encoder.low += newBound & 0xFFFFFFFFL;
			encoder.range -= newBound;
			probability -= probability >>> kNumMoveBits;
		}
		// Normalize once the range drops below 2^24
		if ((encoder.range & ~((1 << 24) - 1)) == 0)
		{
			encoder.range <<= 8;
			encoder.shiftLow();
		}
	}
	
	public int priceOf(int symbol)
	{
		return ProbPrices[(((probability - symbol) ^ -symbol) & ((1 << kNumBits) - 1)) >>> 2];
	}
	
	public int getPrice0()
	{
		return ProbPrices[probability >>> 2];
	}
	public int getPrice1()
	{
		return ProbPrices[((1 << kNumBits) - probability) >>> 2];
	}
}
