/*
 * Drives two main-menu items. Item 9997 opens mode 112, and its right soft key returns to menu 16
 * without ending the MIDlet. Item 9998 opens mode 111, and its left soft key ends the MIDlet.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class BuyTest
{
	@Test
	public void moreGamesReturnsAndBuyEndsTheMidlet() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		Host.choose(9997);
		Host.waitFor(() -> m.mode == 112);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 16);
		assertFalse(m.endApp);
		Host.choose(9998);
		Host.waitFor(() -> m.mode == 111);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.endApp);
	}
}
