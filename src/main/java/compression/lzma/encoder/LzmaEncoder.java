/*
 * Compresses a whole input stream into a raw LZMA stream. code() reads all input into memory and
 * init() rebuilds the probability models and hash tables. The loop then chooses, at each position,
 * a repeat of one of the last four distances, the longest hash-chain match within the dictionary,
 * or one literal. Every encode method updates state and reps, which model the next choice. The
 * header comes only from writeCoderProperties, which the caller writes before code();
 * setCoderProperties has to run before both so they agree.
 */
package compression.lzma.encoder;

import app.compress.lzma.BitModel;
import app.compress.lzma.BitTreeCoder;
import app.compress.lzma.RangeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * LZMA encoder with greedy parsing over hash chains. code() writes a raw stream: the properties
 * come from writeCoderProperties(), and the stream ends with the end marker only when asked.
 */
public class LzmaEncoder
{
	private static final int kNumStates = 12;
	private static final int kNumPosStatesMax = 1 << 4;
	private static final int kMatchMinLen = 2;
	private static final int kMatchMaxLen = 273;
	private static final int kNumLenToPosStates = 4;
	private static final int kEndPosModelIndex = 14;
	/**
	 * This is 128, and posModels holds 128 - 14 = 114 models for the footer bits of slots 4 to 13.
	 */
	private static final int kNumFullDistances = 1 << (kEndPosModelIndex >>> 1);
	private static final int kNumAlignBits = 4;
	private static final int kHashBits = 16;
	// How many earlier positions of one hash chain a match search visits
	private static final int kChainDepth = 64;
	
	int dictionarySize = 1 << 22;
	int numHashBytes = 4;
	boolean writeEndMarker = false;
	int numFastBytes = 32;
	int lc = 3;
	int lp = 0;
	int pb = 2;
	
	RangeEncoder rc = new RangeEncoder();
	BitModel[] isMatch, isRep, isRepG0, isRepG1, isRepG2, isRep0Long, literals, posModels;
	BitTreeCoder[] posSlotCoders = new BitTreeCoder[kNumLenToPosStates];
	BitTreeCoder alignCoder = new BitTreeCoder(kNumAlignBits);
	LenEncoder lenEncoder, repLenEncoder;
	/**
	 * Runs from 0 to 11. encodeLiteral always leaves it below 7, encodeMatch sets 7 or 10 and
	 * encodeRep sets 8 or 11, so state >= 7 means the last symbol was a match or rep.
	 */
	int state;
	// The last four match distances, each one less than the distance
	int[] reps = new int[4];
	
	byte[] data;
	int[] hashHeads;
	int[] hashChain;
	
	/**
	 * Applies the pairs in order; an unknown id or an out-of-range value throws, after earlier
	 * pairs have already taken effect.
	 */
	public void setCoderProperties(int[] ids, int[] values) throws IOException
	{
		for (int i = 0; i < ids.length; i++)
		{
			int v = values[i];
			boolean valid;
			switch (ids[i])
			{
				case 0x400: valid = v > 0; dictionarySize = v; break;
				case 0x451: valid = v == 0 || v == 1; numHashBytes = v == 0 ? 2 : 4; break;
				case 0x490: valid = v == 0 || v == 1; writeEndMarker = v == 1; break;
				case 0x450: valid = v >= 5 && v <= kMatchMaxLen; numFastBytes = v; break;
				case 0x441: valid = v >= 0 && v <= 8; lc = v; break;
				case 0x442: valid = v >= 0 && v <= 4; lp = v; break;
				case 0x440: valid = v >= 0 && v <= 4; pb = v; break;
				default: valid = false;
			}
			if (!valid)
				throw new IOException("Bad LZMA property " + ids[i] + " = " + v);
		}
	}
	
	public void writeCoderProperties(OutputStream out) throws IOException
	{
		// Writes one properties byte, then the dictionary size low byte first; lc 3, lp 0 and pb 2
		// give (2 * 5 + 0) * 9 + 3 = 93.
		out.write((pb * 5 + lp) * 9 + lc);
		for (int i = 0; i < 32; i += 8)
			out.write(dictionarySize >>> i);
	}
	
