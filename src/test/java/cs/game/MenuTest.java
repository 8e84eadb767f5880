/*
 * Drives menus by key. Down and up move the main list's selection, entry 45 opens menu 18 with six
 * rows, and its entry 61 opens text screen 8, which scrolls on down. Each right soft key then
 * steps back one menu: 8 to 18, then 16.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ScrollList;

public class MenuTest
{
	@Test
	public void keysMoveRunGoBackAndScroll() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		ScrollList main = m.currentScreen();
		Host.key(Host.DOWN);
		assertEquals(1, main.selected);
		Host.key(Host.UP);
		assertEquals(0, main.selected);
		Host.choose(45);
		Host.waitFor(() -> m.currentMenuID() == 18);
		assertEquals(6, m.currentScreen().count);
		Host.choose(61);
		// Waiting on menuLoaded as well means hasMoreBelow is read only once the text has loaded.
		Host.waitFor(() -> m.currentMenuID() == 8 && m.menuLoaded);
		ScrollList text = m.currentScreen();
		assertTrue(text.hasMoreBelow);
		Host.key(Host.DOWN);
		assertTrue(text.scrollOffset > 0);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 18);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
	}
}
