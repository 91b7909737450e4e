import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The score sheet's rules and the save, through BowlingGame and SaveManager. */
public class BowlingGameTest {

	@BeforeClass
	public static void midp() throws Exception {
		Midp.init();
	}

	/** Plays a one-player, ten-frame game of these balls and returns its frame totals. */
	private static int[] play(int[] balls) {
		BowlingGame.type = 2;
		BowlingGame.startGame(1, 10, 3);
		for (int i = 0; i < balls.length; i++) {
			assertFalse(BowlingGame.isGameOver());
			BowlingGame.recordRoll(balls[i]);
			BowlingGame.advance();
		}
		assertTrue(BowlingGame.isGameOver());
		int[] totals = new int[10];
		for (int f = 0; f < 10; f++)
			totals[f] = BowlingGame.scoreAt(0, f, false);
		return totals;
	}

	@Test
	public void perfectGameIs300() {
		assertEquals(300, play(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10})[9]);
	}

	@Test
	public void openFramesAndSparesAndTheTenthFramesExtraBall() {
		int[] t = play(new int[] {9, 0, 3, 5, 6, 4, 7, 2, 0, 0, 10, 1, 1, 0, 0, 0, 0, 5, 5, 7});
		assertArrayEquals(new int[] {9, 17, 34, 43, 43, 55, 57, 57, 57, 74}, t);
	}

	@Test
	public void ninthFrameStrikeCountsTheTenthFramesFirstTwoBalls() {
		int[] t = play(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 7, 2});
		assertEquals(27, t[8]);
		assertEquals(46, t[9]);
	}

	@Test
	public void tenthFrameRacksAgainOnlyAfterAStrikeOrASpare() {
		BowlingGame.type = 2;
		BowlingGame.startGame(1, 10, 3);
		for (int i = 0; i < 18; i++) {
			BowlingGame.recordRoll(0);
			BowlingGame.advance();
		}
		BowlingGame.recordRoll(10);
		assertTrue(BowlingGame.advance());
		// five of the fresh rack: the third ball is at the five left standing
		BowlingGame.recordRoll(5);
		assertFalse(BowlingGame.advance());
		BowlingGame.recordRoll(5);
		BowlingGame.advance();
		assertTrue(BowlingGame.isGameOver());
		assertEquals(20, BowlingGame.scoreAt(0, 9, false));
	}

	@Test
	public void gameSavedAfterAFrameIsReadBack() {
		BowlingGame.type = 0;
		BowlingGame.mode = 1;
		BowlingGame.startGame(1, 10, 3);
		BowlingGame.upcomingRolls[0] = 8;
		BowlingGame.recordRoll(7);
		BowlingGame.advance();
		BowlingGame.recordRoll(3);
		BowlingGame.advance();
		BowlingGame.bestScore[2] = 123;
		SaveManager.save();

		BowlingGame.startGame(2, 5, 3);
		BowlingGame.mode = 0;
		BowlingGame.bestScore[2] = 0;
		SaveManager.load(true);
		assertTrue(SaveManager.hasPendingReward());
		assertEquals(1, BowlingGame.mode);
		assertEquals(1, BowlingGame.playerCount);
		assertEquals(1, BowlingGame.currentFrame);
		assertEquals(0, BowlingGame.currentRoll);
		assertEquals(7, BowlingGame.rolls[0][0]);
		assertEquals(3, BowlingGame.rolls[0][1]);
		assertEquals(8, BowlingGame.upcomingRolls[0]);
		assertEquals(123, BowlingGame.bestScore[2]);
		// once the game is over there is nothing to continue
		SaveManager.clearPendingAndSave();
		SaveManager.load(true);
		assertFalse(SaveManager.hasPendingReward());
	}
}
