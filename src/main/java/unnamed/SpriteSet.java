/*
 * Loads a sprite set and draws its frames. Ids of zero or more address plain cells backed by
 * decoded images. Negative ids address composites, each a run of (id, x, y) parts drawn relative
 * to an origin, and those parts may be composites too. loadData parses the header on chunk 0,
 * passes image decoding to GameMidlet.decodeImages one chunk at a time, and builds the cells after
 * the last chunk. Composite sizes and offsets come from a bounding box computed on first use and
 * cached per composite.
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet
{
	private ImageFrame[] cells;
	private ImageFrame[] composites;
	private short[] groupRanges;
	private short[] compositeRanges;
	private short[] cellIndices;
	private short[] partData;
	private short cellIndexCount;
	private short[] boundsCache;
	private Image[] images;

	public boolean load(DataInputStream in)
	{
		// Loads everything as a single chunk and is true only when loadData returns 0.
		return (0 == loadData(in, null, 0, 1));
	}

	/**
	 * Returns 1 while more chunks are due, 0 after the last and -1 on any exception. Chunks must
	 * come in order from 0, since only chunk 0 parses the header and cells are built only at chunk
	 * chunkCount - 1.
	 */
	public int loadData(DataInputStream din, InputStream in, int chunk, int chunkCount)
	{
		try
		{
			if (chunk == 0)
			{
				images = null;
				boundsCache = null;

				// Bit 0 widens composite part ids to shorts, bit 1 widens part coordinates, and
				// bit 2 widens group cell ids.
				int header = din.readByte();
				boolean compositeWideIds = (header & 1) != 0;
				boolean compositeWideCoords = (header & 2) != 0;
				boolean groupWideIds = (header & 4) != 0;

				int frameCount = din.readShort();
				cells = new ImageFrame[frameCount];

				// The count is a signed byte, so a value of 128 or more reads negative and no
				// groups are loaded.
				short singleCount = din.readByte();
				if (singleCount > 0)
				{
					short singleBase = din.readShort();
					cellIndexCount = din.readShort();
					cellIndices = new short[cellIndexCount];
					// Each group takes two shorts: its start in cellIndices and its length.
					groupRanges = new short[singleCount * 2];
					short indexPos = 0;
					for (int i = 0; i < singleCount; i++)
					{
						short count = din.readByte();
						groupRanges[i * 2 + 1] = count;
						groupRanges[i * 2 + 0] = indexPos;
						for (int j = 0; j < count; j++)
						{
							int idx;
							if (groupWideIds)
								idx = din.readShort() + singleBase;
							else
								idx = (int)din.readByte() + singleBase;
							cellIndices[indexPos + j] = (short)idx;
						}
						indexPos += count;
					}
				}

				short compositeCount = din.readShort();
				short partTotal = din.readShort();
				if (compositeCount > 0)
				{
					composites = new ImageFrame[compositeCount];
					compositeRanges = new short[compositeCount * 2];
					// Parts are stored as (id, x, y) triples, and each composite's run follows the
					// previous one.
					partData = new short[(int)partTotal * 3];
					short offset = 0;
					for (int i = 0; i < compositeCount; i++)
					{
						short partCount = din.readByte();
						// composites are addressed by negative ids
						short compositeId = (short)-(i + 1);
						composites[i] = new ImageFrame();
						composites[i].setFrame(this, compositeId);
						compositeRanges[i * 2 + 0] = offset;
						compositeRanges[i * 2 + 1] = partCount;
						for (int j = 0; j < partCount; j++)
						{
							short partId;
							if (compositeWideIds)
								partId = din.readShort();
							else
								partId = (short)din.readByte();

							short partX;
							short partY;
							if (compositeWideCoords)
							{
								partX = din.readShort();
								partY = din.readShort();
							}
							else
							{
								partX = (short)din.readByte();
								partY = (short)din.readByte();
							}

							int base = (offset + j) * 3;
							partData[base + 0] = partId;
							partData[base + 1] = partX;
							partData[base + 2] = partY;
						}
						offset += partCount;
					}
				}
			}

			images = GameMidlet.decodeImages(din, in, images, chunk, chunkCount);
			// The cells stay unbuilt until the last chunk.
			if (chunk != chunkCount - 1)
				return 1;
			// One cell is made per image in order, so images needs at least frameCount entries.
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = new ImageFrame();
				cells[i].setImage(images[i]);
			}
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	public ImageFrame getCell(short idx)
	{
		// Id -1 maps to composites[0], -2 to composites[1], and so on.
		if (idx < 0)
			return composites[-idx - 1];
		else
			return cells[idx];
	}

	public void paint(Graphics g, short idx, int x, int y, boolean topLeft)
	{
		if (idx < 0)
		{
			if (partData == null)
				return;
			int i = -idx - 1;
			// Unless topLeft is set, the origin moves by the bounds' top-left corner. A min x of
			// -3 gives an offset of 3, so parts are drawn from x - 3.
			if (!topLeft)
			{
				x -= (int)getOffsetX(idx);
				y -= (int)getOffsetY(idx);
			}
			short partCount = compositeRanges[i * 2 + 1];
			short partOffset = compositeRanges[i * 2 + 0];
			for (int j = 0; j < partCount; j++)
			{
				int off = (partOffset + j) * 3;
				short partIdx = partData[off + 0];
				int x2 = (int)partData[off + 1] + x;
				int y2 = (int)partData[off + 2] + y;
				// Nested composites are drawn with topLeft true, so their stored coordinates apply
				// unchanged. Cells ignore the flag.
				paint(g, partIdx, x2, y2, partIdx < 0);
			}
		}
		else
		{
			getCell(idx).draw(g, x, y);
		}
	}

	public short getOffsetX(short idx)
	{
		if (idx >= 0)
			return 0;
		return (short)getBoundsValue(idx, 4);
	}

	public short getOffsetY(short idx)
	{
		if (idx >= 0)
			return 0;
		return (short)getBoundsValue(idx, 5);
	}

	public short getWidth(short idx)
	{
		if (idx >= 0)
			return (short)cells[idx].getWidth();
		return (short)getBoundsValue(idx, 2);
	}

	public short getHeight(short idx)
	{
		if (idx >= 0)
			return (short)cells[idx].getHeight();
		return (short)getBoundsValue(idx, 3);
	}

	/**
	 * Sums width times height over all cells, and is 0 before any load.
	 */
	public int getArea()
	{
		int total = 0;
		if (cells != null)
		{
			for (int i = 0; i < cells.length; i++)
				total += cells[i].getWidth() * cells[i].getHeight();
		}
		return total;
	}

	public int getPartCount(short idx)
	{
		return (int)groupRanges[idx * 2 + 1];
	}

	public short getPartIndex(short groupIdx, int partIdx)
	{
		// groupIdx selects a (start, length) pair, and partIdx counts from that start.
		int off = (int)groupRanges[groupIdx * 2 + 0];
		return cellIndices[off + partIdx];
	}

	public void paint(Graphics g, short groupIdx, int partIdx, int x, int y)
	{
		paint(g, getPartIndex(groupIdx, partIdx), x, y, true);
	}

	public short[] getBounds(short idx)
	{
		short[] ret = null;
		// Allocated on first use with four zeroed shorts per composite: min x, min y, max x and
		// max y.
		if (boundsCache == null)
			boundsCache = new short[composites.length * 4];
		// For example, id -2 uses slots 4 to 7.
		int off = (-idx - 1) * 4;
		// equal min and max x mark bounds not yet computed
		if (boundsCache[off + 0] == boundsCache[off + 2])
			computeBounds(idx, boundsCache, off);
		// A copy is returned so callers cannot change the cache.
		ret = new short[4];
		for (int i = 0; i < ret.length; i++)
			ret[i] = boundsCache[i + off];
		return ret;
	}

	private int getBoundsValue(short idx, int requested)
	{
		int ret = 0;
		short[] bounds = getBounds(idx);
		switch (requested)
		{
		// Bounds are inclusive, so min x 0 and max x 9 give a width of 10. The offsets are the
		// negated minimums.
		case 2:
			ret = bounds[2] - bounds[0] + 1;
			break;
		case 3:
			ret = bounds[3] - bounds[1] + 1;
			break;
		case 4:
			ret = -bounds[0];
			break;
		case 5:
			ret = -bounds[1];
			break;
		}
		return ret;
	}

	private void computeBounds(short idx, short[] ret, int off)
	{
		// Part sizes come from getWidth and getHeight, which recurse into the bounds of nested
		// composites.
		int i = -idx - 1;
		int min0 = Integer.MAX_VALUE;
		int max0 = Integer.MIN_VALUE;
		int min1 = Integer.MAX_VALUE;
		int max1 = Integer.MIN_VALUE;
		short partCount = compositeRanges[i * 2 + 1];
		short partOffset = compositeRanges[i * 2 + 0];
		int j = partOffset * 3;
		int end = (partOffset + partCount) * 3;
		while (j < end)
		{
			short partIdx = partData[j++];
			short partX = partData[j++];
			short partY = partData[j++];
			short partWidth = getWidth(partIdx);
			short partHeight = getHeight(partIdx);
			int left = (int)partX;
			int top = (int)partY;
			// Edges are inclusive: a part at x 5 with width 4 spans 5 to 8.
			int right = left + (int)partWidth - 1;
			int bottom = top + (int)partHeight - 1;
			if (left < min0)
				min0 = left;
			if (top < min1)
				min1 = top;
			if (right > max0)
				max0 = right;
			if (bottom > max1)
				max1 = bottom;
		}
		ret[off + 0] = (short)min0;
		ret[off + 1] = (short)min1;
		ret[off + 2] = (short)max0;
		ret[off + 3] = (short)max1;
	}
}
