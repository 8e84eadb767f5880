package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

public class SideDropTest
{
	@Test
	public void theGameRunsOutOfItemsOrHitsItsCapAndTheScoreGoesBackToTheScript() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		GameScreen game = MiniGames.play(m, 4, 11);
		assertEquals(2, game.m_layoutMode);
		assertEquals(20, game.m_maxScore);
		assertEquals(11, game.m_totalSpawnCount);
		assertEquals("Gulls over the pier", game.m_gameTitle);
		// the player rides up and down the middle; the left soft key turns it round
		Host.key(Host.LEFT_SOFT);
		Host.key(Host.LEFT_SOFT);
		// No more keys are pressed: the game has to end on its own inside the 60 s that result
		// waits.
		MiniGames.assertDropGameEnds(m, game, "Gulls over the pier", 20);
	}
}
