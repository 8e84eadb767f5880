package unnamed;

import cs.game.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas the MIDlet shows. It tells the MIDlet its screen size, paints through
 * it (the game, the busy overlay while a frame is delayed, then the two soft keys kept in
 * leftSoftKey/rightSoftKey) and hands it the keys: digits, '#', '*' and the soft keys -6/-7 as
 * they come, anything else as its game action (UP 1, LEFT 2, RIGHT 5, DOWN 6), with FIRE acting
 * as the left soft key.
 */
public class GameView extends Canvas
{
	private GameMidlet midlet;

	public GameView(GameMidlet midlet)
	{
		this.midlet = midlet;
		// Full-screen mode is set before the size is read, so SCR_MAX_X and SCR_MAX_Y cover the
		// whole display.
		setFullScreenMode(true);
		GameMidlet.SCR_MAX_X = getWidth();
		GameMidlet.SCR_MAX_Y = getHeight();
	}

	/**
	 * Later size changes, such as a rotation, overwrite the size read in the constructor.
	 */
	protected void sizeChanged(int w, int h)
	{
		GameMidlet.SCR_MAX_X = w;
		GameMidlet.SCR_MAX_Y = h;
	}

	protected void paint(Graphics g)
	{
		midlet.paintGame(g);
		// flushFrame (pauseFor) marks a frame that is still working
		if (midlet.frameDelayed)
			midlet.paintOverlay(g);
		// -1 means no soft key (set at start and on the error screen)
		if (midlet.leftSoftKey != -1)
			midlet.drawSoftKey(g, true, midlet.leftSoftKey);
		if (midlet.rightSoftKey != -1)
			midlet.drawSoftKey(g, false, midlet.rightSoftKey);
	}

	public void keyPressed(int keyCode)
	{
		// the run loop sends the release for lastKeyPress
		GameMidlet.lastKeyPress = keyCode;
		GameMidlet.keyPress = true;
		midlet.onKeyPress(mapKey(keyCode));
	}

	public void keyReleased(int keyCode)
	{
		midlet.onKeyReleased(mapKey(keyCode));
	}

	private int mapKey(int keyCode)
	{
		// These codes pass through unmapped. They never collide with game actions: digits are
		// 48..57, '#' 35, '*' 42.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6 || keyCode == -7)
			return keyCode;
		int action = getGameAction(keyCode);
		if (action == FIRE)
			return -6;
		// A key with no game action maps to 0.
		return action;
	}
}
