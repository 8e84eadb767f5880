/*
 * Entry 20 answers the sound question and leads to menu 16 with sound off, entry 44 enabled and 42
 * disabled. Choosing 44 turns sound on and swaps which of the two is enabled. Quitting through
 * mode 111 and launching again must find byte 0 of prefs.sav set to 1.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest
{
	@Test
	public void soundChoiceFollowsTheMenusAndIsKept() throws Exception
	{
		GameMidlet m = Host.start();
		Host.choose(20);
		Host.waitFor(() -> m.currentMenuID() == 16);
		assertFalse(GameMidlet.isSoundOn());
		assertTrue(m.currentScreen().indexOfValue(44) >= 0 && m.currentScreen().isEnabled(m.currentScreen().indexOfValue(44)));
		assertFalse(m.currentScreen().isEnabled(m.currentScreen().indexOfValue(42)));
		Host.choose(44);
		Host.waitFor(() -> GameMidlet.isSoundOn());
		// Polled rather than asserted, since the rows may change a moment after the sound flag
		// does.
		Host.waitFor(() -> m.currentScreen().isEnabled(m.currentScreen().indexOfValue(42)));
		assertFalse(m.currentScreen().isEnabled(m.currentScreen().indexOfValue(44)));
		// leaving saves the choice, and the next start finds it
		Host.choose(48);
		Host.waitFor(() -> m.mode == 111);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.endApp);
		Host.launch();
		assertEquals("sound on, kept in prefs.sav", 1, GameMidlet.loadSave("prefs.sav", false)[0]);
	}
}
