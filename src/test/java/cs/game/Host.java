package cs.game;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host from the built JAD, with an empty record store, on the
 * system class loader so a test sees the same GameMidlet.instance, and sends it keys as the
 * host's display does.
 */
public class Host
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static GameMidlet start() throws Exception
	{
		// the host keeps record stores under user.home: each test class starts with none
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game-test").toString());
		return launch();
	}

	/** Starts the MIDlet again after it has ended, on the same record store. */
	public static GameMidlet launch() throws Exception
	{
		GameMidlet ended = GameMidlet.instance;
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
				"target/game.jad", "cs.game.GameMidlet" });
		// The wait is for a new instance, not the one that ended, with its menu loaded.
		waitFor(() -> GameMidlet.instance != ended && GameMidlet.instance.mode == 4 && GameMidlet.instance.menuLoaded);
		return GameMidlet.instance;
	}

	/** Starts the MIDlet and answers the sound question, so the main menu 16 is on top. */
	public static GameMidlet startToMenu() throws Exception
	{
		return toMenu(start());
	}

	/** From the main menu 16, the hidden code starts the built-in episode; waits for its title. */
	public static GameMidlet startEpisode() throws Exception
	{
		return startEpisode(startToMenu());
	}

	public static GameMidlet startEpisode(GameMidlet m) throws Exception
	{
		// The characters are sent as key codes: '0'..'9' equal KEY_NUM0..KEY_NUM9.
		for (char c : "84836316".toCharArray())
			key(c);
		waitFor(() -> m.mode == 1 && m.world.gameMode == 6);
		return m;
	}

	public static GameMidlet toMenu(GameMidlet m) throws Exception
	{
		key(LEFT_SOFT);
		waitFor(() -> m.currentMenuID() == 16 && m.menuLoaded);
		return m;
	}

	/** Moves the selection down to the item with this id and runs it with the left soft key. */
	public static void choose(int id) throws InterruptedException
	{
		GameMidlet m = GameMidlet.instance;
		// The selection moves down at most 20 times, so a missing id fails instead of looping
		// forever.
		for (int i = 0; i < 20 && m.currentScreen().getValue(m.currentScreen().selected) != id; i++)
			key(DOWN);
		if (m.currentScreen().getValue(m.currentScreen().selected) != id)
			throw new AssertionError("no item " + id + " on menu " + m.currentMenuID());
		key(LEFT_SOFT);
	}

	/**
	 * Presses and releases a key through the host's display, which hands it on from its own thread:
	 * each once the game's one-event queue is empty and input is not locked by a mode switch, and
	 * the press only once the canvas has received it.
	 */
	public static void key(int code) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor(Host::idle);
		// -100 is no real key code, so a change shows keyPressed ran.
		GameMidlet.lastKeyPress = -100;
		display.keyPressed(code);
		waitFor(() -> GameMidlet.lastKeyPress != -100 && idle());
		display.keyReleased(code);
		// The release leaves no mark to wait for, so a pause lets it arrive.
		Thread.sleep(100);
		waitFor(Host::idle);
	}

	static boolean idle()
	{
		GameMidlet m = GameMidlet.instance;
		// The queue is read under its own lock, as the game's thread writes it.
		synchronized (m.eventTypes)
		{
			return m.eventTypes[0] == 0 && !m.inputLocked;
		}
	}

	/** Waits for the condition, read while the game's thread runs: a read that fails midway counts as not yet. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Each wait gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!holds(condition))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	static boolean holds(BooleanSupplier condition)
	{
		try
		{
			return condition.getAsBoolean();
		}
		catch (RuntimeException e)
		{
			// A RuntimeException while state is being changed, such as a null screen, counts as
			// not yet.
			return false;
		}
	}
}