	public void code(InputStream in, OutputStream out, Object progress) throws IOException
	{
		data = readAll(in);
		init();
		rc.init(out);
		rc.reset();
		int pos = 0;
		while (pos < data.length)
		{
			// posState is the low pb bits of pos, so pos 13 with pb 2 gives 1; limit caps lengths
			// at numFastBytes and at the input end.
			int posState = pos & ((1 << pb) - 1);
			int limit = Math.min(numFastBytes, data.length - pos);
			
			int repLen = 0;
			int repIndex = 0;
			// reps hold distance minus one, hence reps[i] + 1; on equal lengths the lower index is
			// kept.
			for (int i = 0; i < reps.length; i++)
			{
				int len = matchLength(pos, reps[i] + 1, limit);
				if (len > repLen)
				{
					repLen = len;
					repIndex = i;
				}
			}
			
			int matchLen = 0;
			int matchDist = 0;
			int depth = kChainDepth;
			// Walks from the newest earlier position with the same hash. Chains run newest first,
			// so once one entry is beyond the dictionary all later ones are too. The walk takes at
			// most 64 steps, and hash collisions do no harm because matchLength compares the real
			// bytes.
			for (int c = insertHash(pos); c >= 0 && pos - c <= dictionarySize && depth-- > 0; c = hashChain[c])
			{
				int len = matchLength(pos, pos - c, limit);
				if (len > matchLen)
				{
					matchLen = len;
					matchDist = pos - c - 1;
					if (len == limit)
						break;
				}
			}
			// A far match of two bytes costs more than two literals
			if (matchLen == kMatchMinLen && matchDist >= 0x80)
				matchLen = 0;
			
			int len = 1;
			// A rep needs no distance, so it wins even when one byte shorter: repLen 3 beats
			// matchLen 4 but not 5.
			if (repLen >= kMatchMinLen && repLen + 1 >= matchLen)
			{
				len = repLen;
				encodeRep(repIndex, len, posState);
			}
			else if (matchLen >= kMatchMinLen)
			{
				len = matchLen;
				encodeMatch(matchDist, len, posState);
			}
			else
				encodeLiteral(pos, posState);
			for (int i = 1; i < len; i++)
				insertHash(pos + i);
			pos += len;
		}
		if (writeEndMarker)
			encodeMatch(-1, kMatchMinLen, pos & ((1 << pb) - 1));
		rc.flushLow();
		rc.flush();
	}
	
	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
	
	private static BitModel[] newModels(int count)
	{
		BitModel[] models = new BitModel[count];
		for (int i = 0; i < count; i++)
		{
			models[i] = new BitModel();
			models[i].reset();
		}
		return models;
	}
	
	private void init()
	{
		isMatch = newModels(kNumStates * kNumPosStatesMax);
		isRep = newModels(kNumStates);
		isRepG0 = newModels(kNumStates);
		isRepG1 = newModels(kNumStates);
		isRepG2 = newModels(kNumStates);
		isRep0Long = newModels(kNumStates * kNumPosStatesMax);
		literals = newModels(0x300 << (lc + lp));
		posModels = newModels(kNumFullDistances - kEndPosModelIndex);
		for (int i = 0; i < kNumLenToPosStates; i++)
		{
			posSlotCoders[i] = new BitTreeCoder(6);
			posSlotCoders[i].reset();
		}
		alignCoder.reset();
		lenEncoder = new LenEncoder();
		repLenEncoder = new LenEncoder();
		state = 0;
		Arrays.fill(reps, 0);
		hashHeads = new int[1 << kHashBits];
		Arrays.fill(hashHeads, -1);
		hashChain = new int[data.length];
	}
	
	// Links pos into the chain of its first numHashBytes bytes and returns the latest earlier
	// position on that chain, or -1
	private int insertHash(int pos)
	{
		// The last numHashBytes - 1 positions get no key, so no new match is searched there and
		// only reps or literals can start there.
		if (pos + numHashBytes > data.length)
			return -1;
		int key = 0;
		for (int i = 0; i < numHashBytes; i++)
			key = (key << 8) | (data[pos + i] & 0xFF);
		int hash = (key * 0x9E3779B1) >>> (32 - kHashBits);
		hashChain[pos] = hashHeads[hash];
		hashHeads[hash] = pos;
		return hashChain[pos];
	}
	
	private int matchLength(int pos, int distance, int limit)
	{
		if (distance > pos)
			return 0;
		int len = 0;
		while (len < limit && data[pos + len] == data[pos + len - distance])
			len++;
		return len;
	}
	
	private void encodeLiteral(int pos, int posState) throws IOException
	{
		isMatch[(state << 4) + posState].encode(rc, 0);
		int prevByte = pos > 0 ? data[pos - 1] & 0xFF : 0;
		// Selects a block of 0x300 models from the low lp bits of pos and the top lc bits of the
		// previous byte; lc 3, lp 0 and previous byte 0x61 give 0x300 * 3.
		int base = 0x300 * (((pos & ((1 << lp) - 1)) << lc) + (prevByte >>> (8 - lc)));
		int symbol = data[pos] & 0xFF;
		// After a match the byte at rep0 guides the models until the first bit that differs
		boolean matched = state >= 7;
		int matchByte = matched ? data[pos - reps[0] - 1] & 0xFF : 0;
		int context = 1;
		for (int i = 7; i >= 0; i--)
		{
			int bit = (symbol >>> i) & 1;
			int index = context;
			if (matched)
			{
				int matchBit = (matchByte >>> i) & 1;
				// While bits agree with the match byte, the models at offset 0x100 or 0x200 (match
				// bit 0 or 1) are used; from the first differing bit on, the plain ones at offset
				// 0 are used.
				index += (1 + matchBit) << 8;
				matched = matchBit == bit;
			}
			literals[base + index].encode(rc, bit);
			context = (context << 1) | bit;
		}
		// States 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and 11 drop by 6.
		state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
	}
	
