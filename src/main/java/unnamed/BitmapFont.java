/*
 * Loads a bitmap font (a metrics header, a list of character codes, then the glyph images) and
 * lays out text with it. Widths and drawing index a 256-entry glyph table by character code, so
 * load must succeed before they are used. Every draw and measure call goes through layoutText,
 * which wraps words to a width, aligns each line, and applies scrolling, a height limit and a
 * character reveal limit. The truncated, overflowed and endReached flags record how the last
 * layout stopped. getWrappedHeight runs the same layout without drawing, and drawInRect uses it to
 * centre text vertically.
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	private int maxLineWidth;

	private boolean truncated;
	private boolean overflowed;
	private boolean endReached;
	private byte charGap;
	private byte spacing;
	private byte missingWidth;
	private byte lineHeight;
	private Image[] glyphs;

	public final boolean load(InputStream in)
	{
		Image[] tmp = null;
		try
		{
			DataInputStream din = new DataInputStream(in);
			// Header order is missingWidth, spacing, charGap, a short glyph count, then lineHeight.
			this.missingWidth = din.readByte();
			this.spacing = din.readByte();
			this.charGap = din.readByte();
			int numChars = din.readShort();
			this.lineHeight = din.readByte();
			// Code slot i names the character that image i belongs to. More than 256 codes
			// overflow this array, and the exception makes load return false.
			short[] codes = new short[256];
			for (int i = 0; i < numChars; i++)
			{
				// readByte is signed, so codes 128 to 255 arrive negative and are shifted back
				// into 0 to 255.
				int code = din.readByte();
				if (code < 0)
					code += 256;
				codes[i] = (short)code;
			}
			// The glyph images follow on the same stream, in the same order as the codes.
			tmp = GameMidlet.load(in);
			glyphs = new Image[256];
			// The glyph table is replaced before this check, so a failed image load leaves an
			// empty table.
			if (tmp == null)
				return false;
			for (int i = 0; i < numChars; i++)
				glyphs[codes[i]] = tmp[i];
			// missing letters fall back to the glyph of the other case
			for (int i = 65; i < 256; i++)
			{
				if (glyphs[i] == null)
				{
					char temp = (char)i;
					if (Character.isLowerCase(temp))
						temp = Character.toUpperCase(temp);
					else if (Character.isUpperCase(temp))
						temp = Character.toLowerCase(temp);
					// For example, a missing 'a' takes the glyph for 'A'. Characters with no case
					// map to themselves and stay empty, so they fall back to missingWidth and are
					// not drawn.
					glyphs[i] = glyphs[temp];
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			tmp = null;
		}
	}

	public boolean isTruncated()
	{
		return truncated;
	}

	public boolean isOverflowed()
	{
		return overflowed;
	}

	public boolean isEndReached()
	{
		return endReached;
	}

	public byte getCharGap()
	{
		return charGap;
	}

	public final short getSpacing()
	{
		return spacing;
	}

	public final short getLineHeight()
	{
		return lineHeight;
	}

	public final short getLineStep()
	{
		return (short)(lineHeight + spacing);
	}

	public int getHeightForLines(int lines)
	{
		// Spacing falls only between lines: 3 lines of height 10 with spacing 2 give 3 * 12 - 2 =
		// 34.
		if (lines == 0)
			return 0;
		else
			return (lines * (lineHeight + spacing)) - spacing;
	}

	public int getTextWidth(String s)
	{
		int width = 0;
		int maxWidth = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '\n')
			{
				if (width > maxWidth)
					maxWidth = width;
				width = 0;
			}
			else
			{
				width += getCharWidth(s.charAt(i)) + getCharGap();
			}
		}
		if (width > maxWidth)
			maxWidth = width;
		// Each character adds its width plus the gap, and one trailing gap is taken off the widest
		// line, so an empty string gives -charGap.
		return maxWidth - getCharGap();
	}

	public int getWrappedHeight(String s, int width)
	{
		// Measuring ignores the height limit, so the full wrapped height is returned.
		return layoutText(null, s, 0, 0, width, (short)1, 1024, 0, 32767, true);
	}

	public int draw(Graphics g, String s, int x, int y)
	{
		return layoutText(g, s, x, y, 1024, (short)1, 1024, 0, 32767, false);
	}

	public int draw(Graphics g, String s, int x, int y, int width)
	{
		return layoutText(g, s, x, y, width, (short)1, 1024, 0, 32767, false);
	}

	public int draw(Graphics g, String s, int x, int y, int width, short align)
	{
		return layoutText(g, s, x, y, width, align, 1024, 0, 32767, false);
	}

	public int draw(Graphics g, String s, int x, int y, int width, short align, int height)
	{
		return layoutText(g, s, x, y, width, align, height, 0, 32767, false);
	}

	public int drawChar(Graphics g, char c, int x, int y)
	{
		if (glyphs[c] == null)
			return missingWidth;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the glyph's top-left corner.
		g.drawImage(glyphs[c], x, y, 20);
		return glyphs[c].getWidth();
	}

	public int getCharWidth(char c)
	{
		if (glyphs[c] == null)
			return missingWidth;
		else
			return glyphs[c].getWidth();
	}

	public int drawInRect(Graphics g, String s, short[] rect)
	{
		// rect holds x, y, width and height. Half the slack between the rect height and the
		// wrapped height is added to y, and align 3 centres each line horizontally.
		return draw(g, s, (int)rect[0], (int)rect[1] + ((int)rect[3] - getWrappedHeight(s, (int)rect[2])) / 2, (int)rect[2], (short)3);
	}

	public int drawInRectStart(Graphics g, String s, short[] rect)
	{
		// Uses the same vertical centring, but align 1 takes the default left alignment.
		return draw(g, s, (int)rect[0], (int)rect[1] + ((int)rect[3] - getWrappedHeight(s, (int)rect[2])) / 2, (int)rect[2], (short)1);
	}

	public int layoutText(Graphics g, String s, int x, int y, int width, short align, int height, int scroll, int revealLimit)
	{
		return layoutText(g, s, x, y, width, align, height, scroll, revealLimit, false);
	}

	public int layoutText(Graphics g, String s, int x, int y, int width, short align, int height, int scroll, int revealLimit, boolean measure)
	{
		// With no Graphics there is nothing to draw on, so the call only measures.
		if (g == null)
			measure = true;
		// Empty text returns before the flags are cleared, so they keep the previous call's
		// values.
		if (s.length() == 0)
			return 0;
		truncated = false;
		overflowed = false;
		endReached = false;
		int lineCount = 0;
		maxLineWidth = 0;
		int length = s.length();
		int left = x;
		int right = left + width;
		int top = y;
		int bottom;
		if (measure)
		{
			bottom = y;
		}
		else
		{
			bottom = y + height;
			// Scroll counts whole line steps. Scroll 2 with lineHeight 10 and spacing 2 starts 24
			// pixels above y, and those lines are still laid out and counted but not drawn.
			y -= scroll * (lineHeight + spacing);
		}
		int lineWidth = 0;
		int lineStart = 0;
		int breakPos = 0;
		boolean done = false;
		int lineEnd = breakPos;
		while (!done)
		{
			boolean lineComplete = false;
			int i = breakPos;
			// skip leading spaces of the line
			for (; i < length && s.charAt(i) == ' '; i++)
			{
			}
			// Only spaces remain, so no further line is counted.
			if (i == length)
			{
				lineComplete = true;
				done = true;
				endReached = true;
			}
			lineStart = i;
			breakPos = i;
			while (!lineComplete)
			{
				// A newline ends the line without taking any width, and the next scan starts just
				// after it.
				if (s.charAt(i) == '\n')
				{
					lineComplete = true;
					lineEnd = i;
					breakPos = i + 1;
				}
				if (!lineComplete)
				{
					int w = getCharWidth(s.charAt(i));
					if (x + w > right)
					{
						// wrap at the last space of the line, else at this char
						int j = i;
						boolean found = false;
						// Stops at breakPos, so a line with no space is cut at the overflowing
						// char; that char begins the next line, unless it alone is wider than the
						// line, when it is taken on this one.
						while (j != breakPos && !found)
						{
							if (s.charAt(j) == ' ')
							{
								lineEnd = j;
								breakPos = j;
								lineComplete = true;
								found = true;
							}
							else
							{
								j--;
							}
						}
						if (!found)
						{
							if (i == breakPos)
								i++;
							lineEnd = i;
							breakPos = i;
							lineComplete = true;
						}
					}
					else
					{
						x += w + getCharGap();
						i++;
						// Running out of text completes the last line and ends the layout.
						if (i >= s.length())
						{
							lineEnd = i;
							lineComplete = true;
							done = true;
							endReached = true;
						}
					}
				}
				if (!lineComplete)
					continue;
				// Lines still above top after scrolling skip drawing but still advance y.
				if (y >= top)
				{
					lineWidth = 0;
					// The width is recomputed from the chosen span, with gaps only between
					// characters, so alignment ignores the trailing gap that the pen position
					// carries.
					for (int j = lineStart; j < lineEnd; j++)
					{
						lineWidth += getCharWidth(s.charAt(j));
						if (j + 1 != lineEnd)
							lineWidth += getCharGap();
					}
					if (lineWidth > maxLineWidth)
						maxLineWidth = lineWidth;
					int lineX = left;
					// align 2 right-aligns the line, 3 centres it, and any other value keeps it at
					// the left.
					switch (align)
					{
					case 2:
						lineX = right - lineWidth;
						break;
					case 3:
						int lineCenter = left + (right - left) / 2;
						int lineHalfWidth = lineWidth / 2;
						lineX = lineCenter - lineHalfWidth;
					}
					for (int j = lineStart; j < lineEnd; j++)
					{
						// revealLimit counts each character laid out, spaces included. Once it
						// runs out, nothing more is drawn, layout stops after this line, and
						// truncated is set.
						revealLimit--;
						if (revealLimit < 0)
						{
							lineComplete = true;
							done = true;
							truncated = true;
						}
						else
						{
							int w = getCharWidth(s.charAt(j));
							char c = s.charAt(j);
							if (c != ' ')
							{
								if (!measure)
									drawChar(g, c, lineX, y);
							}
							lineX += w + getCharGap();
						}
					}
				}
				y += lineHeight + spacing;
				x = left;
				lineCount++;
				if (!measure)
				{
					// In draw mode, layout stops once the next line would not fit. For example,
					// with bottom 100 and lineHeight 10, it stops as soon as y passes 90.
					if (y + lineHeight > bottom)
					{
						done = true;
						overflowed = true;
					}
				}
			}
		}
		if (measure)
		{
			// For example, 3 lines with lineHeight 10 and spacing 2 give 34. Lines above top count
			// too, since measuring applies no scroll.
			lineWidth = lineCount * (lineHeight + spacing);
			if (lineWidth > 0)
				lineWidth -= spacing;
			return lineWidth;
		}
		else
		{
			// This includes the spacing after the last line and is reduced by any scroll: 2 lines
			// of step 12 give 24 with no scroll and 12 with scroll 1.
			return y - top;
		}
	}
}
