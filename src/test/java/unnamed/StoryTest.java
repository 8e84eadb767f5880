package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

/** The built-in episode's story: paged text, the name keyboard, choices, stats and variables. */
public class StoryTest
{
	GameMidlet m;
	GameState w;
	int pageTurns;

	@Test
	public void storyWithNameChoicesStatsAndVariables() throws Exception
	{
		m = Host.startEpisode();
		w = m.world;
		Host.key(Host.LEFT_SOFT);
		// The first left soft key leaves the title.
		Host.waitFor(() -> w.mainScreen.m_bodyText.startsWith("The last ferry"));
		// the text is longer than its box: the left soft key reveals it, then turns the pages
		advanceUntil(() -> w.topScreen().getType() == 15);
		assertTrue("pages turned", pageTurns > 0);

		GameScreen keyboard = w.topScreen();
		// The same route to focus 2 is used again below: DOWN from 0, RIGHT from 1.
		while (focus(keyboard) == 0)
			Host.key(Host.DOWN);
		if (focus(keyboard) == 1)
			Host.key(Host.RIGHT);
		// Confirms before any letter is typed.
		Host.key(Host.LEFT_SOFT);
		assertEquals("the empty-name notice", 3, focus(keyboard));
		Host.key(Host.LEFT_SOFT);
		Host.key(Host.UP);
		Host.key(Host.LEFT_SOFT);
		Host.key(Host.RIGHT);
		Host.key(Host.LEFT_SOFT);
		// Three letters are typed here; the first comes out upper case and the next lower case, as
		// asserted below.
		Host.key(Host.LEFT_SOFT);
		// m_nameText is read by reflection, and field makes it accessible.
		String typed = (String) field(keyboard, "m_nameText");
		assertEquals(3, typed.length());
		assertTrue(typed, Character.isUpperCase(typed.charAt(0)) && Character.isLowerCase(typed.charAt(1)));
		// The right soft key removes the last letter, leaving the first two as the name.
		Host.key(Host.RIGHT_SOFT);
		String name = typed.substring(0, 2);
		assertEquals(name, field(keyboard, "m_nameText"));
		while (focus(keyboard) != 2)
			Host.key(focus(keyboard) == 1 ? Host.RIGHT : Host.DOWN);
		Host.key(Host.LEFT_SOFT);

		Host.waitFor(() -> w.mainScreen.m_bodyText.contains("Thank you, " + name + "!"));
		advanceUntil(() -> w.mainScreen.m_bodyText.equals(name + ": courage 3, oil 5. The stair waits."));
		// the stair: a timed choice; the first answer adds courage and costs oil, shown in the HUD
		advanceUntil(() -> w.topScreen().getType() == 1);
		Host.key(Host.LEFT_SOFT);
		// The first answer takes courage from 3 to 5 (item 1) and oil from 5 to 3 (item 2), as the
		// later text shows.
		Host.waitFor(() -> w.getListItem(1) == 5 && w.getListItem(2) == 3);
		assertEquals(2, w.statCount);
		advanceUntil(() -> w.mainScreen.m_bodyText.startsWith("Your heart is pounding"));
		assertTrue(m.hudVisible);
		// the lens: stopped by the player; the colour goes through a variable into the next texts
		advanceUntil(() -> w.topScreen().getType() == 1);
		Host.key(Host.LEFT_SOFT);
		advanceUntil(() -> w.mainScreen.m_bodyText.contains("light sweeps the water"));
		String colour = w.getVar("#colour");
		assertTrue(colour, colour.equals("red") || colour.equals("green") || colour.equals("white"));
		assertEquals("The " + colour + " light sweeps the water. Courage 5, oil left 3.", w.mainScreen.m_bodyText);
		advanceUntil(() -> w.mainScreen.m_bodyText.contains("turns towards the " + colour + " light"));
		assertTrue(w.mainScreen.m_bodyText.contains(name + " counts them in"));
		// the last choice ends the scene and the night
		advanceUntil(() -> w.topScreen().getType() == 1);
		Host.key(Host.LEFT_SOFT);
		// Either mode is taken as the end of the night.
		advanceUntil(() -> w.gameMode == 10 || w.gameMode == 2);
	}

	/** Presses the left soft key until the condition holds, counting page turns of the story text. */
	void advanceUntil(BooleanSupplier done) throws Exception
	{
		// At most 100 presses 200 ms apart, about 20 s, before the final assert.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			// the first line of the page
			int line = w.mainScreen.m_pageFirstLine;
			Host.key(Host.LEFT_SOFT);
			Thread.sleep(200);
			// Only a move of the first shown line counts as a turn; a press that just reveals more
			// of a page leaves it.
			if (w.mainScreen.m_pageFirstLine > line)
				pageTurns++;
		}
		assertTrue(done.getAsBoolean());
	}

	static int focus(GameScreen keyboard) throws Exception
	{
		return ((Number) field(keyboard, "m_keyboardFocus")).intValue();
	}

	static Object field(Object o, String name) throws Exception
	{
		// Looked up on GameScreen itself, so only fields GameScreen declares, not inherited ones.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
