/*
 * Decodes fixed-width symbols one bit at a time through a RangeDecoder. The probabilities form a
 * binary tree indexed by the bits read so far, starting at index 1, and reset must run before the
 * first decode to set them up.
 */
package unnamed;

import java.io.IOException;

public class BitTreeDecoder
{
	short[] probs;
	int numBits;

	public BitTreeDecoder(int numBits)
	{
		this.numBits = numBits;
		probs = new short[1 << numBits];
	}

	public void reset()
	{
		RangeDecoder.initProbs(probs);
	}

	public int decode(RangeDecoder rc) throws IOException
	{
		int m = 1;
		for (int i = numBits; i != 0; i--)
			m = (m << 1) + rc.decodeBit(probs, m);
		// m starts at 1 and gains one bit per step, so the top marker bit is removed at the end.
		// For example, numBits 3 with bits 1, 0, 1 gives m 3, 6, 13, and the result is 13 - 8 = 5.
		return m - (1 << numBits);
	}

	public int decodeReverse(RangeDecoder rc) throws IOException
	{
		int m = 1;
		int symbol = 0;
		// The tree is walked as in decode, but the first bit read becomes the lowest bit of the
		// result.
		for (int i = 0; i < numBits; i++)
		{
			int bit = rc.decodeBit(probs, m);
			m = (m << 1) + bit;
			symbol |= (bit << i);
		}
		return symbol;
	}

	/**
	 * Works like decodeReverse over a tree stored inside a shared array, so the root sits at
	 * startIndex + 1.
	 */
	public static int decodeReverseAt(short[] probs, int startIndex, RangeDecoder rc, int numBits) throws IOException
	{
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < numBits; i++)
		{
			int bit = rc.decodeBit(probs, startIndex + m);
			m = (m << 1) + bit;
			symbol |= (bit << i);
		}
		return symbol;
	}
}
