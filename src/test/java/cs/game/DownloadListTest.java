package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ScrollList;

/** Download lists the stand-in's packs in menu 25, a page at a time; with no server, modal 1. */
public class DownloadListTest
{
	@Test
	public void failsWithoutTheServerThenListsThePacksInPages() throws Exception
	{
		// With no server, the first Download try shows modal 1, and its left soft key goes back to
		// menu 16.
		StandIn.isolate();
		GameMidlet m = Host.startToMenu();
		Host.choose(39);
		Host.waitFor(() -> m.currentMenuID() == 1);
		Host.key(Host.LEFT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);

		StandIn.serve(StandIn.copies(30));
		Host.choose(39);
		// the list is filled and paged on the game's thread once menu 25 is up
		Host.waitFor(() -> m.currentMenuID() == 25 && m.downloadState == 0 && m.currentScreen().groupCount > 1);
		ScrollList list = m.currentScreen();
		assertEquals(30, m.subCount);
		assertEquals("night01.exp", m.subPacks[0]);
		assertEquals(1, list.currentGroup);
		assertEquals("Night 01", list.getText(list.selected));
		// The page size comes from the visible rows, so the check holds for any screen height.
		int perPage = list.lastVisible - list.firstVisible + 1;
		Host.key(Host.RIGHT);
		assertEquals(2, list.currentGroup);
		assertEquals(String.format("Night %02d", perPage + 1), list.getText(list.selected));
		Host.key(Host.LEFT);
		assertEquals(1, list.currentGroup);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
	}
}
