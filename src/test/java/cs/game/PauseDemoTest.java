/*
 * Pausing and resuming through the emulator's bridge opens game menu 28, whose entry 21 returns to
 * play. Pushing demoStart_t back by the 120 s demo time must then end play with mode 111.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseDemoTest
{
	@Test
	public void pauseOpensTheGameMenuAndTheDemoTimeEndsTheGame() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		Host.waitFor(() -> m.demoStart_t != -1);
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		host.startApp();
		Host.waitFor(() -> m.mode == 4 && m.currentMenuID() == 28);
		Host.choose(21);
		Host.waitFor(() -> m.mode == 1);
		// the demo time has passed since the game started
		m.demoStart_t -= 120 * 1000;
		Host.waitFor(() -> m.mode == 111);
	}
}
