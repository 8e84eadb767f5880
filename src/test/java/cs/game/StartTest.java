/*
 * Starting the MIDlet must load the tiny font, the sprite atlas, object 26 and picture 1, read a
 * Demo-Time of 120 and stop at the sound question, menu 15. Its left soft key opens menu 16, where
 * "Buy the Game" (9998) and "More Games" (9997) are listed.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ScrollList;

public class StartTest
{
	@Test
	public void startsThroughEveryLoadStepToTheMainMenu() throws Exception
	{
		GameMidlet m = Host.start();
		// the sound question comes first, once every pack has loaded
		assertEquals(15, m.currentMenuID());
		assertNotNull(m.font_tiny);
		assertNotNull(m.atlasSpriteData);
		assertNotNull(m.getObject(26));
		assertNotNull(m.getPicture((short) 1));
		assertEquals("Demo-Time", 120, Integer.parseInt(m.getAppProperty("Demo-Time")));
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		ScrollList menu = m.currentScreen();
		assertEquals("Buy the Game", menu.getText(menu.indexOfValue(9998)));
		assertEquals("More Games", menu.getText(menu.indexOfValue(9997)));
		// The buy row is the one selected when menu 16 opens.
		assertEquals(9998, menu.getValue(menu.selected));
	}
}
