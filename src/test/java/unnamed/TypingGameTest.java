/*
 * Plays the typing game of script entry 2. For each of three target words it waits until the word
 * is active, types it by multi-tap and waits for the game to accept it. It then checks that the
 * score of 12, four letters in each word, goes back to the scene text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

public class TypingGameTest
{
	@Test
	public void eachTargetWordTypedByMultiTapScoresItsLettersAndTheScoreGoesBackToTheScript() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		GameScreen typing = MiniGames.play(m, 2, 14);
		assertEquals(3, typing.m_wordCount);
		String[] targets = { "lamp", "bell", "home" };
		for (int w = 0; w < 3; w++)
		{
			int word = w;
			MiniGames.waitFor(10000, () -> typing.m_wordIndex == word && typing.m_state == 1);
			assertEquals(targets[w], typing.currentWordTarget());
			type(targets[w]);
			MiniGames.waitFor(2000, () -> typing.m_state == 2);
		}
		assertEquals(12, typing.m_score);
		assertEquals("The signal lamp: you scored 12.", MiniGames.result(m));
	}

	/** Types a word by multi-tap on keys 2..9, waiting for the commit between two letters of one key. */
	static void type(String word) throws Exception
	{
		int last = -1;
		for (char c : word.toCharArray())
		{
			int key = 0;
			// The key index is the first letter group holding c, and its code is 50 + index, so
			// index 0 is the '2' key.
			while (GameScreen.m_arrKeys[key].indexOf(c) < 0)
				key++;
			// In "bell" the second l is on the same key as the first, so it waits 1100 ms before
			// tapping again.
			if (key == last)
				Thread.sleep(1100);
			// Taps once more than the letter's index in its group, so the third letter of a key
			// takes three taps.
			for (int i = 0; i <= GameScreen.m_arrKeys[key].indexOf(c); i++)
				Host.key(50 + key);
			last = key;
		}
	}
}
