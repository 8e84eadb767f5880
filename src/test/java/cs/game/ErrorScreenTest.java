/*
 * Releases the image cache and asks for a picture no pack holds, which returns null and switches
 * to error mode 17 with the out-of-memory message. Key 5 leaves mode 17 unchanged, and key 0 ends
 * the MIDlet.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorScreenTest
{
	@Test
	public void anImageThatWillNotLoadShowsTheErrorScreenAndZeroEnds() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		synchronized (GameMidlet.KEY_HANDLER_LOCK)
		{
			m.world.releaseCache();
			// no such picture in the packs
			assertNull(m.world.getPlaceImage(1599));
		}
		assertEquals(17, m.mode);
		assertEquals("Out of memory! Press 0 to exit.", m.message);
		Host.key('5');
		assertEquals(17, m.mode);
		Host.key('0');
		Host.waitFor(() -> m.endApp);
	}
}
