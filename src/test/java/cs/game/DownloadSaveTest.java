package cs.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** J8: choosing a listed pack downloads and saves it; the slot count and prefs.sav follow; two is the limit (modal 4). */
public class DownloadSaveTest
{
	@Test
	public void chosenPackIsSavedUntilTwoAreSaved() throws Exception
	{
		GameMidlet m = StandIn.startAndDownload(StandIn.built());
		assertEquals(25, m.currentMenuID());
		assertEquals(1, m.savedSlotCount);
		assertEquals("The Fog Night", m.savedSlotNames[0]);
		assertEquals("fog.exp", m.savedSlotFiles[0]);
		assertTrue(Arrays.asList(GameMidlet.listSaveNames()).contains("fog.exp"));
		// the saved pack left the list; prefs.sav holds the slot
		assertEquals(2, m.subCount);
		assertEquals(3, m.currentScreen().count);
		assertEquals("The Ice Night", m.currentScreen().getText(0));
		m.savedSlotCount = 0;
		assertTrue(m.loadPrefs());
		assertEquals(1, m.savedSlotCount);
		assertEquals("fog.exp", m.savedSlotFiles[0]);

		Host.choose(-2);
		Host.waitFor(() -> m.currentMenuID() == 4);
		assertEquals(2, m.savedSlotCount);
		assertEquals("ice.exp", m.savedSlotFiles[1]);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		Host.choose(39);
		Host.waitFor(() -> m.currentMenuID() == 4);
	}
}
