/*
 * Walks the built-in episode's in-game menus and checks the continue rule. Item 5 of menu 17 is
 * disabled on a fresh record store. Once the game is quit through menu 23, the same item resumes
 * it with gameMode 2 and isNewGame false.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest
{
	@Test
	public void gameMenuHelpAndQuit() throws Exception
	{
		// a fresh install has no game to continue
		GameMidlet m = Host.startToMenu();
		Host.choose(40);
		Host.waitFor(() -> m.currentMenuID() == 17);
		// Items are found by value, not position, so this checks the row holding value 5.
		assertFalse(m.currentScreen().isEnabled(m.currentScreen().indexOfValue(5)));
		Host.choose(24);
		Host.waitFor(() -> m.currentMenuID() == 16);
		Host.startEpisode(m);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.world.gameMode == 1);
		// key 1: the zones of the saved choice (the keeper's log), a zone's entries, back to the game
		Host.key('1');
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 27);
		assertEquals("The lighthouse", m.currentScreen().getText(m.currentScreen().indexOfValue(-3001)));
		Host.choose(-3001);
		Host.waitFor(() -> m.currentMenuID() == 14);
		assertEquals("The lighthouse", m.currentScreen().title);
		assertEquals(3, m.currentScreen().count);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.mode == 1);
		// Right soft opens menu 28. Item 53 opens menu 23, where 54 goes back to play and 60 quits
		// to the main menu.
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 28);
		Host.choose(53);
		Host.waitFor(() -> m.currentMenuID() == 23);
		Host.choose(54);
		Host.waitFor(() -> m.mode == 1);
		// '#' opens menu 9, which right soft closes back to mode 1.
		Host.key('#');
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 9);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.mode == 1);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 28);
		Host.choose(53);
		Host.waitFor(() -> m.currentMenuID() == 23);
		Host.choose(60);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 16);
		// the game quit from is there to continue
		Host.choose(40);
		Host.waitFor(() -> m.currentMenuID() == 17);
		Host.choose(5);
		Host.waitFor(() -> m.mode == 1 && m.world.gameMode == 2);
		assertFalse(m.world.isNewGame);
	}
}
