/*
 * Checks GameState's map and calendar rules three ways: on a hand-written area table fed to
 * loadTiles, on a bare GameState whose place fields are set directly, and on the episode's
 * compiled table. table() must write its bytes in exactly the order loadTiles reads them. The
 * tests then read areas by area, day and slot, the move and event pairs, dates across month and
 * year ends, the twelve-hour clock and left/right moves between places.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** The rules of the map and the days in GameState (area table, dates, times, moving on the map). */
public class MapRulesTest
{
	/**
	 * An area table as GameState.loadTiles reads it: 3 areas, 2 days from Saturday 30 December; area t
	 * of day d at slot s holds d * 50 + s * 7 + t; moves (0, 3) 11 and (1, 6) 12, an event (1, 2) 13.
	 */
	static GameState table() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		// The area count, then one resource id per area; getTileId(1) returns the second, 10005.
		d.writeShort(3);
		d.writeShort(10004);
		d.writeShort(10005);
		d.writeShort(10006);
		d.writeShort(2);
		// The weekday of day 0 (getWeekdayIndex(0) is 5, and day 2 wraps to (5 + 2) % 7 = 0), then
		// month 12 and day 30.
		d.writeByte(5);
		d.writeByte(12);
		d.writeByte(30);
		// 2 days × 7 slots × 3 areas = 42 bytes, day-major, then slot, then area; the count of 7
		// slots is not in the stream.
		for (int day = 0; day < 2; day++)
			for (int slot = 0; slot < 7; slot++)
				for (int t = 0; t < 3; t++)
					d.writeByte(day * 50 + slot * 7 + t);
		// Scene 20000 with 2 moves, each a key and a value. The keys are written as a * 7 + b, so
		// move (0, 3) is key 3 with value 11 and move (1, 6) is key 13 with value 12.
		d.writeShort(20000);
		d.writeShort(2);
		d.writeShort(3);
		d.writeShort(11);
		d.writeShort(13);
		d.writeShort(12);
		// Event scene 20001 with one pair: event (1, 2) is key 1 * 7 + 2 = 9, with value 13.
		d.writeShort(20001);
		d.writeShort(1);
		d.writeShort(9);
		d.writeShort(13);
		GameState g = new GameState();
		g.loadTiles(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		return g;
	}

	@Test
	public void tileDataAndPairsByWeekAndDay() throws Exception
	{
		GameState g = table();
		assertEquals(0, g.getTileData(0, 0, 0));
		// The arguments run (area, day, slot): area 2 of day 1 at slot 4 holds 50 + 28 + 2 = 80.
		assertEquals(50 + 4 * 7 + 2, g.getTileData(2, 1, 4));
		assertEquals(6 * 7 + 1, g.getTileData(1, 0, 6));
		assertEquals("past the last day", -1, g.getTileData(1, 2, 0));
		assertEquals(10005, g.getTileId(1));
		assertEquals(11, g.getMoveValue(0, 3));
		assertEquals(12, g.getMoveValue(1, 6));
		// Only the exact written keys hit: (1, 3) is key 10 and (0, 6) is key 6, so neither is
		// found and both return 0.
		assertEquals(0, g.getMoveValue(1, 3));
		assertEquals(0, g.getMoveValue(0, 6));
		assertEquals(13, g.getEventValue(1, 2));
		assertEquals(0, g.getEventValue(0, 2));
		assertEquals(0, g.getEventValue(2, 2));
		assertEquals(20000, g.getMoveScene());
		assertEquals(20001, g.getEventScene());
		assertEquals(5, g.getWeekdayIndex(0));
		assertEquals(0, g.getWeekdayIndex(2));
	}

	@Test
	public void datesRunOverMonthAndYearEnds() throws Exception
	{
		GameState g = table();
		// Offsets count days from 30 December: 2 is 1 January, 33 is 1 February, 60 is 28 February
		// and 61 is 1 March, so the following year's February has 28 days.
		assertEquals(12, g.advanceMonth(0));
		assertEquals(30, g.advanceDay(0));
		assertEquals(12, g.advanceMonth(1));
		assertEquals(31, g.advanceDay(1));
		assertEquals(1, g.advanceMonth(2));
		assertEquals(1, g.advanceDay(2));
		assertEquals(2, g.advanceMonth(33));
		assertEquals(1, g.advanceDay(33));
		assertEquals(2, g.advanceMonth(60));
		assertEquals(28, g.advanceDay(60));
		assertEquals(3, g.advanceMonth(61));
		assertEquals(1, g.advanceDay(61));
		// A month number past 12 is accepted; 14 gives 28 days and 11 gives 30.
		assertEquals(28, g.daysInMonth(14));
		assertEquals(30, g.daysInMonth(11));
	}

