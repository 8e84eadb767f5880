package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A layout object of resource 15: a frame of numbered areas placed against the frame's rectangle.
 * Each area has two corners; each corner lies at a percentage of the frame's width and height
 * (its anchor: 0 the left/top edge, 100 the right/bottom edge, 50 the middle) plus a pixel offset.
 * An area shows nothing, an atlas cell, a picture or a colour from the constants, and can be
 * shown or hidden. Areas are painted in their order, so later areas lie on top.
 * <p>
 * Resource 15 (read by GameMidlet.loadLevel; all numbers big-endian, as DataInputStream reads):
 * 
 * <pre>
 * byte    atlas count, byte picture count (the slots setAtlas/setPicture fill later)
 * byte    constant count n, then n ints (the constants; fill colours are 0xRRGGBB)
 * short   object count, then every object as Sprite.load reads it:
 *   short   baseWidth   design width of the frame
 *   short   baseHeight  design height of the frame
 *   byte    area count; the areas follow, numbered 0, 1, 2, ... in this order:
 *     byte    kind        0 nothing (only a place), 1 atlas cell, 2 picture, 3 fill colour
 *     byte    flags       bit 0: shown at start
 *     short   x1, y1      offset of the top-left corner
 *     short   ax1, ay1    anchor of the top-left corner, percent of the frame's width, height
 *     short   x2, y2      offset of the bottom-right corner (exclusive)
 *     short   ax2, ay2    anchor of the bottom-right corner
 *     kind 1: byte atlas, short cell (negative: a composite), byte align
 *     kind 2: byte picture, byte align
 *     kind 3: byte constant (index of the colour)
 * </pre>
 * 
 * So the area's left edge is x1 + width * ax1 / 100 and its right edge x2 + width * ax2 / 100; an
 * area anchored at 0 on the left and 100 on the right grows with the frame. Align 0 tiles the
 * cell or picture over the whole area; any other value is a Graphics anchor (LEFT, HCENTER,
 * RIGHT, TOP, VCENTER, BOTTOM; missing bits count as LEFT and TOP) that places one copy inside
 * the area. A missing picture (null) draws nothing.
 */
public class Sprite
{
	public int baseWidth;
	public int baseHeight;
	public int width;
	public int height;
	private int x;
	private int y;
	private GameMidlet midlet;
	private byte[] kinds;
	private byte[] flags;
	private short[] frameData;
	private short[] sources;
	private int[] bits;
	private short[] rect = new short[4];

	/**
	 * Reads one object (see the format above); the frame starts at (0, 0) in its design size.
	 */
	public void load(GameMidlet midlet, DataInputStream in) throws IOException
	{
		this.midlet = midlet;
		baseWidth = in.readShort();
		baseHeight = in.readShort();
		// The count is read as a signed byte, so at most 127 areas can be read.
		int count = in.readByte();
		kinds = new byte[count];
		flags = new byte[count];
		// There are eight corner values per area, in file order: x1, y1, ax1, ay1, x2, y2, ax2,
		// ay2.
		frameData = new short[count * 8];
		// Each area keeps three source values: atlas or picture or constant, cell, align.
		sources = new short[count * 3];
		for (int i = 0; i < count; i++)
		{
			kinds[i] = in.readByte();
			flags[i] = in.readByte();
			for (int j = 0; j < 8; j++)
				frameData[i * 8 + j] = in.readShort();
			switch (kinds[i])
			{
			case 1:
				sources[i * 3 + 0] = in.readByte();
				sources[i * 3 + 1] = in.readShort();
				sources[i * 3 + 2] = in.readByte();
				break;
			case 2:
				// A picture area has no cell, so slot 1 stays 0.
				sources[i * 3 + 0] = in.readByte();
				sources[i * 3 + 2] = in.readByte();
				break;
			case 3:
				sources[i * 3 + 0] = in.readByte();
				break;
			}
		}
		// The visibility bits are not made here. allocBits must run before paint or setVisible,
		// since bits is null until then.
		reset();
	}

	/**
	 * Allocates one visibility bit per area and sets it from the area's start flag.
	 */
	public void allocBits(GameMidlet midlet)
	{
		// Each int holds 32 areas: 33 areas need (33 + 31) / 32 = 2 ints.
		bits = new int[(kinds.length + 31) / 32];
		for (int i = 0; i < kinds.length; i++)
			setVisible(i, (flags[i] & 1) != 0);
	}

	/**
	 * Shows or hides one area; hidden areas are skipped by paint and paintAt.
	 */
	public void setVisible(int area, boolean visible)
	{
		if (visible)
			bits[area >> 5] |= 1 << (area & 31);
		else
			bits[area >> 5] &= ~(1 << (area & 31));
	}

