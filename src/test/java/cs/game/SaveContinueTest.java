package cs.game;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The end of a day saves the game; after the MIDlet ends and starts again, Continue goes on from
 * the save with the typed name; a save that fails shows modal 5.
 */
public class SaveContinueTest
{
	@Test
	public void continuesFromTheSaveAfterARestart() throws Exception
	{
		// The MapDayTest helpers work on its fields m and w, which are set here by hand.
		MapDayTest day = new MapDayTest();
		GameMidlet m = day.m = Host.startEpisode();
		day.w = m.world;
		day.play(() -> m.world.gameMode == 2 && m.world.weekIndex == 1);
		day.assertSaved(1);
		// Taken before leaving, to compare with the game after the restart.
		int place = m.world.currentPlace, coins = m.world.getListItem(0);
		String name = m.world.getVar("#name");

		// out of the game and out of the MIDlet
		day.mapKey(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 28);
		Host.choose(53);
		Host.choose(60);
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 16);
		Host.choose(48);
		Host.waitFor(() -> m.mode == 111);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.endApp);

		// A new launch finds the save and prefs that the first run left in the record store.
		GameMidlet again = Host.toMenu(Host.launch());
		Host.choose(40);
		Host.waitFor(() -> again.currentMenuID() == 17);
		Host.choose(5);
		Host.waitFor(() -> again.mode == 1 && again.world.gameMode == 2);
		// The built-in episode continues from rt itself.
		assertSame(again.rt, again.dly);
		assertEquals(1, again.world.weekIndex);
		assertEquals(place, again.world.currentPlace);
		assertEquals(coins, again.world.getListItem(0));
		// speaker 0 is the typed name, as before the restart
		assertEquals(name, again.world.substituteVars(again.world.getSlotName(0)));

		// the record store is gone: resting at the inn ends the day, and the failed save shows modal 5
		File store = new File(System.getProperty("user.home"), ".microemulator/suite-null");
		for (File f : store.listFiles())
			f.delete();
		assertTrue(store.delete() && store.createNewFile());
		// The helpers now follow the restarted MIDlet.
		day.m = again;
		day.w = again.world;
		while (again.world.currentPlace != MapDayTest.INN)
			day.mapKey(Host.LEFT);
		day.mapKey(Host.LEFT_SOFT);
		day.play(() -> again.mode == 4 && again.currentMenuID() == 5);
	}
}
