package cs.game;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host from the built JAD, on the
 * system class loader so a test sees the same GameMidlet.instance, and sends it keys as the
 * host's display does.
 */
public class Host
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static GameMidlet start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
				"target/game.jad", "cs.game.GameMidlet" });
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.mode == 4 && GameMidlet.instance.menuLoaded);
		return GameMidlet.instance;
	}

	/** Starts the MIDlet and answers the sound question, so the main menu 16 is on top. */
	public static GameMidlet startToMenu() throws Exception
	{
		GameMidlet m = start();
		key(LEFT_SOFT);
		waitFor(() -> m.currentMenuID() == 16 && m.menuLoaded);
		return m;
	}

	/** Presses and releases a key, each once the game's one-event queue is empty and input is not locked by a mode switch. */
	public static void key(int code) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor(Host::idle);
		display.keyPressed(code);
		waitFor(Host::idle);
		display.keyReleased(code);
		waitFor(Host::idle);
	}

	static boolean idle()
	{
		GameMidlet m = GameMidlet.instance;
		synchronized (m.eventTypes)
		{
			return m.eventTypes[0] == 0 && !m.inputLocked;
		}
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
