/*
 * Keeps one play session's state and drives it. That state covers string variables, an int list
 * with short slots, a per-week and per-weekday schedule read by loadTiles, the map places, and a
 * picture cache. Control enters through tick, handleKey and paintFrame, which branch on gameMode.
 * setMode and setModeWith switch modes, and mode 5 is a fade that setModeWith starts before tick
 * moves on to subMode. Scene scripts run in the shared ScriptInterpreter session, which enterScene
 * loads and processScript steps. When a script finishes, processScript advances dayIndex or queues
 * the next scene. saveState and loadState write and read fields in one fixed order, so the two
 * must change together.
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameState {

	/**
	 * Parallel to varValues. Only the first varCount entries are in use, and varCapacity is the
	 * array length.
	 */
	public String[] varNames;
	public String[] varValues;
	public int varCount;
	/**
	 * Starts at 0 with null arrays, so the first putVar call creates arrays of 10.
	 */
	public int varCapacity;

	public static final short[] scriptIds = { 1, 13, 16, 1000, 1100, 1500, 1514, 1526, 2000, 2027, 2500, 3000, 3014,
			10000, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10010, 10011, 10012, 10014, 10015, 10017, 11000,
			11001, 11002, 11003, 11004, 11005, 11006, 11007 };

	/**
	 * Script id that getEventValue entries are run with. resetTiles sets it to -1 until loadTiles
	 * reads it.
	 */
	protected short eventScene;

	protected short moveScene;

	/**
	 * Number of columns in each (week, weekday) row of tileData, and the length of tileIds.
	 */
	protected short tileCount;

	/**
	 * One script id per schedule column, returned by getTileId.
	 */
	protected short[] tileIds;

	/**
	 * Holds tileWidth * 7 * tileCount bytes, indexed the way getTileData describes.
	 */
	protected byte[] tileData;

	protected short moveCount;

	/**
	 * Holds moveCount (key, value) pairs laid out flat, where key = week * 7 + weekday, as
	 * findPairIndex builds it.
	 */
	protected short[] movePairs;

	protected short eventCount;

	/**
	 * Same layout as movePairs, with eventCount pairs.
	 */
	protected short[] eventPairs;

	/**
	 * Weekday offset that getWeekdayIndex adds to a day count.
	 */
	public byte startWeekday;

	public short startDay;

	public short startMonth;

	/**
	 * Number of weeks the schedule covers. Reads for a week at or beyond it return -1 or 0.
	 */
	public short tileWidth;

	/**
	 * Indexed by dayIndex 0 to 7, in step with slotStartMinutes.
	 */
	public static final String[] timeLabels = { "8:00", "9:00", "12:00", "3:00", "6:00", "9:00", "12:00", "3:00" };

	/**
	 * Minutes from midnight of the current day. Values of 1440 or more fall on the next day, so
	 * 1620 shows as 3:00 am of the next day.
	 */
	public static final short[] slotStartMinutes = { 480, 540, 720, 900, 1080, 1260, 1440, 1620 };

	/**
	 * Each start plus its length is 1920, for example 480 + 1440 and 1620 + 300. The day-end clock
	 * in mode 10 therefore always runs to 8:00 am of the next day.
	 */
	public static final short[] slotLengths = { 1440, 1380, 1200, 1020, 840, 660, 480, 300 };

	/**
	 * Picture ids that getDayPeriod returns per dayIndex. getPlaceImage draws them behind the map.
	 */
	public static final int[] slotBackgrounds = { 1501, 1501, 1501, 1501, 1502, 1503, 1503, 1503 };

	/**
	 * Read by paintFrame during a mode 5 fade. Frames 0 to 3 step forward through the array, and
	 * frames 4 to 7 step back.
	 */
	public static final int[] fadeColors = { 6306846, 4664598, 3153423, 0 };

	/**
	 * Each row is the top and bottom edge, as a percent of screen height, of the band left visible
	 * in one 400 ms curtain step of mode 10. The last row, {30, 30}, closes it fully after seven
	 * steps, 2800 ms.
	 */
	public static final short[][] curtainBands = { { 10, 50 }, { 22, 38 }, { 16, 44 }, { 28, 32 }, { 24, 36 },
			{ 29, 31 }, { 30, 30 } };

	/**
	 * Writes a short list length and the int items, then a short slot count and the short values.
	 * Any stream exception is swallowed, so a partial write leaves no trace here.
	 */
	public final void writeLists(DataOutputStream out) {
		try {
			out.writeShort(listCount);
			for (int i = 0; i < listCount; i++) {
				out.writeInt(listItems[i]);
			}

			out.writeShort(slotCount);
			for (int j = 0; j < slotCount; j++) {
				out.writeShort(slotValues[j]);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Reads the layout writeLists produces. The list is reallocated to the stored length, but the
	 * slot values fill the existing slotValues array.
	 */
	public final void readLists(DataInputStream in) {
		try {
			allocList(in.readShort());
			for (int i = 0; i < listCount; i++) {
				listItems[i] = in.readInt();
			}

			// The stored slot count is read and dropped. slotValues must already hold slotCount
			// entries sized as when saved, or the following reads misalign.
			in.readShort();
			for (int j = 0; j < slotCount; j++) {
				slotValues[j] = in.readShort();
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Creates value and name arrays of count entries. The names are then passed to
	 * GameMidlet.clearStrings, and the second argument is not read.
	 */
	public final void allocSlots(int count, int unused) {
		slotCount = (short) count;
		slotValues = new short[count];
		slotNames = new String[count];
		GameMidlet.clearStrings(slotNames);
	}

	/**
	 * A fresh array of i zeros replaces any earlier list.
	 */
	public final void allocList(int i) {
		listCount = (short) i;
		listItems = new int[i];
	}

	public final void setSlotName(int i, String s) {
		slotNames[i] = s;
	}

	public final String getSlotName(int i) {
		return slotNames[i];
	}

	/**
	 * After this call, slot and list access throws NullPointerException until allocSlots or
	 * allocList runs again.
	 */
	public final void clearSlots() {
		slotValues = null;
		slotNames = null;
		listItems = null;
	}

	public final void setSlotValue(int i, short value) {
		slotValues[i] = value;
	}

	public final short getSlotValue(int i) {
		return slotValues[i];
	}

	/**
	 * The item is narrowed to short, so 70000 reads as 4464. getFlags returns the full int.
	 */
	public final int getListItem(int i) {
		return (short) listItems[i];
	}

	public final void setListItem(int i, int j) {
		listItems[i] = j;
	}

	/**
	 * Returns bit j of list item i as 0 or 1. With item 5 (binary 101), bit 2 gives 1 and bit 1
	 * gives 0.
	 */
	public final int getFlagBit(int i, int j) {
		int k = getFlags(i);
		int l = 1;

		l <<= j;
		k &= l;
		return k == 0 ? 0 : 1;
	}

	/**
	 * Only k == 1 sets the bit, and any other k clears it. The whole item is read, changed and
	 * written back.
	 */
	public final void setFlagBit(int i, int j, int k) {
		int l = getFlags(i);
		if (k == 1) {
			l |= 1 << j;
		} else {
			l &= ~(1 << j);
		}
		setFlags(i, l);
	}

	public final int getFlags(int i) {
		return listItems[i];
	}

	public final void setFlags(int i, int j) {
		listItems[i] = j;
	}

	// Picks a random bit below j that is still clear, or -1 when all are set.
	public final int randomUnsetBit(int i, int j) {
		int k = getFlags(i);

		int l = 1;
		// First checks bits 0 to j-1. If none is clear, l stays 1 and the method returns -1. With
		// j 0 the loop never runs, so the modulo below is never reached with 0.
		for (int i1 = 0; i1 < j; i1++) {
			int j1 = 1;

			j1 <<= i1;
			if ((k & j1) == 0) {
				l = 0;
				break;
			}
		}

		if (l != 0) {
			return -1;
		}
		int bit;
		do {
			// Rejection sampling: draws again until the bit is clear. With flags 1011 (binary) and
			// j 4, only a draw of 2 ends the loop. A negative remainder is turned positive first.
			bit = GameMidlet.randomInt() % j;
			if (bit < 0) {
				bit = -bit;
			}
		} while ((k >> bit & 1) != 0);
		return bit;
	}

	/**
	 * Replaces the value of an existing name. Otherwise appends the pair, so names stay unique and
	 * keep insertion order.
	 */
	public final void putVar(String s, String s1) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].equals(s)) {
				varValues[i] = s1;
				return;
			}
		}

		// Grows by 10 when full. The 11th name, at capacity 10, copies 10 pairs into arrays of 20.
		if (varCount == varCapacity) {
			varCapacity += 10;
			String names[] = new String[varCapacity];
			String values[] = new String[varCapacity];
			for (int j = 0; j < varCount; j++) {
				names[j] = varNames[j];
				values[j] = varValues[j];
			}

			varNames = null;
			varValues = null;
			varNames = names;
			varValues = values;
		}
		varNames[varCount] = s;
		varValues[varCount] = s1;
		varCount++;
	}

	/**
	 * Returns "" for an unknown name, the same result as a name stored with an empty value.
	 */
	public final String getVar(String s) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].equals(s)) {
				return varValues[i];
			}
		}

		return "";
	}

	public final String substituteVars(String s) {
		int i = 0;
		for (; i < varCount; i++) {
			int j = -1;
			String s1 = varNames[i];
			// Every occurrence of each name is replaced, in insertion order. Values from earlier
			// names can be matched by later names; the search goes on after each inserted value,
			// and an empty name matches nothing.
			int from = 0;
			for (String s2 = varValues[i]; s1.length() > 0 && (j = s.indexOf(s1, from)) != -1;) {
				// Splices the value in place of one match. With name "$n" and value "Ann", "Hi
				// $n!" becomes "Hi Ann!", and the next search starts after "Ann".
				s = (new StringBuffer()).append(s.substring(0, j)).append(s2).append(s.substring(j + s1.length())).toString();
				from = j + s2.length();
			}

		}

		return s;
	}

	/**
	 * Layout: a short count, then a UTF name and a UTF value per variable. Failures are swallowed.
	 */
	public final void writeVars(DataOutputStream out) {
		try {
			out.writeShort(varCount);
			for (int i = 0; i < varCount; i++) {
				out.writeUTF(varNames[i]);
				out.writeUTF(varValues[i]);
			}

		} catch (Exception exception) {
		}
	}

	public final void readVars(DataInputStream in) {
		try {
			varCount = in.readShort();
			// The arrays are sized exactly to the count, so the next new name through putVar grows
			// them by 10.
			varCapacity = varCount;
			varNames = new String[varCount];
			varValues = new String[varCount];
			for (int i = 0; i < varCount; i++) {
				varNames[i] = in.readUTF();
				varValues[i] = in.readUTF();
			}

		} catch (Exception exception) {
			// On a failed read the table counts as empty, even where some pairs were already
			// filled.
			varCount = 0;
			varCapacity = 0;
		}
	}

	/**
	 * -1 marks the scene ids and start date as not loaded. The schedule arrays are dropped until
	 * loadTiles runs.
	 */
	public final void resetTiles() {
		tileIds = null;
		tileData = null;
		movePairs = null;
		eventPairs = null;
		eventScene = -1;
		moveScene = -1;
		startWeekday = -1;
		startDay = -1;
		startMonth = -1;
	}

	/**
	 * Stream order: tile count, tile ids, week count, then weekday, month and day bytes (month
	 * before day). Next come the tile table, then the move scene, count and pairs, then the event
	 * scene, count and pairs.
	 */
	public final void loadTiles(DataInputStream in) {
		resetTiles();
		try {
			tileCount = in.readShort();
			tileIds = readShorts(in, tileCount);
			tileWidth = in.readShort();
			startWeekday = in.readByte();
			startMonth = in.readByte();
			startDay = in.readByte();
			// Example: 2 weeks, 7 weekdays and 3 columns give 42 bytes.
			int i = tileWidth * 7 * tileCount;
			tileData = new byte[i];
			for (int j = 0; j < i; j++) {
				// A byte that fails to read stays 0, and the loop carries on with the rest of the
				// table.
				try {
					tileData[j] = in.readByte();
					continue;
				} catch (Exception exception) {
					continue;
				}
			}

			moveScene = in.readShort();
			moveCount = in.readShort();
			movePairs = readShorts(in, moveCount * 2);
			eventScene = in.readShort();
			eventCount = in.readShort();
			// An exception anywhere above ends the load. Fields already read keep their values,
			// and later ones keep the values set by resetTiles.
			eventPairs = readShorts(in, eventCount * 2);
		} catch (Exception exception) {
		}
	}

	// Entries are laid out per week and weekday: ((week * 7 + day) * tileCount + column).
	public final int getTileData(int i, int j, int k) {
		// Only the week is range-checked. Callers must keep the weekday below 7 and the column
		// below tileCount. Example: 3 columns, week 1, weekday 2, column 0 give index (7 + 2) * 3
		// + 0 = 27.
		if (j >= tileWidth) {
			return -1;
		}
		return tileData[(j * 7 + k) * tileCount + i];
	}

	public final int getTileId(int i) {
		return tileIds[i];
	}

	/**
	 * Looks up week i and weekday j. A week out of range and a missing pair both give 0, so
	 * processScript and handleKey treat 0 as no move.
	 */
	public final int getMoveValue(int i, int j) {
		if (i < tileWidth) {
			int k = findPairIndex(movePairs, moveCount, i, j);
			if (k >= 0) {
				return movePairs[k * 2 + 1];
			}
		}
		return 0;
	}

	public final int getEventValue(int i, int j) {
		if (i < tileWidth) {
			int k = findPairIndex(eventPairs, eventCount, i, j);
			if (k >= 0) {
				return eventPairs[k * 2 + 1];
			}
		}
		return 0;
	}

	public final short getMoveScene() {
		return moveScene;
	}

	public final short getEventScene() {
		return eventScene;
	}

	/**
	 * Scans the keys linearly, so with duplicate keys the first pair wins. Returns the pair index,
	 * not the array offset.
	 */
	private final int findPairIndex(short[] entries, int i, int j, int k) {
		int l = j * 7 + k;
		for (int i1 = 0; i1 < i; i1++) {
			if (entries[i1 * 2 + 0] == l) {
				return i1;
			}
		}

		return -1;
	}

	/**
	 * On a failed read the remaining entries stay 0 and the array is still returned.
	 */
	private final short[] readShorts(DataInputStream in, int i) {
		short[] values = new short[i];
		try {
			for (int j = 0; j < i; j++) {
				values[j] = in.readShort();
			}

		} catch (Exception exception) {
		}
		return values;
	}

	/**
	 * Ties the shared interpreter to this state. Sets -1 for the bonus, the queued script and the
	 * mode, meaning none yet.
	 */
	public GameState() {
		isNewGame = true;
		GameMidlet.clearStrings(statNames);
		session.setScene(this);
		selectedBonus = -1;
		queuedScript = -1;
		gameMode = -1;
		viewDirection = 1;
		idleTimer = 2000;
	}

	/**
	 * Drops every cached picture and zeroes the byte total, then asks for a collection so the
	 * memory can be reused at once.
	 */
	public final void releaseCache() {
		cacheBytes = 0;
		for (int i = 0; i < frameCache.size(); i++) {
			FrameEntry entry = (FrameEntry) frameCache.elementAt(i);
			entry = null;
		}

		frameCache.removeAllElements();
		System.gc();
	}

	/**
	 * The field order here must match loadState exactly. Returns false on any write failure, and
	 * that can happen part way through the stream.
	 */
	public final boolean saveState(DataOutputStream out) {
		try {
			out.writeBoolean(isNewGame);
			out.writeUTF(playerName);
			out.writeByte(savedDay);
			out.writeShort(selectedBonus);
			out.writeShort(queuedScript);
			out.writeShort(queuedArg);
			out.writeByte(dayIndex);
			out.writeShort(weekIndex);
			writeLists(out);
			for (int i = 0; i < placeCount; i++) {
				out.writeUTF(placeNames[i]);
				out.writeBoolean(placeAvailable[i]);
			}

			out.writeByte(prevPlace);
			out.writeByte(prevBucket);
			out.writeByte(currentPlace);
			out.writeByte(currentBucket);
			out.writeByte(targetPlace);
			for (int j = 0; j < statCount; j++) {
				out.writeShort(statSnapshot[j]);
			}

			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * The loaded data is applied only after a full reset and after the entry scene 10002 has
	 * executed, so state built by that script is overwritten by the saved values.
	 */
	public final boolean loadState(DataInputStream in) {
		try {
			isNewGame = in.readBoolean();
			// resetGame nulls mainScreen, so a new level screen is made and pushed before the
			// scene runs.
			resetGame();
			screenStack.removeAllElements();
			mainScreen = GameScreen.createLevelScreen(this, midlet.my_menu_font, midlet.my_menu_font);
			screenStack.addElement(mainScreen);
			enterScene(10002, 32001, session, true);
			session.execute();
			playerName = in.readUTF();
			modeTime = 0;
			modeFrames = 0;
			savedDay = in.readByte();
			selectedBonus = in.readShort();
			queuedScript = in.readShort();
			queuedArg = in.readShort();
			dayIndex = in.readByte();
			weekIndex = in.readShort();
			readLists(in);
			// Reads as many places as placeCount holds after the scene above has executed. That
			// must equal the count saveState wrote, or every later field is read from the wrong
			// offset.
			for (int i = 0; i < placeCount; i++) {
				placeNames[i] = in.readUTF();
				placeAvailable[i] = in.readBoolean();
			}

			prevPlace = in.readByte();
			prevBucket = in.readByte();
			currentPlace = in.readByte();
			currentBucket = in.readByte();
			targetPlace = in.readByte();
			// Derived from the restored place, not read from the stream.
			currentLocation = locationNames[currentPlace];
			modeTimer = 1400;
			for (int j = 0; j < statCount; j++) {
				statSnapshot[j] = in.readShort();
			}

			// Resumes on the map view, which runs the slot's event or queued script if there is
			// one.
			setMode((byte) 2);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * -1 means no saved choice. Midlet flag 4 mirrors that, and handleKey uses savedChoice to
	 * choose between modes 12 and 13.
	 */
	public final void setSavedChoice(short choice) {
		savedChoice = choice;
		if (savedChoice != -1) {
			midlet.setFlag((short) 4, true);
		} else {
			midlet.setFlag((short) 4, false);
		}
	}

	public final void newGame() {
		startGame("");
	}

	/**
	 * isNewGame is cleared first, because processScript stops early while it is true. The new
	 * level screen is created before clearScreenStack so that it becomes the bottom of the stack.
	 */
	public final void startGame(String s) {
		isNewGame = false;
		playerName = s;
		weekIndex = 0;
		dayIndex = 0;
		resetGame();
		mainScreen = GameScreen.createLevelScreen(this, midlet.my_menu_font, midlet.my_menu_font);
		clearScreenStack();
		enterScene(10002, 32001, session, true);
		session.execute();
		resetStats();
		// Cheat code 1 sets modeTimer to 1400 and is consumed. The game then fades into mode 6.
		if (midlet.cheatCode == 1) {
			modeTimer = 1400;
			midlet.cheatCode = -1;
		}
		setModeWith((byte) 1, gameMode, (byte) 6);
	}

	/**
	 * With isNewGame set again, the mode 8 handler reached after the fade also calls
	 * clearUserArchive.
	 */
	public final void endGame() {
		isNewGame = true;
		midlet.setHudVisible(false, false);
		GameMidlet.deleteSave("shw.sav");
		midlet.setMode((byte) 1);
		setModeWith((byte) 1, gameMode, (byte) 8);
	}

	/**
	 * Index 0 is skipped, so the bottom screen is not hidden. The stack is then rebuilt holding
	 * only mainScreen.
	 */
	public final void clearScreenStack() {
		for (int i = 1; i < screenStack.size(); i++) {
			((GameScreen) screenStack.elementAt(i)).hideScene();
		}

		screenStack.removeAllElements();
		addScreen(mainScreen);
	}

	/**
	 * The screen stack is cleared while mainScreen is still set, and mainScreen is nulled
	 * afterwards. Callers must create a new level screen before drawing.
	 */
	public final void resetGame() {
		clearScreenStack();
		releaseCache();
		session.reset();
		resetTiles();
		clearSlots();
		placeCount = 0;
		remaining = 0;
		currentPlace = 0;
		currentBucket = 0;
		modeTimer = 1400;
		mainScreen = null;
		selectedBonus = -1;
		queuedScript = -1;
		setSavedChoice((short) -1);
		savedDay = -1;
		quitRequested = false;
		clearZones();
		locationNames = null;
		placeNames = null;
		placeRules = null;
		placeAvailable = null;
		placeCosts = null;
		placeBuckets = null;
		placeWeights = null;
		placeOffsets = null;
		outcomeNames = null;
		visitedCount = 0;
		statCount = 0;
	}

	/**
	 * Modes 1 and 9 let the top screen choose its soft keys. The other modes use fixed id pairs.
	 */
	public final void onBackKey() {
		switch (gameMode) {
		case 1:
		case 9:
			topScreen().setSoftKeys();
			break;

		case 2:
			midlet.setSoftKeyIds(71, 73);
			break;

		case 6:
			midlet.setSoftKeyIds(71, 0x80000000);
			break;

		case 7:
			midlet.setSoftKeyIds(71, 73);
			break;

		default:
			midlet.setSoftKeyIds(0x80000000, 0x80000000);
			break;
		}
	}

	public final void addScreen(GameScreen screen) {
		screenStack.addElement(screen);
	}

	/**
	 * Returns null on an empty stack.
	 */
	public final GameScreen topScreen() {
		if (screenStack.size() == 0) {
			return null;
		}
		return (GameScreen) screenStack.elementAt(screenStack.size() - 1);
	}

	/**
	 * Ids 16 to 101 are atlas cells, so id 20 gives cell 4. Other ids go through frameCache, which
	 * keeps the most recently used entry at the front.
	 */
	public final ImageFrame getPlaceImage(int i) {
		if (i >= 16 && i < 0x66) {
			return midlet.atlasSpriteData.getCell((short) (i - 16));
		}
		int j = findPage(i);
		if (j != -1) {
			// A cache hit moves the entry to the front, so eviction from the back removes the
			// least recently used.
			FrameEntry entry = (FrameEntry) frameCache.elementAt(j);
			frameCache.removeElementAt(j);
			frameCache.insertElementAt(entry, 0);
			return entry.getPicture(i);
		}
		// The eviction happens in the update clause. Entries are dropped from the back until fewer
		// than 24 remain and under 75000 bytes are held.
		for (; frameCache.size() >= 24 || cacheBytes >= 75000; evictPage(frameCache.size() - 1)) {
		}
		ImageFrame image = null;
		image = null;
		try {
			image = midlet.getMenuFor(i).getImage(i);
		} catch (Throwable throwable) {
		}
		// A failed load, null or a thrown error, evicts one more entry and retries. Only with an
		// empty cache does it report out of memory and return null.
		if (image == null) {
			if (frameCache.size() == 0) {
				midlet.showOutOfMemory();
				return null;
			}
			evictPage(frameCache.size() - 1);
			return getPlaceImage(i);
		}
		FrameEntry newEntry = new FrameEntry((short) i, image);
		frameCache.insertElementAt(newEntry, 0);
		cacheBytes += newEntry.getSize();
		return newEntry.getPicture(i);
	}

	/**
	 * A negative index is ignored, so findPage's -1 can be passed straight in.
	 */
	public final void evictPage(int i) {
		if (i < 0) {
			return;
		}
		FrameEntry entry = (FrameEntry) frameCache.elementAt(i);
		frameCache.removeElementAt(i);
		cacheBytes -= entry.getSize();
		entry = null;
		System.gc();
	}

	public final int findPage(int i) {
		for (int j = 0; j < frameCache.size(); j++) {
			if (((FrameEntry) frameCache.elementAt(j)).index == i) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * Drops the main screen's current picture from the cache before the screen switches to
	 * another; a picture not in the cache (the map, atlas cells) leaves it as it is.
	 */
	public final void evictScreenPicture() {
		evictPage(findPage(mainScreen.m_command));
	}

	/**
	 * List items 1 to 5 hold stats and items 6 to 10 their changes. The changes are zeroed and the
	 * current stats copied to statSnapshot.
	 */
	public final void resetStats() {
		for (int i = 0; i < statCount; i++) {
			setListItem(6 + i, 0);
			statSnapshot[i] = (short) getListItem(1 + i);
		}

	}

	/**
	 * Builds one line per stat from its change counter. A gain shows as "+3", a loss keeps its
	 * minus sign ("-2"), and zero shows as "0".
	 */
	public final void showStatChanges() {
		String s = "Stat changes:\n";
		int i = 0;
		for (int j = 0; j < statCount; j++) {
			int k = getListItem(j + 6);
			s = (new StringBuffer()).append(s).append(statNames[j]).append(" ").toString();
			if (k > 0) {
				s = (new StringBuffer()).append(s).append("+").toString();
			}
			s = (new StringBuffer()).append(s).append("").append(k).append("\n").toString();
		}

		midlet.setHudVisible(true, true);
		mainScreen.selectItem(-1);
		mainScreen.setBodyText(s);
		mainScreen.setPrompt("stats");
	}

	/**
	 * index is 1-based and is also the list item written. statCount grows to the highest index
	 * given, so addStat(3, ...) with statCount 1 makes it 3.
	 */
	public final void addStat(short index, String s, short defaultValue, short value) {
		int i = index - 1;
		statDefaults[i] = defaultValue;
		statNames[i] = s;
		statCount = (byte) (i + 1 <= statCount ? statCount : i + 1);
		setListItem(index, value);
	}

	/**
	 * On a load failure the scene keeps its earlier script and ids, and the flags below are left
	 * unchanged. Otherwise i and j are stored as the scene's counter and count.
	 */
	public final void enterScene(int i, int j, ScriptInterpreter scene, boolean flag) {
		resetStats();
		releaseCache();
		try {
			scene.loadScript(midlet.dly.getStream(i));
		} catch (Throwable throwable) {
			midlet.showOutOfMemory();
			return;
		}
		if (flag) {
			scene.reset();
		}
		scene.counter = (short) i;
		scene.count = j;
		// Both flags start clear for each scene. processScript reads them to decide whether
		// dayIndex advances and whether a pending move runs.
		rollFailed = false;
		turnEnded = false;
	}

	public final void tick(int i) {
		byte previousMode = gameMode;
		// A pause remembers where to come back to. In mode 5 that is the fade's target, unless the
		// target is the pause mode 3 itself.
		if (midlet.pausedInGame) {
			midlet.pausedInGame = false;
			if (gameMode == 5) {
				if (subMode != 3) {
					returnMode = subMode;
				}
			} else {
				returnMode = gameMode;
			}
			setMode((byte) 3);
		}
		switch (gameMode) {
		case 1:
		case 9:
			GameScreen screen = topScreen();
			if (screen != null) {
				screen.updateScene(i);
				if (screen.isExitRequested()) {
					screen.clearExitRequest();
					// Exiting a screen stores its state in the session. In mode 9, while the
					// session is not finished, the stats are reset and play falls back to mode 1.
					screen.saveState(session);
					if (gameMode == 9 && !session.finished) {
						resetStats();
						gameMode = 1;
					}
				}
				// A finished screen is popped, and the screen below it is flagged for redraw.
				if (screen.isFinished()) {
					screen.hideScene();
					screen = null;
					screenStack.removeElementAt(screenStack.size() - 1);
					topScreen().m_bRedraw = true;
				}
			}
			processScript();
			break;

		case 4:
			// The location preview ends 4500 ms after it began. At the last slot it runs the day
			// end instead of returning to the script.
			if (modeTime >= 4500) {
				if (dayIndex >= 7) {
					finishDay();
				} else {
					currentLocation = locationNames[currentPlace];
					setMode((byte) 1);
				}
			}
			break;

		case 5:
			// actionDone is set by paintFrame when the fade reaches its last frame.
			if (actionDone) {
				setMode(subMode);
			}
			break;

		case 10:
			// After 5000 ms of the clock phase, the next day starts at slot 0 and the game is
			// saved.
			if (actionTimer >= 5000) {
				weekIndex++;
				dayIndex = 0;
				savedDay = -1;
				endDay(true);
			}
			actionTimer += i;
			break;

		default:
			break;
		}
		frameTick += i;
		modeTimer += i;
		idleTimer += i;
		// blinkPhase flips every 200 ms of accumulated ticks.
		if (frameTick >= 200) {
			frameTick = 0;
			blinkPhase = !blinkPhase;
		}
		// modeTime and modeFrames count only while the mode is unchanged during this tick. A
		// switch leaves them at the zero set by setMode.
		if (gameMode == previousMode) {
			modeTime += i;
			modeFrames++;
		}
	}

	public final void setQueuedScript(int i, int j) {
		queuedScript = i;
		queuedArg = j;
	}

	public final void runQueuedScript() {
		session.clearBuffers();
		enterScene(queuedScript, queuedArg, session, true);
		queuedScript = -1;
		session.execute();
		processScript();
	}

	/**
	 * Runs only when session.execute returns true, and only while the midlet is in mode 1 or 3. A
	 * queued script runs first as long as dayIndex is below 7.
	 */
	public final void processScript() {
		if (session.execute()) {
			if (midlet.mode != 1 && midlet.mode != 3) {
				return;
			}
			if (queuedScript >= 0 && dayIndex < 7) {
				runQueuedScript();
				return;
			}
			resetStats();
			if (isNewGame) {
				return;
			}
			session.reset();
			session.clearBuffers();
			// After markTurnEnded, a pending move runs the place scene saved by handleKey,
			// followed by a fade into the location preview.
			if (pendingMove != 0 && turnEnded) {
				moveQueued = true;
				pendingMove = 0;
				enterScene(pendingStep, pendingTarget, session, true);
				setModeWith((byte) 3, (byte) 2, (byte) 4);
			} else {
				// An ordinary finish moves to the next slot. A failed roll keeps the slot.
				if (!turnEnded) {
					moveQueued = false;
					if (!rollFailed) {
						dayIndex++;
					}
				}
				// Past the last slot the day closes. savedDay becomes 7 unless forceLastDay
				// already stored the slot. The view travels to targetPlace first when the player
				// is elsewhere.
				if (dayIndex >= 7) {
					dayIndex = 7;
					if (savedDay < 0) {
						savedDay = dayIndex;
					}
					if (currentPlace != targetPlace) {
						moveToPlace(targetPlace);
						setMode((byte) 4);
					} else {
						finishDay();
					}
				} else {
					// Moves to targetPlace when the current place is unavailable, before returning
					// to the map.
					if (!isAvailable(currentPlace)) {
						moveToPlace(targetPlace);
					}
					setMode((byte) 2);
				}
			}
		}
	}

	public final void paintFrame(Graphics graphics) {
		switch (gameMode) {
		case 5:
			switch (pendingMode) {
			case 1:
			case 3: {
				// modeFrames counts ticks. Frames 0 to 3 use colours 0 to 3, and frames 4 to 7 map
				// to 3, 2, 1, 0. At frame 7 the fade is marked done.
				int i = modeFrames;
				int j = i;
				// fade through the colours and back
				if (i >= 4) {
					j = 4 - i % 4 - 1;
				}
				graphics.setColor(fadeColors[j]);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (i >= 7) {
					actionDone = true;
				}
				break;
			}
			}
			break;

		default:
			drawMode(graphics, gameMode);
			break;
		}
	}

	/**
	 * i is modeTimer. The frame is (i - 350) / 100, so 650 gives 3 modulo the part count. Values
	 * outside the range fall to the part count and then wrap to 0.
	 */
	public final void drawWeekIcon(Graphics graphics, int i, boolean flag) {
		int j = 0;
		int k = 17;
		if (flag) {
			j = 1;
			k = 18;
		}
		int l = (i - 350) / 100;
		int i1 = midlet.atlasSpriteData.getPartCount((short) j);
		if (l > i1 || l < 0) {
			l = i1;
		}
		int j1 = l % i1;
		// Only the icon matching viewDirection animates: the flag-true icon when the direction is
		// 1, the other icon when it is 0. Both rest on frame 0 from 1400 on.
		if (i >= 1400 || (viewDirection == 1 && !flag) || (viewDirection == 0 && flag)) {
			j1 = 0;
		}
		Sprite layout = midlet.getObject(17);
		short rect[] = new short[4];
		layout.computeBounds(k, rect);
		midlet.atlasSpriteData.paint(graphics, (short) j, j1, rect[0], rect[1]);
	}

	public final void drawMapView(Graphics graphics, int i) {
		ImageFrame mapImage = getBackgroundImage();
		// i is modeTimer capped at 1400. The previous place is shown below 350, the view pans from
		// 350 to 1150, and the view is settled at 1400.
		if (i > 1400) {
			i = 1400;
		}
		Sprite layout = midlet.getObject(17);
		SpriteSet atlas = midlet.atlasSpriteData;
		short markerSize = atlas.getWidth((short) 59);
		byte place = currentPlace;
		byte bucket = currentBucket;
		if (i < 350) {
			place = prevPlace;
			bucket = prevBucket;
		}
		layout.computeBounds(2, bounds);
		int top = bounds[1] + bounds[3];
		int viewHeight = screenHeight - top;
		// The map image is drawn 14 pixels below the top of the period picture, so both heights
		// include that gap.
		int mapHeight = mapImage.getHeight() + 14;
		int halfView = viewHeight / 2;
		// Weights and offsets are fractions of 10000 of the map size. A weight of 5000 on a
		// 480-pixel map puts the marker at x 240.
		int markerX = mapImage.getWidth() * placeWeights[place] / 10000;
		int markerY = mapHeight * placeOffsets[place] / 10000;
		int dirX = 1;
		int dirY = 1;
		Sprite bubble;
		int bubbleArea;
		// The bubble sprite and direction are picked by the marker's quadrant, so the bubble opens
		// toward the middle of the map.
		if (markerY > mapHeight / 2) {
			if (markerX < mapImage.getWidth() / 2) {
				bubble = midlet.getObject(24);
				bubbleArea = 5;
				dirY = -1;
			} else {
				bubble = midlet.getObject(25);
				bubbleArea = 5;
				dirX = -1;
				dirY = -1;
			}
		} else if (markerX < mapImage.getWidth() / 2) {
			bubble = midlet.getObject(22);
			bubbleArea = 5;
		} else {
			bubble = midlet.getObject(23);
			bubbleArea = 5;
			dirX = -1;
		}
		String s = (new StringBuffer()).append(locationNames[place]).append("\n").toString();
		String label;
		if (canAct(place)) {
			label = (new StringBuffer()).append(s).append(midlet.getString(49)).toString();
		} else {
			label = (new StringBuffer()).append(s).append(midlet.getString(50)).toString();
		}
		int labelWidth = midlet.font_small.getTextWidth(label);
		bubble.setRect(0, 0, bubble.baseWidth, bubble.baseHeight);
		bubble.fitSize(bubbleArea, labelWidth, -1);
		// The view is centred on a point inside the bubble rather than on the marker itself.
		int focusX = markerX + (bubble.width / 2 - 22) * dirX;
		int focusY = markerY + bubble.height / 2 * dirY;
		int scrollX = -focusX + screenWidth / 2;
		int scrollY = -focusY + viewHeight / 2;
		// Clamps the scroll so the map always covers the view area and never leaves a gap at an
		// edge.
		if (scrollX < -mapImage.getWidth() + screenWidth) {
			scrollX = -mapImage.getWidth() + screenWidth;
		} else if (scrollX > 0) {
			scrollX = 0;
		}
		if (scrollY < -mapHeight + viewHeight) {
			scrollY = -mapHeight + viewHeight;
		} else if (scrollY > 0) {
			scrollY = 0;
		}
		// Eases from the scroll saved before 350 toward the target. At i 750 the angle passed to
		// GameMidlet.mulSin is 45.
		if (i >= 350 && i < 1150) {
			int easedX = scrollStartX + GameMidlet.mulSin(scrollX - scrollStartX, (i - 350) * 90 / 800);
			int easedY = scrollStartY + GameMidlet.mulSin(scrollY - scrollStartY, (i - 350) * 90 / 800);
			scrollX = easedX;
			scrollY = easedY;
		} else if (i < 350) {
			scrollStartX = (short) scrollX;
			scrollStartY = (short) scrollY;
		}
		getPlaceImage(getDayPeriod()).draw(graphics, scrollX, top + scrollY);
		mapImage.draw(graphics, scrollX, top + scrollY + 14);
		// Remembered so that moveToPlace can start the next pan from where the view is now.
		mapAnchorX = (short) scrollX;
		mapAnchorY = (short) scrollY;
		ImageFrame activeIcon = midlet.atlasSpriteData.getCell((short) 41);
		ImageFrame inactiveIcon = midlet.atlasSpriteData.getCell((short) 40);
		for (int j = 0; j < placeCount; j++) {
			if (place != j && isAvailable(j)) {
				(canAct(j) ? activeIcon : inactiveIcon).draw(graphics,
						mapImage.getWidth() * placeWeights[j] / 10000 + scrollX,
						top + mapHeight * placeOffsets[j] / 10000 + scrollY);
			}
		}

		layout.setRect(0, 0, screenWidth, screenHeight);
		layout.paint(graphics);
		Sprite header = midlet.getObject(18);
		header.fitSize(2, midlet.font_small.getTextWidth(outcomeNames[bucket]), -1);
		header.setRect((screenWidth - header.width) / 2, 0, header.width, header.height);
		header.computeBounds(2, bounds);
		header.paint(graphics);
		midlet.font_small.drawInRect(graphics, outcomeNames[bucket], bounds);
		int markerScreenX = markerX + scrollX;
		int markerScreenY = top + markerY + scrollY;
		if (canAct(place)) {
			int frame = midlet.iTime_ / 200 % atlas.getPartCount((short) 2);
			if (i < 1250 && i >= 250) {
				frame = 0;
			}
			atlas.paint(graphics, (short) 2, frame, markerScreenX - markerSize / 2, markerScreenY - markerSize / 2);
		} else {
			atlas.paint(graphics, (short) 63, markerScreenX - markerSize / 2, markerScreenY - markerSize / 2, false);
		}
		drawWeekIcon(graphics, i, true);
		drawWeekIcon(graphics, i, false);
		// The label bubble is drawn only before the pan starts (below 150) or once the view has
		// settled.
		if (i >= 1400 || i < 150) {
			int bubbleX = markerScreenX;
			int anchorY = markerScreenY;
			bubble.computeBounds(bubbleArea, bounds);
			int bubbleY;
			if (dirY < 0) {
				bubbleY = anchorY - (bubble.baseHeight + markerSize / 2);
			} else {
				bubbleY = anchorY + markerSize / 2;
			}
			if (dirX < 0) {
				bubbleX -= bounds[2];
			}
			bubble.paintAt(graphics, bubbleX, bubbleY);
			bounds[0] += bubbleX;
			bounds[1] += bubbleY;
			midlet.font_small.drawInRect(graphics, label, bounds);
		}
		layout.computeBounds(14, bounds);
		graphics.setClip(bounds[0] + 2, bounds[1], bounds[2] - 4, bounds[3]);
		String s1 = locationNames[prevPlace];
		String s2 = locationNames[currentPlace];
		BitmapFont titleFont = midlet.font_big;
		switch (viewDirection) {
		case 0:
		case 1: {
			int textY = bounds[1] + (bounds[3] - titleFont.getLineHeight()) / 2;
			// At i 700 each name has slid half the screen width. Direction 0 moves the names left
			// and direction 1 moves them right.
			int shift = i * screenWidth / 1400;
			int oldX = bounds[0] + (bounds[2] - titleFont.getTextWidth(s1)) / 2;
			int newX = bounds[0] + (bounds[2] - titleFont.getTextWidth(s2)) / 2;
			// slide the old name out and the new one in
			if (viewDirection == 0) {
				oldX -= shift;
				newX += screenWidth - shift;
			} else {
				oldX += shift;
				newX -= screenWidth - shift;
			}
			titleFont.draw(graphics, s1, oldX, textY);
			titleFont.draw(graphics, s2, newX, textY);
			break;
		}
		default:
			break;
		}
		// Resets the clip set for the title band so later drawing covers the whole screen.
		graphics.setClip(0, 0, 1000, 1000);
		// Slots 2 and 6 are "12:00", so they keep two hour digits. Other slots keep one, for
		// example "9".
		String hour = (new StringBuffer()).append("").append(timeLabels[dayIndex]).toString().substring(0, 2);
		if (dayIndex != 6 && dayIndex != 2) {
			hour = hour.substring(0, 1);
		}
		layout.computeBounds(25, bounds);
		// Slots 6 and 7 start at minute 1440 or later, so the weekday label uses the next day.
		midlet.font_tiny.drawInRect(graphics, (new StringBuffer()).append(getWeekdayName(dayIndex >= 6 ? weekIndex + 1
				: weekIndex).substring(0, 3)).append(" ").append(hour).append(getAmPm(slotStartMinutes[dayIndex])).toString(), bounds);
		drawLabelBack(graphics, layout, 26);
		layout.computeBounds(22, bounds);
		drawFooter(graphics, bounds);
		if (gameMode == 2) {
			midlet.my_menu_font.draw(graphics, midlet.getString(40), 0, screenHeight - midlet.my_menu_font.getLineStep(), screenWidth, (short) 3);
		}
	}

	public void drawSideBars(Graphics graphics, Sprite sprite, int i) {
		if (sprite.width > 208) {
			sprite.computeBounds(i, bounds);
			// Fills black bars either side of a centred band 208 pixels wide. A width of 240 gives
			// bars of 16 pixels.
			int j = (bounds[2] - 208) / 2;
			graphics.setColor(0);
			graphics.fillRect(0, bounds[1], j, bounds[3]);
			graphics.fillRect(bounds[2] - j, bounds[1], j, bounds[3]);
		}
	}

	public void drawLabelBack(Graphics graphics, Sprite sprite, int i) {
		sprite.computeBounds(i, bounds);
		ImageFrame frame = midlet.world.getPlaceImage(84);
		// From slot 5 on, the picture read through midlet.world is 59, and before that it is 84.
		if (dayIndex >= 5) {
			frame = midlet.world.getPlaceImage(59);
		}
		frame.draw(graphics, bounds[0], bounds[1]);
	}

	public void drawSummary(Graphics graphics) {
		Sprite layout = midlet.currentScreen().getViewport();
		layout.computeBounds(33, bounds);
		midlet.font_tiny.draw(graphics, (new StringBuffer()).append("").append(timeLabels[dayIndex]).append(getAmPm(slotStartMinutes[dayIndex])).toString(), bounds[0], bounds[1], bounds[2], (short) 2);
		drawLabelBack(graphics, layout, 34);
		layout.computeBounds(30, bounds);
		drawFooter(graphics, bounds);
	}

	public final void drawMode(Graphics graphics, int i) {
		// The mode is logged only when it differs from the last mode drawn.
		if (lastGameMode != i) {
			lastGameMode = i;
			System.out.println((new StringBuffer()).append("my_gameMode:").append(lastGameMode).toString());
		}
		switch (i) {
		case 4: {
			System.out.println(" location preview");
			Sprite layout = midlet.getObject(34);
			Sprite nameSprite = midlet.getObject(35);
			Sprite timeSprite = midlet.getObject(36);
			Sprite frameSprite = midlet.getObject(27);
			// The name and time panels slide in from opposite sides over 1500 ms, with the angle
			// held at 90 after that. At 750 ms the angle is 45.
			int angle = modeTime * 90 / 1500;
			if (angle > 90) {
				angle = 90;
			} else if (gameMode != 4) {
				angle = 0;
			}
			int slide = GameMidlet.mulSin(screenWidth, angle);
			layout.setRect(0, 0, screenWidth, screenHeight);
			layout.computeBounds(20, bounds);
			int leftX = -screenWidth + slide;
			short leftY = bounds[1];
			layout.computeBounds(21, bounds);
			int rightX = screenWidth - slide;
			short rightY = bounds[1];
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			midlet.setPicture((short) 2, getPlaceImage(mainScreen.m_command));
			layout.paint(graphics);
			ImageFrame periodImage = getPlaceImage(getDayPeriod());
			layout.computeBounds(2, bounds);
			periodImage.draw(graphics, (screenWidth - periodImage.getWidth()) / 2, bounds[1]);
			frameSprite.setRect(bounds[0], bounds[1], bounds[2], bounds[3]);
			frameSprite.paint(graphics);
			drawSideBars(graphics, layout, 2);
			nameSprite.setRect(leftX, leftY, nameSprite.baseHeight, screenWidth);
			nameSprite.computeBounds(1, bounds);
			bounds[2] = (short) screenWidth;
			midlet.font_small.drawInRect(graphics, outcomeNames[currentBucket], bounds);
			nameSprite.computeBounds(2, bounds);
			bounds[2] = (short) screenWidth;
			midlet.font_big.drawInRect(graphics, locationNames[currentPlace], bounds);
			timeSprite.setRect(rightX, rightY, timeSprite.baseHeight, screenWidth);
			timeSprite.computeBounds(1, bounds);
			bounds[2] = (short) screenWidth;
			// Shows the stored day-end slot when there is one, otherwise the current slot.
			byte slot = savedDay >= 0 ? savedDay : dayIndex;
			midlet.font_big.drawInRect(graphics, (new StringBuffer()).append(formatTime(slotStartMinutes[slot])).append(' ').append(getAmPm(slotStartMinutes[slot]))
					.append(' ').append(formatTimeLine(weekIndex, slotStartMinutes[slot])).toString(), bounds);
			break;
		}

		case 11: {
			drawMapView(graphics, modeTimer);
			// The map pans, then fades into the location preview. When the session state is 1, the
			// wait is 2000 ms longer.
			int j = 1400;
			if (session.getState() == 1) {
				j += 2000;
			}
			if (modeTimer >= j) {
				setModeWith((byte) 3, (byte) 2, (byte) 4);
			}
			break;
		}

		case 10: {
			// Curtains close in 400 ms steps. While closing, actionTimer and iTime_ are held at 0,
			// so the clock phase starts fresh.
			int step = modeTime / 400;
			if (step < curtainBands.length) {
				mainScreen.drawScene(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, curtainBands[step][0] * screenHeight / 100);
				graphics.fillRect(0, curtainBands[step][1] * screenHeight / 100, screenWidth, screenHeight);
				actionTimer = 0;
				midlet.iTime_ = 0;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				int baseY = (25 * screenHeight) / 100;
				int angle = actionTimer * 90 / 1000;
				if (angle > 90) {
					angle = 90;
				}
				int textY = GameMidlet.mulSin(baseY, angle);
				// The clock holds for 1000 ms and then runs the slot's length over 3000 ms.
				// Example: savedDay 7 at actionTimer 2500 gives 1620 + 1500 * 300 / 3000 = 1770,
				// shown as 5:30 am.
				int minutes = slotStartMinutes[savedDay];
				if (actionTimer >= 4000) {
					minutes += slotLengths[savedDay];
				} else if (actionTimer >= 1000) {
					minutes += ((actionTimer - 1000) * slotLengths[savedDay]) / 3000;
				}
				String s = (new StringBuffer()).append(formatTime(minutes)).append(' ').toString();
				String s1 = (new StringBuffer()).append(getAmPm(minutes)).append(' ').append(formatTimeLine(weekIndex, minutes)).toString();
				// Measures "12:00 ", the widest time, so the changing time text is right-aligned
				// in a fixed width and does not shift.
				int timeWidth = midlet.my_menu_font.getTextWidth((new StringBuffer()).append(formatTime(0)).append(" ").toString());
				int textX = (screenWidth / 2 - (timeWidth + midlet.my_menu_font.getTextWidth(s1)) / 2) + timeWidth;
				midlet.my_menu_font.draw(graphics, s, textX - timeWidth, textY - midlet.my_menu_font.getLineHeight());
				midlet.my_menu_font.draw(graphics, s1, textX, textY - midlet.my_menu_font.getLineHeight());
				int frame = midlet.iTime_ / 200 % midlet.atlasSpriteData.getPartCount((short) 3);
				midlet.atlasSpriteData.paint(graphics, (short) 3, frame, screenWidth / 2, screenHeight / 2);
				midlet.my_menu_font.draw(graphics, midlet.getString(74), 0, screenHeight - 2 * midlet.my_menu_font.getLineStep(), screenWidth, (short) 3);
			}
			break;
		}

		case 1:
		case 9: {
			// Nothing is drawn until the map animation has settled.
			if (modeTimer < 1400) {
				break;
			}
			int size = screenStack.size();
			if (size > 0) {
				GameScreen top = (GameScreen) screenStack.elementAt(size - 1);
				graphics.setClip(0, 0, 240, 320);
				// An overlay screen is drawn above every screen beneath it, bottom first.
				boolean flag = top.isOverlay();
				if (flag) {
					for (int k = 0; k < size; k++) {
						((GameScreen) screenStack.elementAt(k)).drawScene(graphics);
					}

				} else {
					top.drawScene(graphics);
				}
			}
			break;
		}

		case 7:
			drawMapView(graphics, modeTimer);
			mainScreen.drawScene(graphics);
			break;

		case 2:
			drawingScreen = true;
			drawMapView(graphics, modeTimer);
			drawingScreen = false;
			break;

		case 6: {
			Sprite sprite = midlet.getObject(16);
			sprite.paint(graphics);
			sprite.computeBounds(44, bounds);
			int frame = midlet.iTime_ / 200;
			int frameCount = midlet.atlasSpriteData.getPartCount((short) 2);
			frame %= frameCount;
			midlet.atlasSpriteData.paint(graphics, (short) 2, frame, bounds[0], bounds[1]);
			sprite.computeBounds(46, bounds);
			midlet.font_big.drawInRect(graphics, footerText, bounds);
			sprite.computeBounds(45, bounds);
			midlet.my_menu_font.drawInRect(graphics, hintText, bounds);
			break;
		}

		default:
			break;
		}
	}

	public final void handleKey(int i) {
		GameScreen screen = topScreen();
		// 49 and 35 are the MIDP key codes for 1 and #. In play modes, 1 with a saved choice asks
		// to quit through mode 12, and any other case goes to mode 13.
		if (i == 49 || i == 35) {
			int j = gameMode;
			switch (j) {
			case 1:
			case 2:
			case 7:
			case 9:
				if (i == 49 && savedChoice != -1) {
					quitRequested = true;
					setModeWith((byte) 1, gameMode, (byte) 12);
				} else {
					setModeWith((byte) 1, gameMode, (byte) 13);
					screenDone = true;
				}
				return;
			}
		}
		System.out.println((new StringBuffer()).append("key was pressed in while game mode was:").append(gameMode).toString());
		switch (gameMode) {
		case 2:
			switch (i) {
			case 2:
			case 5: {
				// Finds the available places with the smallest and largest weights, starting from
				// targetPlace.
				int k = targetPlace;
				int l = targetPlace;
				for (int l1 = 0; l1 < placeCount; l1++) {
					if (!isAvailable(l1)) {
						continue;
					}
					if (placeWeights[l1] < placeWeights[k]) {
						k = l1;
					}
					if (placeWeights[l1] > placeWeights[l]) {
						l = l1;
					}
				}

				int i1;
				// 2 and 5 match the MIDP game actions for left and right. With weights 1000, 5000
				// and 9000, left from place 1 picks place 0, and left from place 0 wraps to place
				// 2.
				if (i == 2) {
					viewDirection = 0;
					if (currentPlace == k) {
						i1 = l;
					} else {
						i1 = k;
						for (int i2 = 0; i2 < placeCount; i2++) {
							if (placeWeights[i2] < placeWeights[currentPlace]
									&& placeWeights[i2] > placeWeights[i1] && i2 != currentPlace && isAvailable(i2)) {
								i1 = i2;
							}
						}

					}
				} else {
					viewDirection = 1;
					if (currentPlace == l) {
						i1 = k;
					} else {
						i1 = l;
						for (int j1 = 0; j1 < placeCount; j1++) {
							if (placeWeights[j1] > placeWeights[currentPlace]
									&& placeWeights[j1] < placeWeights[i1] && j1 != currentPlace && isAvailable(j1)) {
								i1 = j1;
							}
						}

					}
				}
				moveToPlace(i1);
				break;
			}

			case 48:
				if (modeTimer >= 1400) {
					setMode((byte) 7);
				}
				break;

			case -6:
				if (canAct(currentPlace)) {
					System.out.println("popalo sudq 3333 ?");
					if (modeTimer >= 1400) {
						System.out.println("popalo sudq 34434?");
						if (!moveQueued) {
							// moveQueued keeps a move already taken from being looked up again for
							// this slot.
							pendingMove = (short) getMoveValue(weekIndex, dayIndex);
						}
						pendingStep = (short) getTileId(placeRules[currentPlace]);
						pendingTarget = (short) getTileData(placeRules[currentPlace], weekIndex, dayIndex);
						targetIndex = currentPlace;
						// A pending move already visited, or no move at all, goes straight to the
						// place scene. Otherwise moveScene runs first.
						if (pendingMove == 0 || hasVisited(pendingMove)) {
							System.out.println("popalo sudq?");
							enterScene(pendingStep, pendingTarget, session, true);
							setModeWith((byte) 3, (byte) 2, (byte) 4);
						} else {
							System.out.println("popalo sud4324 2?");
							enterScene(getMoveScene(), pendingMove, session, true);
							setMode((byte) 1);
						}
					}
				} else {
					System.out.println("popalo sudq 22?");
					setMode((byte) 7);
				}
				break;

			default:
				break;

			case -7:
				leaveMode();
				break;
			}
			break;

		case 5:
			switch (pendingMode) {
			case 3:
				// Confirming during the fade into the preview jumps straight to it, with its slide
				// already complete.
				if (i == -6 && subMode == 4) {
					setMode(subMode);
					modeTime = 1500;
				}
				break;

			default:
				break;
			}
			break;

		case 10:
			if (i == -6) {
				actionTimer = 5000;
			}
			break;

		case 6:
			if (i == -6) {
				setModeWith((byte) 1, gameMode, (byte) 2);
			}
			break;

		case 7:
			switch (i) {
			case 1:
			case 6:
				mainScreen.handleKey(i);
				break;

			case 48:
			case -6:
				setMode((byte) 2);
				break;

			case -7:
				leaveMode();
				break;

			default:
				break;
			}
			break;

		case 1:
		case 9:
			if (i == -7 && screen.getType() != 14 && screen.getType() != 15) {
				leaveMode();
			} else if (screen != null) {
				screen.handleKey(i);
			}
			break;

		case 4:
			if (i == -6) {
				// The first press finishes the slide at 1500 and the second ends the preview.
				if (modeTime < 1500) {
					modeTime = 1500;
				} else {
					modeTime = 4500;
				}
			}
			break;

		case 11:
			if (session.getState() == 1) {
				// With session state 1, each press skips the next stage of the map wait, to 1400
				// and then to 3400.
				if (modeTimer < 1400) {
					modeTimer = 1400;
				} else if (modeTimer < 3400) {
					modeTimer = 3400;
				}
			}
			break;
		}
	}

	public final void refreshScreenSize() {
		screenWidth = GameMidlet.getScreenWidth();
		screenHeight = GameMidlet.getScreenHeight();
	}

	public final void leaveMode() {
		setModeWith((byte) 1, gameMode, (byte) 3);
	}

	/**
	 * Every switch restarts modeTime and modeFrames, locks input and flags the top screen for
	 * redraw. If the top screen has type 1, mainScreen is flagged too.
	 */
	public final void setMode(byte mode) {
		byte previousMode = gameMode;
		modeTime = 0;
		modeFrames = 0;
		gameMode = mode;
		midlet.inputLocked = true;
		if (topScreen() != null) {
			if (topScreen().getType() == 1) {
				mainScreen.m_bRedraw = true;
			}

			topScreen().m_bRedraw = true;
		}
		switch (mode) {
		case 1:
			// Coming back from the pause menu does not resume the script.
			if (returnMode != 3) {
				session.finished = false;
				processScript();
			}
			break;

		case 7:
			mainScreen.selectItem(-1);
			mainScreen.setLevelCommand((short) 1100);
			mainScreen.setPrompt(midlet.getString(51));
			mainScreen.setBodyText(placeNames[currentPlace]);
			mainScreen.m_drawMode = 2;
			mainScreen.m_bRedraw = true;
			mainScreen.m_scrollLine = 0;
			break;

		case 2: {
			releaseCache();
			// A queued script takes priority over the map. The mode becomes 1 and the script runs
			// at once.
			if (queuedScript >= 0) {
				System.out.println("  if(m_queuedScriptID >= 0)");
				gameMode = 1;
				runQueuedScript();
				break;
			}
			mainScreen.m_drawMode = 0;
			modeTimer = 1400;
			// A non-zero event entry for this week and slot runs the event scene instead of
			// showing the map.
			int i = getEventValue(weekIndex, dayIndex);
			if (i != 0) {
				pendingTarget = (short) i;
				pendingStep = getEventScene();
				enterScene(pendingStep, pendingTarget, session, true);
				mainScreen.setLevelCommand(placeCosts[currentPlace]);
				setMode((byte) 1);
				break;
			}
			if (previousMode == 1) {
				if (dayIndex < 5) {
					midlet.playMenuSound(3008);
					break;
				}
				midlet.playMenuSound(3009);
			}
			break;
		}

		// The pause menu is shown while gameMode returns to the remembered mode. Its title carries
		// the current date line.
		case 3:
			gameMode = returnMode;
			midlet.showMenuScreen(28);
			if (gameMode == 9) {
				resetStats();
			}
			midlet.hudTimer = 0;
			midlet.currentScreen().setTitle((new StringBuffer()).append(midlet.getString(1)).append('\n').append(formatTimeLine(weekIndex, slotStartMinutes[dayIndex])).toString());
			break;

		case 4:
			midlet.setHudVisible(false, false);
			mainScreen.setLevelCommand(placeCosts[currentPlace]);
			break;

		case 6:
			midlet.getObject(16).setRect(0, 0, screenWidth, screenHeight);
			break;

		case 13:
			gameMode = returnMode;
			midlet.setMode((byte) 4);
			midlet.openScreen((short) 9);
			midlet.setHudVisible(false, false);
			break;

		case 8:
			gameMode = returnMode;
			if (isNewGame) {
				midlet.clearUserArchive();
			}
			midlet.showMenuScreen(16);
			break;

		case 11:
			releaseCache();
			modeTimer = 0;
			viewDirection = 1;
			break;

		case 12:
			gameMode = returnMode;
			midlet.showMenuScreen(27);
			midlet.loadScreenState((short) 27, (short) 0);
			break;

		default:
			break;
		}
		// returnMode is cleared after any switch that does not end in mode 3. setModeWith sets it
		// again only after calling setMode.
		if (gameMode != 3) {
			returnMode = 0;
		}
	}

	/**
	 * setMode(5) runs first because it clears returnMode, so the three targets must be assigned
	 * after it. tick moves to nextMode once the fade sets actionDone.
	 */
	public final void setModeWith(byte mode, byte backMode, byte nextMode) {
		setMode((byte) 5);
		pendingMode = mode;
		returnMode = backMode;
		subMode = nextMode;
		actionDone = false;
		releaseCache();
	}

	/**
	 * Months 1 to 12 map to strings 59 to 70. Anything else gives "error".
	 */
	public final String getMonthName(int i) {
		switch (i) {
		case 1:
		return midlet.getString(59);

		case 2:
		return midlet.getString(60);

		case 3:
		return midlet.getString(61);

		case 4:
		return midlet.getString(62);

		case 5:
		return midlet.getString(63);

		case 6:
		return midlet.getString(64);

		case 7:
		return midlet.getString(65);

		case 8:
		return midlet.getString(66);

		case 9:
		return midlet.getString(67);

		case 10:
		return midlet.getString(68);

		case 11:
		return midlet.getString(69);

		case 12:
		return midlet.getString(70);
		}
		return "error";
	}

	public final String getWeekdayName(int i) {
		// Returns null only when i + startWeekday is negative.
		switch (getWeekdayIndex(i)) {
		case 0:
		return midlet.getString(52);

		case 1:
		return midlet.getString(53);

		case 2:
		return midlet.getString(54);

		case 3:
		return midlet.getString(55);

		case 4:
		return midlet.getString(56);

		case 5:
		return midlet.getString(57);

		case 6:
		return midlet.getString(58);
		}
		return null;
	}

	/**
	 * Each weekIndex step advances the calendar by one day in advanceMonth.
	 */
	public final short getCurrentMonth() {
		return (short) advanceMonth(weekIndex);
	}

	public final short getWeekIndex() {
		return weekIndex;
	}

	public final int getWeekdayIndex(int i) {
		// startWeekday gives the weekday of week 0, so index 0 with startWeekday 3 is weekday 3.
		return (i + startWeekday) % 7;
	}

	public final int daysInMonth(int i) {
		// Months above 12 are folded back, so 14 is handled as 2. February always has 28 days, and
		// months of 0 or less give -1.
		for (; i > 12; i -= 12) {
		}
		switch (i) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		return 31;

		case 2:
		return 28;

		case 4:
		case 6:
		case 9:
		case 11:
		return 30;
		}
		return -1;
	}

	/**
	 * The date starts from startMonth and startDay and moves forward i days.
	 * advanceDay repeats the same walk and returns the day instead.
	 */
	public final int advanceMonth(int i) {
		int month = startMonth;
		int day = startDay;
		// Example: starting on January 30 and moving 3 days passes January 31 and February 1 and
		// ends on February 2, so this returns 2.
		for (int j = 0; j < i; j++) {
			day++;
			if (day > daysInMonth(month)) {
				day = 1;
				month++;
			}
			// After December the month wraps to January, and the year is not tracked.
			if (month > 12) {
				month = 1;
			}
		}

		return month;
	}

	public final int advanceDay(int i) {
		int month = startMonth;
		int day = startDay;
		for (int j = 0; j < i; j++) {
			day++;
			if (day > daysInMonth(month)) {
				day = 1;
				month++;
			}
			if (month > 12) {
				month = 1;
			}
		}

		return day;
	}

	public final short getDayPeriod() {
		return (short) slotBackgrounds[dayIndex];
	}

	public final ImageFrame getBackgroundImage() {
		// Loaded on first use and reused afterwards.
		if (backgroundBitmap == null) {
			backgroundBitmap = midlet.rt.getImage(1100);
		}
		return backgroundBitmap;
	}

	public final void endDay(boolean flag) {
		String s = midlet.progressText;
		if (!midlet.saveDisabled) {
			midlet.progressText = midlet.getString(74);
		}
		// After a failed save saveDisabled stays set: later days show no message and saveGame skips.
		// progressText is restored whether or not the save succeeded.
		if (midlet.savePrefs() && midlet.saveGame()) {
			if (flag) {
				setMode((byte) 2);
			}
		} else {
			midlet.saveDisabled = true;
			midlet.setMode((byte) 4);
			midlet.openModal((short) 5);
		}
		midlet.progressText = s;
	}

	public final boolean canAct(int i) {
		// && binds tighter than ||, so session state 1 allows action anywhere. Otherwise the place
		// needs a rule column and a positive schedule entry for this week and slot.
		return placeRules[i] >= 0 && getTileData(placeRules[i], weekIndex, dayIndex) > 0 || session.getState() == 1;
	}

	public final boolean isAvailable(int i) {
		return placeAvailable[i];
	}

	public final void moveToPlace(int i) {
		// A move during a pan restarts at 350 and skips the hold on the old place. A settled view
		// restarts the whole animation at 0.
		if (modeTimer < 1400) {
			modeTimer = 350;
		} else {
			modeTimer = 0;
		}
		prevPlace = currentPlace;
		prevBucket = placeBuckets[prevPlace];
		currentPlace = (byte) i;
		currentBucket = placeBuckets[currentPlace];
		scrollStartX = mapAnchorX;
		scrollStartY = mapAnchorY;
		currentLocation = locationNames[i];
	}

	/**
	 * Duplicates are ignored. visitedIds holds up to 24 ids.
	 */
	public final void markVisited(int i) {
		if (hasVisited(i)) {
			return;
		} else {
			visitedIds[visitedCount] = (short) i;
			visitedCount++;
			return;
		}
	}

	public final boolean hasVisited(int i) {
		return indexOfVisited(i) >= 0;
	}

	public final int indexOfVisited(int i) {
		for (int j = 0; j < visitedCount; j++) {
			if (visitedIds[j] == i) {
				return j;
			}
		}

		return -1;
	}

	public final int getDayIndex() {
		return dayIndex;
	}

	/**
	 * Stores the slot being left before jumping to the last slot, so the day-end clock starts from
	 * it.
	 */
	public final void forceLastDay() {
		savedDay = dayIndex;
		dayIndex = 7;
	}

	public final void setSelectedBonus(short bonus) {
		this.selectedBonus = bonus;
	}

	/**
	 * While turnEnded is set, processScript keeps dayIndex and lets a pending move run.
	 */
	public final void markTurnEnded() {
		turnEnded = true;
		session.reset();
	}

	// An inactive game counts as no game: processScript stops after the queued script, and
	// leaving to the main menu drops the episode's archive.
	public final void setActive(boolean flag) {
		isNewGame = !flag;
	}

	/**
	 * Runs the saved choice in a new interpreter, so the shared session is left as it was.
	 */
	public final void restartScene() {
		clearZones();
		ScriptInterpreter scene = new ScriptInterpreter();
		scene.setScene(this);
		enterScene(savedChoice, 0, scene, true);
		scene.execute();
	}

	public final void clearZones() {
		for (int i = 0; i < zoneCount; i++) {
			zoneTexts[i] = null;
		}

		zoneTexts = null;
		zoneData = null;
		zoneFlags = null;
		zoneCount = 0;
		zoneIndex = 0;
		zoneNames = null;
	}

	public final void finishDay() {
		// A selected bonus scene runs to completion before the day-end mode starts.
		if (selectedBonus >= 0) {
			enterScene(selectedBonus, 0, session, true);
			session.execute();
		}
		mainScreen.setPrompt("");
		mainScreen.setBodyText("");
		mainScreen.selectItem(-1);
		setMode((byte) 10);
	}

	public final String formatTime(int i) {
		// 12-hour clock: 1260 gives 9:00 and 0 gives 12:00. Minutes always have two digits.
		int j = i % 720;
		int k = j / 60;
		if (k == 0) {
			k = 12;
		}
		j %= 60;
		String s = (new StringBuffer()).append("").append(j).toString();
		if (s.length() == 1) {
			s = (new StringBuffer()).append("0").append(s).toString();
		}
		return (new StringBuffer()).append("").append(k).append(':').append(s).toString();
	}

	public final String getAmPm(int i) {
		// 1260 is pm and 1620 is am, because the value is taken modulo one day.
		return i % 1440 < 720 ? "am" : "pm";
	}

	public final String getPlaceTime(int i) {
		return formatTimeLine(i, slotStartMinutes[dayIndex]);
	}

	public final String formatTimeLine(int i, int j) {
		// A time past midnight moves the date line to the next day, so (0, 1620) describes day 1.
		if (j >= 1440) {
			i++;
			j %= 1440;
		}
		return (new StringBuffer()).append(getWeekdayName(i)).append(' ').append(getMonthName(advanceMonth(i)).substring(0, 3)).append(". ").append(advanceDay(i)).toString();
	}

	public final void drawFooter(Graphics g, short[] rect) {
		// Shows list item 0 as a number.
		String s = (new StringBuffer()).append("").append(getListItem(0)).toString();
		midlet.font_tiny.draw(g, s, rect[0], rect[1], rect[2], (short) 2);
	}

	/**
	 * Current mode that tick, paintFrame and handleKey branch on, with -1 before any mode is set.
	 * Mode 5 is the fade between modes.
	 */
	public byte gameMode;

	/**
	 * Mode that the fade in mode 5 switches to once actionDone is set.
	 */
	public byte subMode;

	/**
	 * Mode to return to after the pause menu or a menu screen.
	 */
	public byte returnMode;

	/**
	 * Fade kind for mode 5. Only 1 and 3 make paintFrame draw the fade and mark it done.
	 */
	public byte pendingMode;

	/**
	 * True while no game is running. processScript stops early, and mode 8 clears the user
	 * archive.
	 */
	public boolean isNewGame;

	public boolean blinkPhase;

	public int frameTick;

	public String playerName = new String();

	/**
	 * Milliseconds spent in the current mode, restarted by every setMode.
	 */
	public int modeTime;

	public int modeFrames;

	public ImageFrame backgroundBitmap;

	public ScriptInterpreter session = new ScriptInterpreter();

	/**
	 * Arguments of the place scene that handleKey prepares and processScript runs once a turn
	 * ends.
	 */
	public short pendingTarget;

	public byte targetIndex;

	public short pendingStep;

	public short pendingMove;

	public boolean moveQueued;

	public static int rollCounter = 0;

	public static int energyCap = 50;

	public boolean rollFailed;

	public boolean turnEnded;

	/**
	 * Slot that the day-end clock starts from, with -1 while the day is open.
	 */
	public byte savedDay;

	/**
	 * Script id run by finishDay before the day-end mode, with -1 for none.
	 */
	public short selectedBonus;

	public static int lastGameMode = -10;

	/**
	 * Time slot 0 to 7 of the current day, with 7 meaning the day is closing.
	 */
	public byte dayIndex;

	/**
	 * Count of days played. It drives the calendar and the schedule week lookups.
	 */
	public short weekIndex;

	public static boolean drawingScreen = false;

	static boolean debugFlag = false;

	public GameMidlet midlet;

	/**
	 * Highest stat index passed to addStat, at most 5 given the array sizes.
	 */
	public byte statCount;

	public short statDefaults[] = new short[5];

	public String statNames[] = new String[5];

	public short statSnapshot[] = new short[5];

	public String slotNames[];

	public short slotValues[];

	public short slotCount;

	public int listItems[];

	public short listCount;

	/**
	 * mainScreen sits at the bottom, and the last element receives updates and keys.
	 */
	public Vector screenStack = new Vector();

	public GameScreen mainScreen;

	public short scratchBuffer[] = new short[400];

	/**
	 * Holds FrameEntry objects, most recently used first, limited by getPlaceImage to 24 entries
	 * and 75000 bytes.
	 */
	public Vector frameCache = new Vector();

	public int cacheBytes;

	public String outcomeNames[];

	public short remaining;

	public String footerText = "";

	public String hintText = "";

	public String locationNames[];

	public String placeNames[];

	/**
	 * Per place, the schedule column used by canAct and handleKey. A negative value means no
	 * column.
	 */
	public byte placeRules[];

	public boolean placeAvailable[];

	public short placeCosts[];

	/**
	 * Per place, an index into outcomeNames for the header text.
	 */
	public byte placeBuckets[];

	/**
	 * Horizontal map positions in 1/10000 of the map width. They also order places for left and
	 * right moves.
	 */
	public short placeWeights[];

	public short placeOffsets[];

	public byte placeCount;

	public byte prevPlace;

	public byte prevBucket;

	public byte currentPlace;

	public byte currentBucket;

	public byte targetPlace;

	public String currentLocation = new String();

	public short savedChoice;

	/**
	 * Script id that processScript or setMode runs next, with -1 for none.
	 */
	int queuedScript;

	int queuedArg;

	public byte zoneCount;

	public byte zoneIndex;

	public String zoneNames[];

	public byte zoneData[];

	public byte zoneFlags[];

	public String zoneTexts[][];

	public byte zoneSelection;

	public short mapAnchorX;

	public short mapAnchorY;

	public short scrollStartX;

	public short scrollStartY;

	/**
	 * Milliseconds since the map animation started. 1400 or more means settled.
	 */
	public int modeTimer;

	/**
	 * 0 when the last move went left and 1 when it went right. It sets the title slide and which
	 * arrow animates.
	 */
	public int viewDirection;

	public int idleTimer;

	public int actionTimer;

	public boolean actionDone;

	public int screenWidth;

	public int screenHeight;

	/**
	 * Scratch rectangle of x, y, width and height, reused by the drawing methods and overwritten
	 * by each computeBounds call.
	 */
	public short bounds[] = new short[4];

	public short visitedIds[] = new short[24];

	public byte visitedCount;

	public boolean quitRequested;

	public boolean screenDone;

	public byte effectKind;

	public short effectFirst;

	public short effectSecond;
}
