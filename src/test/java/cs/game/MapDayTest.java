package cs.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameState;

/**
 * The built-in episode from the hidden code through the story to the map, a place entered and
 * played (the slot advances), travel, and the end of the day with its save.
 */
public class MapDayTest
{
	/**
	 * Place indexes, as currentPlace and targetPlace hold them.
	 */
	static final int HARBOUR = 0, LIGHTHOUSE = 1, FAIR = 2, INN = 3;

	GameMidlet m;
	GameState w;
	/** the game modes seen, sampled while the test runs */
	final Set<Integer> modes = ConcurrentHashMap.newKeySet();

	@Test
	public void playsTheStoryThenADayOnTheMap() throws Exception
	{
		m = Host.startEpisode();
		w = m.world;
		// Modes such as the preview can last less than the 150 ms between checks in play, so this
		// thread records the mode every 5 ms.
		Thread sampler = new Thread(() -> {
			while (true)
			{
				modes.add((int) w.gameMode);
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					// Interruption is the only way out of the loop.
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the test ends.
		sampler.setDaemon(true);
		sampler.start();

		// the story; its night ends (native 48): the preview, the curtain and clock, the save, the morning
		play(() -> w.gameMode == 2 && w.weekIndex == 1);
		assertTrue(modes.toString(), modes.contains(4) && modes.contains(10));
		assertEquals(0, w.dayIndex);
		assertEquals("the night was spent with Mara", LIGHTHOUSE, w.currentPlace);
		assertEquals(INN, w.targetPlace);
		assertSaved(1);
		assertEquals("Saturday Oct. 30", w.formatTimeLine(w.weekIndex, GameState.slotStartMinutes[w.dayIndex]));
		// 1620 minutes is 27:00, so day 1 at that time falls in the early hours of Sunday.
		assertEquals("Sunday Oct. 31", w.formatTimeLine(1, 1620));
		// 480 minutes on day 3 is 8:00 on Monday.
		assertEquals("Monday Nov. 1", w.formatTimeLine(3, 480));
		assertFalse(w.canAct(LIGHTHOUSE));
		assertFalse(w.isAvailable(FAIR));

		// left and right pick the nearest place by weight, skipping the fair, and wrap at the ends
		mapKey(Host.LEFT);
		assertEquals(INN, w.currentPlace);
		mapKey(Host.LEFT);
		assertEquals(HARBOUR, w.currentPlace);
		mapKey(Host.LEFT);
		assertEquals(LIGHTHOUSE, w.currentPlace);
		mapKey(Host.RIGHT);
		assertEquals(HARBOUR, w.currentPlace);
		// 0 shows the place's text
		mapKey('0');
		assertEquals(7, w.gameMode);
		assertEquals(w.placeNames[HARBOUR], field(w.mainScreen, "m_bodyText"));
		Host.key('0');
		Host.waitFor(() -> w.gameMode == 2);

		// the harbour at 8:00: the way (a move of the area table) first, then the preview and the nets
		modes.clear();
		// List item 0 is the coin count; the harbour adds one to it.
		int coins = w.getListItem(0);
		mapKey(Host.LEFT_SOFT);
		play(() -> w.gameMode == 2);
		assertTrue(w.hasVisited(20));
		assertTrue(modes.toString(), modes.contains(4) && modes.contains(1));
		assertEquals("the slot advanced", 1, w.dayIndex);
		assertEquals(coins + 1, w.getListItem(0));

		// the harbour at 9:00: Tomas rows out to the rock (travel, mode 11)
		modes.clear();
		mapKey(Host.LEFT_SOFT);
		play(() -> w.gameMode == 2);
		assertTrue(modes.toString(), modes.contains(11));
		assertEquals(LIGHTHOUSE, w.currentPlace);
		assertEquals(2, w.dayIndex);
		assertTrue(w.canAct(LIGHTHOUSE));

		// the inn: resting ends the day; the bonus opens the fair, the save, then Sunday's morning
		mapKey(Host.LEFT);
		assertEquals(INN, w.currentPlace);
		modes.clear();
		mapKey(Host.LEFT_SOFT);
		play(() -> w.gameMode == 2 && w.weekIndex == 2);
		assertTrue(modes.toString(), modes.contains(10));
		assertEquals(0, w.dayIndex);
		// The saved day is -1 once the day has ended, as in the save.
		assertEquals(-1, w.savedDay);
		assertTrue(w.isAvailable(FAIR));
		assertEquals("the nightly bonus", coins + 2, w.getListItem(0));
		assertSaved(2);
	}

	/** A key on the map, once its slide has ended. */
	void mapKey(int key) throws InterruptedException
	{
		// Waits for the slide to reach 1400, the timer value MapRulesTest sets before handleKey.
		Host.waitFor(() -> w.gameMode == 2 && w.modeTimer >= 1400);
		Host.key(key);
	}

	/**
	 * Answers the scenes with the left soft key (the first choice) until done; a name is typed on the
	 * keyboard. The map must not come up before.
	 */
	void play(BooleanSupplier done) throws Exception
	{
		// 300 rounds of 150 ms give the scenes about 45 seconds before the test fails.
		for (int i = 0; i < 300; i++)
		{
			Thread.sleep(150);
			if (done.getAsBoolean())
				return;
			// The MIDlet must stay in mode 1, the game, all the way through.
			assertEquals(1, m.mode);
			switch (w.gameMode)
			{
				case 2:
					fail("the map came up at slot " + w.dayIndex + " of day " + w.weekIndex);
					break;
				// Modes 5 and 11 take no key here; the loop waits them out.
				case 5:
				case 11:
					break;
				default:
					GameScreen top = w.topScreen();
					// A screen of type 15 in mode 1 or 9 asks for a typed name, which the left
					// soft key alone would not give.
					if ((w.gameMode == 1 || w.gameMode == 9) && top != null && top.getType() == 15)
						typeName(top);
					else
						Host.key(Host.LEFT_SOFT);
			}
		}
		fail("not done");
	}

	/** Up to the letters, one letter, down to Done and confirm. */
	void typeName(GameScreen keyboard) throws Exception
	{
		Host.key(Host.UP);
		Host.key(Host.LEFT_SOFT);
		// At most five presses down, so a focus that never leaves 0 cannot loop forever.
		for (int i = 0; i < 5 && ((Number) field(keyboard, "m_keyboardFocus")).intValue() == 0; i++)
			Host.key(Host.DOWN);
		if (((Number) field(keyboard, "m_keyboardFocus")).intValue() == 1)
			Host.key(Host.RIGHT);
		Host.key(Host.LEFT_SOFT);
	}

	/** The saved game: the pack flag, then GameState.saveState's fields up to the day. */
	void assertSaved(int day) throws Exception
	{
		byte[] save = GameMidlet.loadSave("shw.sav", false);
		assertNotNull("saved", save);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
		// Fields are read in the order saveState writes them; the unchecked ones are read only to
		// reach the next.
		assertFalse("built-in episode", in.readBoolean());
		assertFalse("a game", in.readBoolean());
		in.readUTF();
		assertEquals("saved day", -1, in.readByte());
		assertEquals("bonus", 10007, in.readShort());
		in.readShort();
		in.readShort();
		assertEquals("slot", 0, in.readByte());
		assertEquals("day", day, in.readShort());
	}

	/**
	 * setAccessible lets non-public fields be read as well.
	 */
	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
