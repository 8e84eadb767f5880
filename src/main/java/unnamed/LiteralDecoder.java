/*
 * Reads bytes bit by bit from a range decoder, high bit first, using 768 adaptive probabilities
 * that reset reinitialises. The symbol starts at 1 and shifts in one bit per round until it passes
 * 255, so eight bits are read and the cast drops the leading 1.
 */
package unnamed;

import java.io.IOException;

class LiteralDecoder
{
	LiteralDecoder(LiteralDecoderSet coderSet)
	{
		parent = coderSet;
		probs = new short[0x300];
	}

	public void reset()
	{
		RangeDecoder.initProbs(probs);
	}

	public byte decode(RangeDecoder rangeDecoder) throws IOException
	{
		int symbol = 1;
		do
			symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
		while (symbol < 0x100);
		return (byte) symbol;
	}

	public byte decodeMatched(RangeDecoder rangeDecoder, byte matchByte)
			throws IOException
	{
		int symbol = 1;
		do
		{
			int matchBit = (matchByte >> 7) & 1;
			matchByte <<= 1;
			// Uses the table at 0x100 or 0x200, chosen by the reference byte's next bit, while the
			// decoded bits still agree with it.
			int bit = rangeDecoder
					.decodeBit(probs, ((1 + matchBit) << 8) + symbol);
			symbol = (symbol << 1) | bit;
			// once the decoded bit differs from the match byte, decode the rest plainly
			if (matchBit != bit)
			{
				while (symbol < 0x100)
					symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
				break;
			}
		} while (symbol < 0x100);
		return (byte) symbol;
	}

	private final LiteralDecoderSet	parent;

	short[]												probs;
}
