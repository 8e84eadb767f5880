/*
 * Tests the rhythm-typing, quiz and target-drop games of GameScreen by calling their methods
 * directly, with chosen elapsed times in place of frames. Their texts and tables are built as
 * 16-bit words in a Memory. They are either loaded into the world's script session, which needs
 * the MIDlet started once for the class, or handed over as raw bytes. Each test traces one rule
 * with worked timings and counts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

/** The rules of the mini-games, on screens made as natives 61..65 make them, with the MIDlet idle on its main menu. */
public class MiniGameRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startToMenu();
	}

	/** Script memory as ScriptInterpreter.loadScript reads it: words, strings two Latin-1 chars a word. */
	static class Memory
	{
		List<Integer> words = new ArrayList<>();

		int string(String s)
		{
			// Returns the word index where the string starts, to be used as a pointer in the
			// tables.
			int at = words.size();
			// A NUL ends the string, and each word holds two chars, the first in the high byte.
			// "Ring the bell!" plus its NUL is 15 chars, so it takes 8 words and the last low byte
			// is 0.
			s += "\0";
			for (int i = 0; i < s.length(); i += 2)
				words.add(s.charAt(i) << 8 | (i + 1 < s.length() ? s.charAt(i + 1) : 0));
			return at;
		}

		int words(int... v)
		{
			int at = words.size();
			for (int w : v)
				words.add(w);
			return at;
		}

		/** Loads the words into the world's script session, where the games read their texts, and returns its memory. */
		byte[] load() throws Exception
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Fields in the order loadScript reads them, then every word as a big-endian short and
			// a final byte.
			dos.writeInt(0);
			dos.writeByte(0);
			dos.writeBoolean(false);
			dos.writeShort(words.size());
			dos.writeShort(0);
			dos.writeShort(0);
			dos.writeShort(1);
			for (int w : words)
				dos.writeShort(w);
			dos.writeByte(51);
			ScriptInterpreter session = GameMidlet.instance.world.session;
			session.loadScript(new ByteArrayInputStream(bos.toByteArray()));
			return session.memory;
		}

		byte[] bytes()
		{
			// Big-endian, two bytes a word, as writeShort would lay them out, for
			// setupFallingDrop, which takes bytes and no script.
			byte[] b = new byte[words.size() * 2];
			for (int i = 0; i < words.size(); i++)
			{
				b[i * 2] = (byte) (words.get(i) >> 8);
				b[i * 2 + 1] = (byte) (int) words.get(i);
			}
			return b;
		}
	}

	static char pending(GameScreen t)
	{
		// The letter the current key would commit now: its letters indexed by press count modulo
		// their number, so the fourth press on key 2 gives 'a' again.
		return GameScreen.m_arrKeys[t.m_currentKey].charAt(t.m_keyPressCount % GameScreen.m_arrKeyCounts[t.m_currentKey]);
	}

	static void press(GameScreen t, int key, int times)
	{
		for (int i = 0; i < times; i++)
			t.handleTypingKey(key);
	}

	@Test
	public void multiTapCyclesALetterAndCommitsItOnAnotherKeyOrAfterAPause() throws Exception
	{
		Memory mem = new Memory();
		int s = mem.string("Ring the bell!");
		// A table of one entry: count 1, then the string's word index, a time limit of 20000 ms
		// and the 1-based number of the target word, 3, which is "bell".
		int table = mem.words(1, s, 20000, 3);
		GameScreen t = GameScreen.createRhythmGame();
		t.loadWords(mem.load(), table);
		assertEquals("bell", t.currentWordTarget());
		press(t, '2', 1);
		assertEquals('a', pending(t));
		press(t, '2', 2);
		assertEquals('c', pending(t));
		press(t, '2', 1);
		assertEquals("three letters on key 2, the fourth press wraps", 'a', pending(t));
		press(t, '7', 1);
		assertEquals("another key commits the pending letter", "a", t.m_typedText);
		press(t, '7', 5);
		assertEquals("four letters on key 7", 'q', pending(t));
		t.handleTypingKey(-7);
		assertEquals("back drops the pending letter first", -1, t.m_currentKey);
		t.handleTypingKey(-7);
		assertEquals("then the last typed one", "", t.m_typedText);
		press(t, '2', 2);
		press(t, '3', 2);
		// The first 900 ms update still leaves 'e' pending; the commit shows after the next
		// update.
		t.updateRhythmGame(900);
		assertEquals("b", t.m_typedText);
		t.updateRhythmGame(10);
		assertEquals("a pause of 800 ms commits", "be", t.m_typedText);
		assertEquals(-1, t.m_currentKey);
		// Three presses of key 5 commit 'l', giving "bel". Three more leave 'l' pending, and that
		// pending letter completes "bell" without a commit: state 2, score 4, one per letter in
		// place.
		press(t, '5', 3);
		t.updateRhythmGame(900);
		t.updateRhythmGame(10);
		assertEquals(1, t.m_state);
		press(t, '5', 3);
		assertEquals("the pending letter completes the word", 2, t.m_state);
		assertEquals(4, t.m_score);
	}

	@Test
	public void atTheTimeLimitEachLetterInPlaceScores() throws Exception
	{
		Memory mem = new Memory();
		int s = mem.string("Ring the bell!");
		GameScreen t = GameScreen.createRhythmGame();
		int table = mem.words(1, s, 3000, 3);
		t.loadWords(mem.load(), table);
		// 'b', then key 3 three times for 'f' pending; after the pause "bf" has only 'b' in place.
		press(t, '2', 2);
		press(t, '3', 3);
		assertEquals("b", t.m_typedText);
		t.updateRhythmGame(900);
		t.updateRhythmGame(10);
		assertEquals("bf", t.m_typedText);
		press(t, '3', 1);
		assertEquals("a press after a commit starts the key over", 'd', pending(t));
		// Updates so far total 900 + 10 + 2089 = 2999 ms, one short of the 3000 ms limit; the next
		// 1 ms reaches it.
		t.updateRhythmGame(2089);
		assertEquals(1, t.m_state);
		t.updateRhythmGame(1);
		assertEquals(2, t.m_state);
		assertEquals("only the b is in place", 1, t.m_score);
		t.updateRhythmGame(2501);
		assertTrue("the last line ends the game", t.isFinished());
	}

	@Test
	public void punctuationMarksAreLinesOfTheirOwnAndMoveTheTargetLine() throws Exception
	{
		Memory mem = new Memory();
		int a = mem.string("Fog on the water, so light the lamp.");
		int b = mem.string("Hi, you");
		int c = mem.string("Well, well. Bye");
		GameScreen t = GameScreen.createRhythmGame();
		// Three (string, time, target word) entries. Punctuation gets lines of its own, so a's 8
		// words plus ',' and '.' make 10 lines. Each target is stored as its line index: c's word
		// 3, "Bye", comes after ',' and '.', so 3 becomes 4.
		int table = mem.words(3, a, 9000, 8, b, 9000, 2, c, 9000, 3);
		t.loadWords(mem.load(), table);
		assertEquals(10, t.m_lineCount);
		assertEquals(",", t.m_arrLines[4]);
		assertEquals(".", t.m_arrLines[9]);
		assertEquals(8, t.m_arrWordLines[0][1]);
		assertEquals("lamp", t.currentWordTarget());
		assertEquals(2, t.m_arrWordLines[1][1]);
		assertEquals(4, t.m_arrWordLines[2][1]);
		t.layoutWord(2);
		assertEquals("Bye", t.currentWordTarget());
	}

	GameScreen quiz(int lives) throws Exception
	{
		return quiz(lives, 30);
	}

	GameScreen quiz(int lives, int limit) throws Exception
	{
		Memory mem = new Memory();
		int q0 = mem.string("Q0"), q1 = mem.string("Q1"), r0 = mem.string("R0"), r1 = mem.string("R1"), d = mem.string("D");
		// Questions: count 2, the two question strings, then per question an answer count and its
		// answers; the decoy table is count 1 and one string.
		int questions = mem.words(2, q0, q1, 1, r0, 1, r1);
		int decoys = mem.words(1, d);
		GameScreen q = GameScreen.createQuizGame();
		q.setupQuiz(1000, 200, 0, 0, 2000, 3000, limit, mem.load(), questions, decoys, lives);
		// The limit is given in seconds and kept in ms.
		assertEquals(limit * 1000, q.m_questionTimeLimitMs);
		assertEquals("R1", q.m_arrAnswerText[1][0]);
		// 2500 ms puts the quiz past its intro; at 0 the key test shows picks are refused.
		q.m_elapsedTime = 2500;
		return q;
	}

	/** Puts an answer of question (or a decoy, -1) with this much of its time left in a slot. */
	static void slot(GameScreen q, int i, int question, int time, int total)
	{
		q.m_arrSlotQuestion[i] = (byte) question;
		q.m_arrSlotTime[i] = time;
		q.m_arrSlotTotal[i] = total;
	}

	@Test
	public void aPickCountsOnlyBetween300MsLeftAnd90PercentOfTheSlotsTime() throws Exception
	{
		GameScreen q = quiz(2);
		int question = q.m_activeQuestionIndex;
		// Slot total 3000: 90% is 2700, so 2700 left is too early and 300 is the least that
		// counts; a wrong pick sets the slot's time to -50.
		slot(q, 0, question, 2700, 3000);
		q.selectSlot(0);
		assertTrue("too early", q.m_selectedIsWrong);
		assertEquals(-50, q.m_arrSlotTime[0]);
		q.selectSlot(1);
		assertEquals("one pick at a time", 0, q.m_selectedSlot);
		// While slot 0 is held other picks are ignored, until 1199 + 1 = 1200 ms of updates
		// release it.
		q.updateQuizGame(1199);
		assertEquals(0, q.m_selectedSlot);
		q.updateQuizGame(1);
		assertEquals("the pick is held 1200 ms", -1, q.m_selectedSlot);
		assertEquals(question, q.m_activeQuestionIndex);
		slot(q, 1, question, 299, 3000);
		q.selectSlot(1);
		assertTrue("too late", q.m_selectedIsWrong);
		q.releaseSlot();
		assertEquals(0, q.m_score);
		assertEquals(2, q.m_livesRemaining);
		slot(q, 2, question, 300, 3000);
		q.selectSlot(2);
		assertFalse(q.m_selectedIsWrong);
		assertEquals(1, q.m_score);
		// A right pick scores 1 and cuts the slot's total to 2400, 80% of 3000.
		assertEquals(2400, q.m_arrSlotTotal[2]);
		q.releaseSlot();
		slot(q, 3, -1, 2699, 3000);
		q.selectSlot(3);
		assertFalse(q.m_selectedIsWrong);
		assertEquals("a decoy costs a life", 1, q.m_livesRemaining);
		assertFalse(q.isFinished());
		q.releaseSlot();
		// An answer of the other question also costs a life; with lives at 0 the quiz is finished
		// and the score stays 1.
		slot(q, 0, q.m_activeQuestionIndex == 0 ? 1 : 0, 1500, 3000);
		q.selectSlot(0);
		assertEquals("another question's answer too", 0, q.m_livesRemaining);
		assertTrue(q.isFinished());
		assertEquals(1, q.m_score);
	}

	@Test
	public void keysUpRightDownLeftPickSlots0To3AfterTheIntroAndTheTimeLimitEndsTheQuiz() throws Exception
	{
		// Key codes 1, 5, 6 and 2 (up, right, down, left) pick slots 0 to 3.
		int[][] keys = { { 1, 0 }, { 5, 1 }, { 6, 2 }, { 2, 3 } };
		for (int[] k : keys)
		{
			GameScreen q = quiz(3);
			q.m_elapsedTime = 0;
			q.handleQuizKey(k[0]);
			assertEquals("no pick during the intro", -1, q.m_selectedSlot);
			q.m_elapsedTime = 2500;
			q.handleQuizKey(k[0]);
			assertEquals(k[1], q.m_selectedSlot);
		}
		GameScreen q = quiz(3);
		// With a 30 s limit, exactly 30000 ms is not over; one more ms ends it.
		q.updateQuizGame(30000);
		assertFalse(q.isFinished());
		q.updateQuizGame(1);
		assertTrue(q.isFinished());
	}

	@Test
	public void withNoTimeLimitTheQuizGoesOnTakingKeysAndDrawsAnEmptyBar() throws Exception
	{
		// A limit of 0 sets no limit: 60000 ms later the quiz still runs, takes a key and draws
		// its bar.
		GameScreen q = quiz(3, 0);
		q.updateQuizGame(60000);
		assertFalse(q.isFinished());
		q.handleQuizKey(1);
		assertEquals(0, q.m_selectedSlot);
		q.drawQuizGame(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
	}

	GameScreen drop(int max, int... items) throws Exception
	{
		Memory mem = new Memory();
		// Triples follow their count: points, an id, and how many of that kind to spawn;
		// setupFallingDrop gets the word index of the count.
		int at = mem.words(items.length / 3);
		mem.words(items);
		GameScreen g = GameScreen.createTargetDrop();
		g.setupFallingDrop(max, 1000, 256, mem.bytes(), at, 0, 0, 0, -1);
		g.resetTargetDrop();
		return g;
	}

	@Test
	public void spawningUsesUpEachItemsCountAndThenStops() throws Exception
	{
		// Kinds of 3 and 1 items give 4 spawns. The fifth spawn finds nothing left, so 4 stay
		// active.
		GameScreen g = drop(100, 1, 1530, 3, 5, 1531, 1);
		assertEquals(4, g.m_remainingCount);
		assertEquals(12, g.m_arrItemRuntime[3]);
		assertEquals(10, g.m_arrItemRuntime[5 + 4]);
		for (int i = 0; i < 4; i++)
			g.spawnDropItem();
		g.spawnDropItem();
		assertEquals(4, g.m_activeCount);
		assertEquals(0, g.m_remainingCount);
		// Spawning uses up each kind's count, kept at offset 2 of its 5-int runtime block.
		assertEquals(0, g.m_arrItemRuntime[2]);
		assertEquals(0, g.m_arrItemRuntime[5 + 2]);
		int ones = 0;
		// Active items are 5 ints each with the kind at offset 4, so exactly one of the four is
		// kind 1.
		for (int i = 0; i < 4; i++)
			ones += g.m_arrActiveItem[i * 5 + 4];
		assertEquals(1, ones);
		// Removing index 0 four times without a catch clears the screen, and with nothing left to
		// spawn the round is over.
		for (int i = 0; i < 4; i++)
			g.removeDropItem(0, false);
		assertTrue(g.isTargetDropOver());
	}

	@Test
	public void slantedItemsFallToBothSides() throws Exception
	{
		Memory mem = new Memory();
		// One kind, 19 of it, spawned with the slant arguments 100 and 30: each dx, at offset 2 of
		// its active block, stays within ±64, and both signs appear.
		int at = mem.words(1, 1, 1530, 19);
		GameScreen g = GameScreen.createTargetDrop();
		g.setupFallingDrop(100, 1000, 256, mem.bytes(), at, 0, 100, 30, -1);
		boolean left = false, right = false;
		for (int i = 0; i < 19; i++)
		{
			g.spawnDropItem();
			int dx = g.m_arrActiveItem[i * 5 + 2];
			assertTrue(Math.abs(dx) <= 64);
			left |= dx < 0;
			right |= dx > 0;
		}
		assertTrue(left && right);
	}

	@Test
	public void theScoreStaysWithin0AndTheCapWhichEndsTheRound() throws Exception
	{
		// Kinds worth 7 and -20, five of each, with a cap of 10. -20 caught from 0 stays 0, and 7
		// + 7 = 14 is held at 10, which ends the round.
		GameScreen g = drop(10, 7, 1530, 5, -20, 1531, 5);
		for (int i = 0; i < 10; i++)
			g.spawnDropItem();
		catchOf(g, 1);
		g.updateTargetDrop(0);
		assertEquals(0, g.m_score);
		catchOf(g, 0);
		assertFalse(g.isTargetDropOver());
		catchOf(g, 0);
		assertTrue("the cap ends the round", g.isTargetDropOver());
		g.updateTargetDrop(0);
		assertEquals(10, g.m_score);
		assertFalse(g.isFinished());
		// Finished only after a further update of 1001 ms, just over the 1000 given to
		// setupFallingDrop.
		g.updateTargetDrop(1001);
		assertTrue(g.isFinished());
		ScriptInterpreter si = new ScriptInterpreter();
		si.argCount = 0;
		// With argCount 0, saveState puts the final score in the interpreter's register.
		g.saveState(si);
		assertEquals(10, si.register);
	}

	/** Catches an item of this kind on the screen. */
	static void catchOf(GameScreen g, int type)
	{
		// Scans from the first active item; the caller must know an item of this kind is active,
		// as the loop has no bound.
		int i = 0;
		while (g.m_arrActiveItem[i * 5 + 4] != type)
			i++;
		g.removeDropItem(i, true);
	}
}
