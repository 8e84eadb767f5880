/*
 * Opens help (menu 18, then item 65 to text menu 12) and about (item 46, menu 13), backing out
 * with the right soft key.
 */
package cs.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpAndAboutShowTheirTexts() throws Exception
	{
		GameMidlet m = Host.startToMenu();
		Host.choose(45);
		Host.waitFor(() -> m.currentMenuID() == 18);
		Host.choose(65);
		Host.waitFor(() -> m.currentMenuID() == 12);
		// The help text is entry 6 read from rt, made into a String with the default charset.
		assertEquals(new String(m.rt.readEntry(6)), m.currentScreen().getText(0));
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 18);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor(() -> m.currentMenuID() == 16);
		Host.choose(46);
		Host.waitFor(() -> m.currentMenuID() == 13);
		String about = m.currentScreen().getText(0);
		// The about text carries the JAD's MIDlet-Version, with no $VERSION left in it.
		assertTrue(about, about.contains("Version " + m.getAppProperty("MIDlet-Version")));
		assertFalse(about.contains("$VERSION"));
	}
}
