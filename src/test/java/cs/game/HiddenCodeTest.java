package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HiddenCodeTest
{
	@Test
	public void codeOnTheMainMenuStartsTheBuiltInEpisode() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		for (char c : "84836316".toCharArray())
			Host.key(c);
		Host.waitFor(() -> m.mode == 1);
		assertSame(m.rt, m.dly);
		// the episode's set-up ran and its title card waits for a key
		Host.waitFor(() -> m.world.gameMode == 6);
		assertFalse(m.world.isNewGame);
	}
}
