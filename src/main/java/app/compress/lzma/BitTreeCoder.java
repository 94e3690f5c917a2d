package app.compress.lzma;

import java.io.IOException;

public class BitTreeCoder
{
	BitModel[]	models;
	int			numBits;
	
	public BitTreeCoder(int numBits)
	{
		this.numBits = numBits;
		models = new BitModel[1 << numBits];
		for (int i = 1; i < (1 << numBits); i++)
			models[i] = new BitModel();
	}
	
	public void reset()
	{
		for (int i = 1; i < (1 << numBits); i++)
			models[i].reset();
	}
	
	public void encode(RangeEncoder encoder, int symbol) throws IOException
	{
		int modelIndex = 1;
		for (int bitIndex = numBits; bitIndex > 0;)
		{
			--bitIndex;
			int bit = (symbol >>> bitIndex) & 1;
			models[modelIndex].encode(encoder, bit);
			modelIndex = (modelIndex << 1) | bit;
		}
	}
	
	public void encodeReverse(RangeEncoder encoder, int symbol) throws IOException
	{
		int modelIndex = 1;
		for (int i = 0; i < numBits; i++)
		{
			int bit = symbol & 1;
			models[modelIndex].encode(encoder, bit);
			modelIndex = (modelIndex << 1) | bit;
			symbol >>>= 1;
		}
	}
	
	public int getPrice(int symbol)
	{
		int price = 0;
		int modelIndex = 1;
		for (int bitIndex = numBits; bitIndex > 0;)
		{
			--bitIndex;
			int bit = (symbol >>> bitIndex) & 1;
			price += models[modelIndex].priceOf(bit);
			modelIndex = (modelIndex << 1) + bit;
		}
		return price;
	}
	
	public int getReversePrice(int symbol)
	{
		int price = 0;
		int modelIndex = 1;
		for (int i = numBits; i > 0; i--)
		{
			int bit = symbol & 1;
			symbol >>>= 1;
			price += models[modelIndex].priceOf(bit);
			modelIndex = (modelIndex << 1) | bit;
		}
		return price;
	}
	
	public static int getReversePriceWithModels(BitModel[] models, int startIndex, int numBitLevels, int symbol)
	{
		int price = 0;
		int modelIndex = 1;
        while(numBitLevels-- > 0)
		{
			int bit = symbol & 1;
			symbol >>>= 1;
			price += models[startIndex + modelIndex].priceOf(bit);
			modelIndex = (modelIndex << 1) | bit;
		}
		return price;
	}
	
	public static void encodeReverseWithModels(BitModel[] models, int startIndex, RangeEncoder encoder, int numBitLevels, int symbol) throws IOException
	{
		int modelIndex = 1;
		for (int i = 0; i < numBitLevels; i++)
		{
			int bit = symbol & 1;
			models[startIndex + modelIndex].encode(encoder, bit);
			modelIndex = (modelIndex << 1) | bit;
			symbol >>>= 1;
		}
	}
}
