package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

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
		Host.key(Host.LEFT_SOFT);
		String text = MiniGames.result(m);
		assertTrue(game.isTargetDropOver());
		assertTrue(game.m_remainingCount == 0 && game.m_activeCount == 0 || game.m_score == 30);
		assertTrue(game.m_score >= 0 && game.m_score <= 30);
		assertEquals("Falling fish: you scored " + game.m_score + ".", text);
	}
}
