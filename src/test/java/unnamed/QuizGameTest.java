/*
 * Drives the quiz of script entry 1 through MiniGames.play. It checks the questions and limits the
 * game loaded, then picks one right answer so the score reaches 1. It then picks three decoys so
 * the lives run from 3 down to 0, and checks that the finished quiz hands its score back to the
 * scene text. pick only polls the slot arrays and presses a key, so the test depends on the game
 * moving answers through the four slots while it waits.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

public class QuizGameTest
{
	/** The keys of slots 0..3: the answers above, right of, below and left of the centre. */
	static final int[] KEYS = { Host.UP, Host.RIGHT, Host.DOWN, Host.LEFT };

	@Test
	public void aRightAnswerScoresWrongOnesCostTheLivesAndTheScoreGoesBackToTheScript() throws Exception
	{
		GameMidlet m = Host.startEpisode();
		GameScreen quiz = MiniGames.play(m, 1, 12);
		assertEquals(4, quiz.m_questionCount);
		assertEquals("Which light shows the port side?", quiz.m_arrQuestionText[0]);
		assertArrayEquals(new String[] { "gull", "tern", "puffin" }, quiz.m_arrAnswerText[2]);
		assertEquals(8, quiz.m_decoyCount);
		assertEquals(40000, quiz.m_questionTimeLimitMs);
		assertEquals(3, quiz.m_livesRemaining);
		pick(quiz, true);
		MiniGames.waitFor(5000, () -> quiz.m_score == 1);
		// Each wrong pick costs one life, so the loop waits for 2, then 1, then 0.
		for (int lives = 2; lives >= 0; lives--)
		{
			pick(quiz, false);
			// lives changes every pass, so the lambda captures this effectively final copy.
			int left = lives;
			MiniGames.waitFor(5000, () -> quiz.m_livesRemaining == left);
		}
		assertTrue(quiz.isFinished());
		assertEquals("The pilot's riddles: you scored 1.", MiniGames.result(m));
	}

	/** Waits for a right answer (or a decoy) well inside its window and picks it with its key. */
	static void pick(GameScreen quiz, boolean right) throws Exception
	{
		int score = quiz.m_score, lives = quiz.m_livesRemaining;
		long end = System.currentTimeMillis() + 20000;
		// Loops until the score or the lives change, that is until the game has judged a pick, so
		// a key that had no effect is retried on a later poll.
		while (quiz.m_score == score && quiz.m_livesRemaining == lives)
		{
			assertTrue("no answer to pick", System.currentTimeMillis() < end);
			for (int i = 0; i < 4; i++)
			{
				int time = quiz.m_arrSlotTime[i], total = quiz.m_arrSlotTotal[i];
				// A right answer is a slot holding the active question's index; a decoy is a slot
				// marked -1.
				boolean mine = right ? quiz.m_arrSlotQuestion[i] == quiz.m_activeQuestionIndex : quiz.m_arrSlotQuestion[i] == -1;
				// Presses only after 2500 ms of play with no slot selected, and only while the
				// slot's time is above 700 and under 75 percent of its total: time 3000 of 5000
				// gives 60 and passes, 4000 gives 80 and waits.
				if (quiz.m_elapsedTime >= 2500 && quiz.m_selectedSlot == -1 && mine && time > 700 && time * 100 / total < 75)
				{
					Host.key(KEYS[i]);
					break;
				}
			}
			Thread.sleep(20);
		}
	}
}
