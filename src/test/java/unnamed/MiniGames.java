package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import cs.game.GameMidlet;
import cs.game.Host;

/**
 * Test helper for the mini-games of script 10003: starts the built-in episode with the hidden code
 * of menu 16 and, at its title, queues script 10003 as native 78 does, so leaving the title runs it
 * through GameState.runQueuedScript like any queued scene.
 */
public class MiniGames
{
	/** Runs script 10003 with this entry from the episode's title and waits for a screen of this type on top. */
	public static GameScreen play(GameMidlet m, int entry, int type) throws Exception
	{
		// Setting the queued script takes the same lock as key handling, so the two cannot
		// interleave.
		synchronized (GameMidlet.KEY_HANDLER_LOCK)
		{
			m.world.setQueuedScript(10003, entry);
		}
		// Leaving the title runs the queued script.
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> top(m).getType() == type);
		return top(m);
	}

	public static GameScreen top(GameMidlet m)
	{
		synchronized (GameMidlet.KEY_HANDLER_LOCK)
		{
			GameScreen s = m.world.topScreen();
			// With nothing pushed, the main screen counts as the top, so the type check in play is
			// made against it.
			return s == null ? m.world.mainScreen : s;
		}
	}

	/** Waits for the game to end and the scene to show the score handed back; returns the text shown. */
	public static String result(GameMidlet m) throws Exception
	{
		// Waits up to 60 s for the main screen to be back on top and to show the score line.
		waitFor(60000, () -> top(m) == m.world.mainScreen && m.world.mainScreen.m_bodyText.indexOf("you scored") >= 0);
		return m.world.mainScreen.m_bodyText;
	}

	public static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			// The deadline is checked only after the condition fails, so a condition true at the
			// deadline still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * A drop game ends when its items are used up or its score reaches the cap, and the scene shows the
	 * score within 0 and the cap.
	 */
	public static void assertDropGameEnds(GameMidlet m, GameScreen game, String title, int cap) throws Exception
	{
		String text = result(m);
		assertTrue(game.isTargetDropOver());
		// && binds before ||: either nothing is left or active, or the score reached the cap.
		assertTrue(game.m_remainingCount == 0 && game.m_activeCount == 0 || game.m_score == cap);
		assertTrue(game.m_score >= 0 && game.m_score <= cap);
		assertEquals(title + ": you scored " + game.m_score + ".", text);
	}
}
