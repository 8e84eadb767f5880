/*
 * Checks the rules under the menus on objects made directly. A MIDlet is started to its main menu
 * once for the class, for its fonts. The tests cover a ListMenu mode reset to 1, a grouped
 * ScrollList's first insert, wrapping when a letter is wider than the line, and where
 * drawInRectStart puts text in its box.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

/** The rules under the menus and their texts: list modes, rows put in a paged list, text wrapped and placed in its box. */
public class MenuRulesTest
{
	static GameMidlet m;

	@BeforeClass
	public static void start() throws Exception
	{
		m = Host.startToMenu();
	}

	@Test
	public void aListGoesBackToMenuMode1AndTakesRowsBeforeItsFirstPaging() throws Exception
	{
		ListMenu menu = new ListMenu();
		menu.font = m.my_menu_font;
		// Going through mode 4 first shows that a later setMode(1) replaces it.
		menu.setMode((byte) 4);
		menu.setMode((byte) 1);
		assertEquals(1, menu.getMode());
		ScrollList list = new ScrollList();
		// A grouped list that has never been paged must still store a row inserted at index 0.
		list.setGrouped(true);
		list.insertAt(0, -1, "row");
		assertEquals("row", list.getText(0));
	}

	/**
	 * The timeout fails the test if wrapping never ends. At width 1 each letter needs its own
	 * line, so "ab" must be as tall as "a\nb" at width 100.
	 */
	@Test(timeout = 10000)
	public void aLetterWiderThanTheLineTakesALineOfItsOwn()
	{
		assertEquals(m.font_small.getWrappedHeight("a\nb", 100), m.font_small.getWrappedHeight("ab", 1));
	}

	@Test
	public void textAtTheStartOfABoxBeginsAtItsLeftEdge()
	{
		// A new mutable image starts white, so any other pixel is ink, and each must lie at x >=
		// 100, the left edge of the box {100, 0, 100, 20}.
		Image image = Image.createImage(240, 20);
		Graphics g = image.getGraphics();
		m.font_small.drawInRectStart(g, "Score:1", new short[] { 100, 0, 100, 20 });
		int[] row = new int[240];
		boolean inBox = false;
		for (int y = 0; y < 20; y++)
		{
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
				if ((row[x] & 0xffffff) != 0xffffff)
				{
					assertTrue("drawn at x " + x, x >= 100);
					inBox = true;
				}
		}
		assertTrue(inBox);
	}
}