	// dist is one less than the distance; -1 writes the end marker
	private void encodeMatch(int dist, int len, int posState) throws IOException
	{
		isMatch[(state << 4) + posState].encode(rc, 1);
		isRep[state].encode(rc, 0);
		lenEncoder.encode(rc, len - kMatchMinLen, posState);
		// Distances 0 to 3 are their own slot. Above that, the slot is twice the top bit index
		// plus the next bit, so dist 5 (binary 101) gives slot 4 and -1 gives slot 63.
		int posSlot = dist;
		if (dist < 0 || dist >= 4)
		{
			int topBit = 31 - Integer.numberOfLeadingZeros(dist);
			posSlot = (topBit << 1) | ((dist >>> (topBit - 1)) & 1);
		}
		posSlotCoders[Math.min(len - kMatchMinLen, kNumLenToPosStates - 1)].encode(rc, posSlot);
		if (posSlot >= 4)
		{
			// For dist 5 this gives 1 footer bit, base 4 and reduced 1, coded through posModels.
			// For dist 59999 it gives slot 31, 14 footer bits, base 49152 and reduced 10847, sent
			// as 677 in 10 direct bits and 15 in 4 align bits.
			int footerBits = (posSlot >>> 1) - 1;
			int base = (2 | (posSlot & 1)) << footerBits;
			int reduced = dist - base;
			if (posSlot < kEndPosModelIndex)
				BitTreeCoder.encodeReverseWithModels(posModels, base - posSlot - 1, rc, footerBits, reduced);
			else
			{
				rc.encodeDirectBits(reduced >>> kNumAlignBits, footerBits - kNumAlignBits);
				alignCoder.encodeReverse(rc, reduced & ((1 << kNumAlignBits) - 1));
			}
		}
		System.arraycopy(reps, 0, reps, 1, reps.length - 1);
		reps[0] = dist;
		state = state < 7 ? 7 : 10;
	}
	
	private void encodeRep(int repIndex, int len, int posState) throws IOException
	{
		isMatch[(state << 4) + posState].encode(rc, 1);
		isRep[state].encode(rc, 1);
		// G0 chooses rep0 or another, G1 rep1 or a later one, and G2 rep2 or rep3; isRep0Long 1
		// marks a rep0 of full length. A chosen rep other than rep0 moves to the front.
		isRepG0[state].encode(rc, repIndex == 0 ? 0 : 1);
		if (repIndex == 0)
			isRep0Long[(state << 4) + posState].encode(rc, 1);
		else
		{
			isRepG1[state].encode(rc, repIndex == 1 ? 0 : 1);
			if (repIndex > 1)
				isRepG2[state].encode(rc, repIndex - 2);
			int dist = reps[repIndex];
			System.arraycopy(reps, 0, reps, 1, repIndex);
			reps[0] = dist;
		}
		repLenEncoder.encode(rc, len - kMatchMinLen, posState);
		state = state < 7 ? 8 : 11;
	}
	
	// Codes a length minus kMatchMinLen: 0..7 low, 8..15 mid (both per position state), 16..271 high
	private static class LenEncoder
	{
		BitModel choice = new BitModel();
		BitModel choice2 = new BitModel();
		BitTreeCoder[] low = new BitTreeCoder[kNumPosStatesMax];
		BitTreeCoder[] mid = new BitTreeCoder[kNumPosStatesMax];
		BitTreeCoder high = new BitTreeCoder(8);
		
		LenEncoder()
		{
			choice.reset();
			choice2.reset();
			for (int i = 0; i < kNumPosStatesMax; i++)
			{
				low[i] = new BitTreeCoder(3);
				low[i].reset();
				mid[i] = new BitTreeCoder(3);
				mid[i].reset();
			}
			high.reset();
		}
		
		void encode(RangeEncoder rc, int len, int posState) throws IOException
		{
			// Length 20 arrives as 18 and is sent as choice 1, choice2 1, then 2 through the high
			// tree. The low and mid trees are kept per position state, while high is shared.
			if (len < 8)
			{
				choice.encode(rc, 0);
				low[posState].encode(rc, len);
				return;
			}
			choice.encode(rc, 1);
			if (len < 16)
			{
				choice2.encode(rc, 0);
				mid[posState].encode(rc, len - 8);
			}
			else
			{
				choice2.encode(rc, 1);
				high.encode(rc, len - 16);
			}
		}
	}
}
