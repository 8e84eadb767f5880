/*
 * Draws one picture: either a plain Image or a numbered frame of a SpriteSet. setFrame switches to
 * the sheet, while setImage only stores an image that is used when no frame is set. Every other
 * drawing method ends in draw, so both sources behave alike.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame
{

	static boolean	enabled	= false;

	private SpriteSet	sheet;
	private Image				image;
	private boolean				useSheet;
	private short					frameIndex;

	public void setImage(Image image)
	{
		this.image = image;
	}

	public void setFrame(SpriteSet sheet, int frame)
	{
		this.sheet = sheet;
		frameIndex = (short) frame;
		useSheet = true;
	}

	public int getWidth()
	{
		if (useSheet)
			return sheet.getWidth(frameIndex);
		return image.getWidth();
	}

	public int getHeight()
	{
		if (useSheet)
			return sheet.getHeight(frameIndex);
		return image.getHeight();
	}

	public void draw(Graphics g, int x, int y)
	{
		if (useSheet)
			sheet.paint(g, frameIndex, x, y, true);
		else
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		return;
	}

	/**
	 * Moves the corner back by the full or half frame size. A 40 by 20 frame at (100, 50) with
	 * HCENTER | VCENTER draws at (80, 40).
	 */
	public void drawAligned(Graphics g, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= getWidth() / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= getWidth();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= getHeight() / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= getHeight();
		draw(g, x, y);
	}

	/**
	 * Draws the frame at x - clipx so that the window clipx, clipy, clipw, cliph lands at (x, y).
	 * When x is left of the clip, the window is trimmed: with clip x 10, x 4, clipx 0 and clipw
	 * 30, it becomes x 10, clipx 6, clipw 24, and the frame is still drawn at 4. The old clip is
	 * restored afterwards because clipRect only narrows it.
	 */
	public void drawClipped(Graphics g, int x, int y, int clipx, int clipy, int clipw, int cliph)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (x < cx)
		{
			clipw -= cx - x;
			clipx += cx - x;
			x = cx;
		}
		if (y < cy)
		{
			cliph -= cy - y;
			clipy += cy - y;
			y = cy;
		}
		g.clipRect(x, y, clipw, cliph);
		draw(g, x - clipx, y - clipy);
		g.setClip(cx, cy, cw, ch);
	}

	public void drawClippedOffset(Graphics g, int x, int y, int clipx, int clipy, int clipw,
			int cliph)
	{
		if (useSheet)
			drawClipped(g, x, y, clipx - sheet.getOffsetX(frameIndex), clipy - sheet
					.getOffsetY(frameIndex), clipw, cliph);
		else
			drawClipped(g, x, y, clipx, clipy, clipw, cliph);
	}

	public void drawAtOffset(Graphics g, int x, int y)
	{
		if (useSheet)
			draw(g, x + sheet.getOffsetX(frameIndex), y + sheet.getOffsetY(frameIndex));
		else
			draw(g, x, y);
	}

	/**
	 * Fills an area x2 wide and y2 high with tiles, cutting the last row and column short: width
	 * 50 with 20-wide tiles gives 20, 20 and 10. Sheet frames with a negative index tile over
	 * their bounds joined with the origin.
	 */
	public void tileRegion(Graphics g, int x, int y, int x2, int y2)
	{
		int newx, tilex, tilew, tiley, newy, tileh;
		if (useSheet && frameIndex < 0)
		{
			// tile size covers both the origin and the frame bounds
			short[] bounds = sheet.getBounds(frameIndex);
			newx = Math.min(0, bounds[0]);
			tilex = Math.max(0, bounds[0] + bounds[2]);
			newy = Math.min(0, bounds[1]);
			tiley = Math.max(0, bounds[1] + bounds[3]);
			tilew = tilex - newx + 1;
			tileh = tiley - newy + 1;
			tilex = x - newx;
			newy = y - newy;
		}
		else
		{
			tilew = getWidth();
			tileh = getHeight();
			tilex = x;
			newy = y;
		}
		for (int i = x2; i > 0; i -= tilew)
		{
			tiley = newy;
			int w = Math.min(tilew, i);
			for (int j = y2; j > 0; j -= tileh)
			{
				int h = Math.min(tileh, j);
				drawClipped(g, tilex, tiley, 0, 0, w, h);
				tiley += h;
			}
			tilex += w;
		}
	}

	/**
	 * Tiles at the frame's own size through drawClippedOffset.
	 */
	public void tileImage(Graphics g, int x, int y, int x2, int y2)
	{
		int tilex = x;
		int tilew;
		for (int i = x2; i > 0; i -= tilew)
		{
			int tiley = y;
			tilew = Math.min(getWidth(), i);
			int tileh;
			for (int j = y2; j > 0; j -= tileh)
			{
				tileh = Math.min(getHeight(), j);
				drawClippedOffset(g, tilex, tiley, 0, 0, tilew, tileh);
				tiley += tileh;
			}
			tilex += tilew;
		}
	}
}
