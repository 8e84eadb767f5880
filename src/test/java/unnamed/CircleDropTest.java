package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

public class CircleDropTest
{
	@Test
	public void theGameRunsOutOfItemsOrHitsItsCapAndTheScoreGoesBackToTheScript() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		GameScreen game = MiniGames.play(m, 5, 11);
		assertEquals(3, game.m_layoutMode);
		assertEquals(25, game.m_maxScore);
		assertEquals(11, game.m_totalSpawnCount);
		assertEquals("The turning lamp", game.m_gameTitle);
		// the player circles the centre; the left soft key turns it round
		int dir = game.m_moveDir;
		Host.key(Host.LEFT_SOFT);
		assertEquals(-dir, game.m_moveDir);
		Host.key(Host.LEFT_SOFT);
		assertEquals(dir, game.m_moveDir);
		String text = MiniGames.result(m);
		assertTrue(game.isTargetDropOver());
		assertTrue(game.m_remainingCount == 0 && game.m_activeCount == 0 || game.m_score == 25);
		assertTrue(game.m_score >= 0 && game.m_score <= 25);
		assertEquals("The turning lamp: you scored " + game.m_score + ".", text);
	}
}
