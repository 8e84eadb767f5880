package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest
{
	@Test
	public void gameMenuHelpAndQuit() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		for (char c : "84836316".toCharArray())
			Host.key(c);
		Host.waitFor(() -> m.mode == 1 && m.world.gameMode == 6);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.world.gameMode == 1);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 28);
		Host.choose(53);
		Host.waitFor(() -> m.currentMenuID() == 23);
		Host.choose(54);
		Host.waitFor(() -> m.mode == 1);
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
	}
}
