/*
 * Starts mini-game 5 of the episode with 11 through MiniGames.play and checks its layout mode 3,
 * cap 25, 11 spawns and title. Two left soft presses must reverse m_moveDir and then restore it
 * before MiniGames.assertDropGameEnds plays the game out.
 */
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
		MiniGames.assertDropGameEnds(m, game, "The turning lamp", 25);
	}
}