	private boolean isVisible(int area)
	{
		return (bits[area >> 5] & 1 << (area & 31)) != 0;
	}

	/**
	 * Puts the frame back at (0, 0) in its design size.
	 */
	public void reset()
	{
		setRect(0, 0, baseWidth, baseHeight);
	}

	public void setRect(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/**
	 * Writes x, y, width and height of the area, on screen, for the current rectangle. A frame
	 * of width 240 gives an area with corners (4, 0%) and (-4, 100%) x 4 and width 232.
	 */
	public void computeBounds(int area, short[] out)
	{
		int i = area * 8;
		// Integer division truncates: a 50% anchor on width 241 gives 120.
		int left = frameData[i + 0] + width * frameData[i + 2] / 100;
		int top = frameData[i + 1] + height * frameData[i + 3] / 100;
		int right = frameData[i + 4] + width * frameData[i + 6] / 100;
		int bottom = frameData[i + 5] + height * frameData[i + 7] / 100;
		// The results are cut to 16 bits, like the data they came from.
		out[0] = (short)(x + left);
		out[1] = (short)(y + top);
		// The right and bottom edges are exclusive, so the size is their difference.
		out[2] = (short)(right - left);
		out[3] = (short)(bottom - top);
	}

	/**
	 * Sets the frame's width and height so that the area gets w x h; -1 keeps that side, and so
	 * does an area whose two corners share one anchor (its size does not follow the frame).
	 */
	public void fitSize(int area, int w, int h)
	{
		int i = area * 8;
		if (w != -1 && frameData[i + 6] != frameData[i + 2])
			width = (w - frameData[i + 4] + frameData[i + 0]) * 100
					/ (frameData[i + 6] - frameData[i + 2]);
		if (h != -1 && frameData[i + 7] != frameData[i + 3])
			height = (h - frameData[i + 5] + frameData[i + 1]) * 100
					/ (frameData[i + 7] - frameData[i + 3]);
	}

	/**
	 * Replaces the area's corners (x1, y1, ax1, ay1, x2, y2, ax2, ay2, as in the data); -9999
	 * keeps a value.
	 */
	public void setFrameData(int area, int x1, int y1, int ax1, int ay1, int x2, int y2, int ax2,
			int ay2)
	{
		// -9999 is the keep marker, so that value itself cannot be set.
		int[] values = { x1, y1, ax1, ay1, x2, y2, ax2, ay2 };
		for (int j = 0; j < 8; j++)
			if (values[j] != -9999)
				frameData[area * 8 + j] = (short)values[j];
	}

	public void paint(Graphics g)
	{
		paintAt(g, 0, 0);
	}

	/**
	 * Paints the shown areas with the frame moved by (dx, dy); computeBounds plus (dx, dy) is where
	 * an area appears.
	 */
	public void paintAt(Graphics g, int dx, int dy)
	{
		for (int i = 0; i < kinds.length; i++)
			if (isVisible(i))
				paintArea(g, i, dx, dy);
	}

	/**
	 * Paints the one area, shown or not, over what is already drawn.
	 */
	public void paintSingleArea(Graphics g, int area)
	{
		paintArea(g, area, 0, 0);
	}

	private void paintArea(Graphics g, int area, int dx, int dy)
	{
		computeBounds(area, rect);
		// dx and dy move only the painting, not computeBounds' result.
		int ax = rect[0] + dx;
		int ay = rect[1] + dy;
		int i = area * 3;
		ImageFrame frame;
		switch (kinds[area])
		{
		case 1:
			frame = midlet.getAtlasPicture(sources[i + 0], sources[i + 1]);
			break;
		case 2:
			frame = midlet.getPicture(sources[i + 0]);
			break;
		case 3:
			// The colour is a constant used as is, 0xRRGGBB.
			g.setColor(midlet.getConstant(sources[i + 0]));
			g.fillRect(ax, ay, rect[2], rect[3]);
			return;
		default:
			return;
		}
		if (frame == null)
			return;
		int align = sources[i + 2];
		if (align == 0)
		{
			frame.tileImage(g, ax, ay, rect[2], rect[3]);
			return;
		}
		// HCENTER is tested before RIGHT, so both bits together centre the picture.
		if ((align & Graphics.HCENTER) != 0)
			ax += (rect[2] - frame.getWidth()) / 2;
		else if ((align & Graphics.RIGHT) != 0)
			ax += rect[2] - frame.getWidth();
		if ((align & Graphics.VCENTER) != 0)
			ay += (rect[3] - frame.getHeight()) / 2;
		else if ((align & Graphics.BOTTOM) != 0)
			ay += rect[3] - frame.getHeight();
		frame.drawAtOffset(g, ax, ay);
	}
}