	@Test
	public void formatsTimesOnATwelveHourClock()
	{
		GameState g = new GameState();
		// Minutes after midnight. 0 and 720 both show 12:00, told apart by am and pm. 1620 is past
		// a whole day and wraps to 180, which is 3:00 am, and 545 shows its minutes padded as
		// 9:05.
		assertEquals("12:00", g.formatTime(0));
		assertEquals("am", g.getAmPm(0));
		assertEquals("12:00", g.formatTime(720));
		assertEquals("pm", g.getAmPm(720));
		assertEquals("3:00", g.formatTime(1620));
		assertEquals("am", g.getAmPm(1620));
		assertEquals("9:05", g.formatTime(545));
	}

	@Test
	public void leftAndRightPickTheNearestPlaceByWeightAndWrap()
	{
		GameState g = new GameState();
		// By weight the places run e 1000, b 2000, d 3000, a 5000, c 8000, and e is unavailable.
		// Left (key 2) goes to the next lower weight and right (key 5) to the next higher,
		// wrapping at the ends: left from b wraps to c because e is skipped.
		g.placeCount = 5;
		g.placeWeights = new short[] { 5000, 2000, 8000, 3000, 1000 };
		g.placeAvailable = new boolean[] { true, true, true, true, false };
		g.placeBuckets = new byte[5];
		g.locationNames = new String[] { "a", "b", "c", "d", "e" };
		g.gameMode = 2;
		// Map mode with its timer at 1400 is the same state MapDayTest waits for before a map key;
		// handleKey is given that state here.
		g.modeTimer = 1400;
		int left = 2, right = 5;
		int[][] moves = { { left, 3 }, { left, 1 }, { left, 2 }, { right, 1 }, { right, 3 }, { right, 0 }, { right, 2 },
				{ left, 0 } };
		for (int[] move : moves)
		{
			byte from = g.currentPlace;
			g.handleKey(move[0]);
			assertEquals("from " + from + " key " + move[0], move[1], g.currentPlace);
			assertEquals(from, g.prevPlace);
			// Every move records where it came from and faces 0 for left, 1 for right.
			assertEquals(move[0] == left ? 0 : 1, g.viewDirection);
		}
		// an unavailable place is skipped; when it is the only other place, the key stays put
		g.placeAvailable = new boolean[] { true, false, false, false, false };
		g.currentPlace = 0;
		g.handleKey(left);
		assertEquals(0, g.currentPlace);
	}

	/** The built-in episode's week (resource 10010, built from tiles.txt). */
	@Test
	public void theEpisodesWeek() throws Exception
	{
		GameState g = new GameState();
		// Reads the compiled table straight from the build output, so the resources must be built
		// first.
		try (FileInputStream in = new FileInputStream("target/classes/10010"))
		{
			g.loadTiles(new DataInputStream(in));
		}
		assertEquals(10003, g.getTileId(2));
		assertEquals(7, g.tileWidth);
		assertEquals("Friday", 4, g.getWeekdayIndex(0));
		// Offset 3 from the episode's start date is 1 November (month 11, day 1).
		assertEquals(11, g.advanceMonth(3));
		assertEquals(1, g.advanceDay(3));
		assertEquals("no place on the night of the story", 0, g.getTileData(0, 0, 5));
		assertEquals("the boat on Saturday at 9", 2, g.getTileData(0, 1, 1));
		assertEquals("the inn", 1, g.getTileData(3, 6, 6));
		assertEquals(20, g.getMoveValue(1, 0));
		assertEquals(3, g.getEventValue(2, 4));
		assertEquals(10007, g.getMoveScene());
		assertEquals(10007, g.getEventScene());
	}
}
