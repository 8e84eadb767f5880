/*
 * Downloads the only pack on offer, then walks between modal 3 and menu 16 with both soft keys and
 * entry 39 before opening the episode list, menu 20, through entry 41. Deleting "Night 01" through
 * menus 21 and 22 must leave no slot, no -1000 row and no night01.exp save, and reloading the
 * prefs must agree.
 */
package cs.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** With nothing left on offer modal 3; Manage (menu 20, 21, 22) deletes a saved episode. */
public class ManageDownloadsTest
{
	@Test
	public void nothingLeftToOfferThenDelete() throws Exception
	{
		// copies(1) serves one pack, night01.exp, titled "Night 01"; row -1 downloads the first
		// row listed.
		GameMidlet m = StandIn.startAndDownload(StandIn.copies(1), -1);
		Host.waitFor(() -> m.currentMenuID() == 3);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		Host.choose(39);
		Host.waitFor(() -> m.currentMenuID() == 3);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);

		Host.choose(41);
		Host.waitFor(() -> m.currentMenuID() == 20);
		Host.choose(-1000);
		Host.waitFor(() -> m.currentMenuID() == 21);
		assertEquals("Night 01", m.currentScreen().title);
		Host.choose(66);
		Host.waitFor(() -> m.currentMenuID() == 22);
		Host.choose(43);
		Host.waitFor(() -> m.currentMenuID() == 20);
		assertEquals(0, m.savedSlotCount);
		assertEquals(-1, m.currentScreen().indexOfValue(-1000));
		assertFalse(Arrays.asList(GameMidlet.listSaveNames()).contains("night01.exp"));
		// The prefs reload must succeed and still count no slot, so the deletion was written out
		// and not only held in memory.
		assertTrue(m.loadPrefs());
		assertEquals(0, m.savedSlotCount);
	}
}
