package cs.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Choosing a listed pack (here the second row) downloads and saves it; the slot count and prefs.sav follow; two is the limit (modal 4). */
public class DownloadSaveTest
{
	@Test
	public void chosenPackIsSavedUntilTwoAreSaved() throws Exception
	{
		GameMidlet m = StandIn.startAndDownload(StandIn.built(), -2);
		assertEquals(25, m.currentMenuID());
		assertEquals(1, m.savedSlotCount);
		assertEquals("The Ice Night", m.savedSlotNames[0]);
		assertEquals("ice.exp", m.savedSlotFiles[0]);
		assertTrue(Arrays.asList(GameMidlet.listSaveNames()).contains("ice.exp"));
		// the downloaded row left the list, the others stay; prefs.sav holds the slot
		assertEquals(2, m.subCount);
		// The screen has one more row than subCount, and the two packs left come first.
		assertEquals(3, m.currentScreen().count);
		assertEquals("The Fog Night", m.currentScreen().getText(0));
		assertEquals("The Storm Night", m.currentScreen().getText(1));
		// The count is cleared first, so the asserts show loadPrefs restoring it from prefs.sav.
		m.savedSlotCount = 0;
		assertTrue(m.loadPrefs());
		assertEquals(1, m.savedSlotCount);
		assertEquals("ice.exp", m.savedSlotFiles[0]);

		// the second row left still saves the pack it names
		Host.choose(m.currentScreen().getValue(1));
		Host.waitFor(() -> m.currentMenuID() == 4);
		assertEquals(2, m.savedSlotCount);
		assertEquals("The Storm Night", m.savedSlotNames[1]);
		assertEquals("storm.exp", m.savedSlotFiles[1]);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		// With two slots saved, Download opens modal 4 in place of the list.
		Host.choose(39);
		Host.waitFor(() -> m.currentMenuID() == 4);
	}
}
