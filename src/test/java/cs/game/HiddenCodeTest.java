package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HiddenCodeTest
{
	@Test
	public void codeOnTheMainMenuStartsTheBuiltInEpisode() throws Exception
	{
		// the episode's set-up ran and its title card waits for a key
		GameMidlet m = Host.startEpisode();
		// The built-in episode reads from the same archive as rt.
		assertSame(m.rt, m.dly);
		assertFalse(m.world.isNewGame);
	}
}
