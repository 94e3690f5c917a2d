/*
 * Round-trip tests for LzmaEncoder. encode writes the properties header and the stream, and decode
 * feeds them to an independent LZMA decoder. The tests check random, repetitive and mixed input
 * under several property sets, and that no match reaches beyond the dictionary.
 */
package compression.lzma.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMAInputStream;

public class LzmaEncoderTest
{
	// dictionary size, match finder, end marker, fast bytes, lc, lp, pb
	private static final int[] TASK_VALUES = {512, 0, 0, 18, 0, 0, 0};
	
	private static byte[] encode(byte[] in, int[] values) throws IOException
	{
		LzmaEncoder encoder = new LzmaEncoder();
		// In hex these ids are 0x400, 0x451, 0x490, 0x450, 0x441, 0x442 and 0x440, in the value
		// order listed above TASK_VALUES.
		encoder.setCoderProperties(new int[] {1024, 1105, 1168, 1104, 1089, 1090, 1088}, values);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encoder.writeCoderProperties(out);
		encoder.code(new ByteArrayInputStream(in), out, null);
		return out.toByteArray();
	}
	
	// Decodes with the properties that the encoder wrote in front of the stream
	private static byte[] decode(byte[] packed, long size) throws IOException
	{
		int dictSize = 0;
		// Bytes 1 to 4 hold the dictionary size low byte first, so the loop reads them from the
		// top down.
		for (int i = 4; i >= 1; i--)
			dictSize = (dictSize << 8) | (packed[i] & 0xFF);
		return new LZMAInputStream(new ByteArrayInputStream(packed, 5, packed.length - 5), size, packed[0], dictSize).readAllBytes();
	}
	
	private static byte[] randomBytes(int length, int seed)
	{
		byte[] bytes = new byte[length];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}
	
	@Test
	public void randomBytesRoundTrip() throws IOException
	{
		// 5000 random bytes from seed 1 leave little to match, so they test mostly literals.
		byte[] in = randomBytes(5000, 1);
		assertArrayEquals(in, decode(encode(in, TASK_VALUES), in.length));
	}
	
	@Test
	public void repetitiveBytesShrinkAndRoundTrip() throws IOException
	{
		byte[] in = new byte[20000];
		for (int i = 0; i < in.length; i++)
			in[i] = (byte) "pebble camera frame ".charAt(i % 20);
		byte[] packed = encode(in, TASK_VALUES);
		// The 20-byte period must compress below 20000 / 50 = 400 bytes.
		assertTrue(packed.length < in.length / 50);
		assertArrayEquals(in, decode(packed, in.length));
	}
	
	@Test
	public void otherPropertiesRoundTrip() throws IOException
	{
		// Literals, near and far matches (distance 60000 needs direct and align bits), and runs
		byte[] in = new byte[90000];
		byte[] block = randomBytes(30000, 2);
		System.arraycopy(block, 0, in, 0, block.length);
		System.arraycopy(block, 0, in, 60000, block.length);
		for (int i = 30000; i < 60000; i++)
			in[i] = (byte) (i % 7 == 0 ? i / 7 : i / 300);
		// The props bytes are (2*5+1)*9+3 = 102 and (4*5+4)*9+8 = 224. The first set writes the
		// end marker, so the size passed is -1, meaning unknown.
		int[][] valueSets = {{1 << 20, 1, 1, 273, 3, 1, 2}, {1 << 16, 0, 0, 5, 8, 4, 4}};
		for (int[] values : valueSets)
		{
			byte[] packed = encode(in, values);
			assertEquals((values[6] * 5 + values[5]) * 9 + values[4], packed[0] & 0xFF);
			assertTrue(packed.length < 50000);
			assertArrayEquals(in, decode(packed, values[2] == 1 ? -1 : in.length));
		}
	}
	
	@Test
	public void matchesStayWithinDictionary() throws IOException
	{
		// A block repeated right after itself: its distance of 600 fits a 600-byte dictionary only
		byte[] in = new byte[1200];
		byte[] block = randomBytes(600, 3);
		System.arraycopy(block, 0, in, 0, 600);
		System.arraycopy(block, 0, in, 600, 600);
		// With 599 bytes no match fits, so the output stays near the input size; with 600 the
		// second half becomes one match.
		assertTrue(encode(in, new int[] {599, 0, 0, 18, 0, 0, 0}).length > 1150);
		byte[] packed = encode(in, new int[] {600, 0, 0, 18, 0, 0, 0});
		assertTrue(packed.length < 700);
		assertArrayEquals(in, decode(packed, in.length));
	}
}
