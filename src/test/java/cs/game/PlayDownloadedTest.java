/*
 * Serves the built packs and downloads the first one. Menu 17 then shows it as "The Fog Night"
 * under value -2000, and choosing it starts play from a separate archive read from fog.exp. That
 * archive shares entry 10002 with the built-in resources, and the session counter reads 10002.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ResourceArchive;

/** Play (menu 17) lists a downloaded episode and starts it from its saved pack. */
public class PlayDownloadedTest
{
	@Test
	public void downloadedEpisodeStartsFromItsPack() throws Exception
	{
		GameMidlet m = StandIn.startAndDownload(StandIn.built(), -1);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		Host.choose(40);
		Host.waitFor(() -> m.currentMenuID() == 17);
		assertEquals("The Fog Night", m.currentScreen().getText(m.currentScreen().indexOfValue(-2000)));
		Host.choose(-2000);
		Host.waitFor(() -> m.mode == 1);
		ResourceArchive pack = m.dly;
		assertNotSame(m.rt, pack);
		assertEquals("fog.exp", pack.getName());
		assertEquals("The Fog Night", new String(pack.readEntry(1)));
		assertArrayEquals(m.rt.readEntry(10002), pack.readEntry(10002));
		assertEquals(10002, m.world.session.counter);
	}
}
