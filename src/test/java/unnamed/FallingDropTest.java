package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

/**
 * The falling drop game as the script sets it up: its settings, turning round, and the score
 * handed back at the end.
 */
public class FallingDropTest
{
	@Test
	public void theGameRunsOutOfItemsOrHitsItsCapAndTheScoreGoesBackToTheScript() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		GameScreen game = MiniGames.play(m, 3, 11);
		assertEquals(1, game.m_layoutMode);
		assertEquals(30, game.m_maxScore);
		assertEquals(11, game.m_totalSpawnCount);
		assertEquals("Falling fish", game.m_gameTitle);
		// the player rides along the bottom; the left soft key turns it round
		Host.key(Host.LEFT_SOFT);
		// A second press turns it back, so the run that follows starts as set up.
		Host.key(Host.LEFT_SOFT);
		// 30 is the cap, the same value as m_maxScore.
		MiniGames.assertDropGameEnds(m, game, "Falling fish", 30);
	}
}
