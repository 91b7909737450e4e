import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The score sheet's rules and marks, the pins' collisions and the save, through BowlingGame, ScoreBoard, Objects and SaveManager. */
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
			// Checked before each ball and after the last, so the game takes exactly these balls.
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
		// Twelve strikes: ten frames plus the tenth frame's two extra balls.
		assertEquals(300, play(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10})[9]);
	}

	@Test
	public void openFramesAndSparesAndTheTenthFramesExtraBall() {
		int[] t = play(new int[] {9, 0, 3, 5, 6, 4, 7, 2, 0, 0, 10, 1, 1, 0, 0, 0, 0, 5, 5, 7});
		// Frame 3 is a spare, 6 + 4 plus the next ball 7 = 17, so 17 + 17 = 34.
		assertArrayEquals(new int[] {9, 17, 34, 43, 43, 55, 57, 57, 57, 74}, t);
	}

	@Test
	public void ninthFrameStrikeCountsTheTenthFramesFirstTwoBalls() {
		int[] t = play(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 7, 2});
		// The ninth frame is 10 + 10 + 7 = 27; the tenth adds 10 + 7 + 2 = 19, giving 46.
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
		// advance returns true when the rack is set up again.
		assertTrue(BowlingGame.advance());
		// five of the fresh rack: the third ball is at the five left standing
		BowlingGame.recordRoll(5);
		assertFalse(BowlingGame.advance());
		BowlingGame.recordRoll(5);
		BowlingGame.advance();
		assertTrue(BowlingGame.isGameOver());
		// 10 + 5 + 5 = 20, the first eighteen balls scoring nothing.
		assertEquals(20, BowlingGame.scoreAt(0, 9, false));
	}

	@Test
	public void gameSavedAfterAFrameIsReadBack() {
		BowlingGame.type = 0;
		BowlingGame.mode = 1;
		BowlingGame.startGame(1, 10, 3);
		BowlingGame.rivalRolls[0] = 8;
		BowlingGame.recordRoll(7);
		BowlingGame.advance();
		BowlingGame.recordRoll(3);
		BowlingGame.advance();
		BowlingGame.bestScore[2] = 123;
		SaveManager.save();

		// Different values are put in memory, so each assertion below passes only if load restored
		// the saved value.
		BowlingGame.startGame(2, 5, 3);
		BowlingGame.mode = 0;
		BowlingGame.bestScore[2] = 0;
		SaveManager.load(true);
		assertTrue(SaveManager.hasGameInProgress());
		assertEquals(1, BowlingGame.mode);
		assertEquals(1, BowlingGame.playerCount);
		assertEquals(1, BowlingGame.currentFrame);
		assertEquals(0, BowlingGame.currentRoll);
		assertEquals(7, BowlingGame.rolls[0][0]);
		assertEquals(3, BowlingGame.rolls[0][1]);
		assertEquals(8, BowlingGame.rivalRolls[0]);
		assertEquals(123, BowlingGame.bestScore[2]);
		// once the game is over there is nothing to continue
		SaveManager.clearPendingAndSave();
		SaveManager.load(true);
		assertFalse(SaveManager.hasGameInProgress());
	}

	// a spare is marked / after a miss too, in a frame and on the tenth frame's third ball
	@Test
	public void spareAfterAMissIsMarkedAsASpare() {
		BowlingGame.frameCount = 10;
		GraphicsContext.setFonts(new BitmapFont[] {null, MenuItem.defaultFont, MenuItem.defaultFont});
		// Balls are indexed 2 × frame + ball, with the tenth frame at 18..20. missThenSpare is 0,
		// 10 and on the tenth 10, 0, 10; countThenSpare is 3, 7 and 10, 3, 7. The compared cells
		// hold the spare ball.
		int[] missThenSpare = new int[21], countThenSpare = new int[21];
		missThenSpare[1] = missThenSpare[18] = missThenSpare[20] = 10;
		countThenSpare[0] = countThenSpare[19] = 3;
		countThenSpare[1] = countThenSpare[20] = 7;
		countThenSpare[18] = 10;
		assertArrayEquals(cell(countThenSpare, 0, 1), cell(missThenSpare, 0, 1));
		assertArrayEquals(cell(countThenSpare, 9, 2), cell(missThenSpare, 9, 2));
	}

	/** The pixels of ball cell k of the frame as the score sheet draws it. */
	private static int[] cell(int[] rolls, int frame, int k) {
		Image img = Image.createImage(72, ScoreBoard.cellHeight);
		GraphicsContext.begin(img.getGraphics(), 240, 320);
		ScoreBoard.drawFrame(0, rolls, frame, 2, 0, 0, true, true, true, false, true, false);
		// The tenth frame has three cells of 24 px and the others two of 36 px, both filling the
		// 72 px image.
		int bw = frame == 9 ? 24 : 36;
		int[] px = new int[bw * ScoreBoard.cellHeight];
		img.getRGB(px, 0, bw, k * bw, 0, bw, ScoreBoard.cellHeight);
		return px;
	}

	// a pin at rest, hit by the ball from straight below, goes straight up the lane, whatever pin the ball hit before
	@Test
	public void pinAtRestHitHeadOnGoesStraightAway() {
		SpritePool.clearAll();
		Objects.reset();
		Objects.fullCollision = true;
		BowlingGame.challengeIndex = 0;
		int ball = Objects.createBall(1, 1, 100, 1000, 7200, 10, 1000, 0);
		int moving = Objects.createBall(1, 2, 115, 1000, 1500, 6, 940, 0);
		int resting = Objects.createBall(1, 2, 100, 985, 1500, 6, 940, 0);
		SpritePool.addFlag(moving, 1);
		SpritePool.addFlag(resting, 1);
		// The ball rolls up the lane (negative y) and one pin moves left; the other pin is at
		// rest.
		SpritePool.getVelocity(ball)[1] = -400;
		SpritePool.getVelocity(moving)[0] = -300;
		Objects.resolveCollisions(12, true, false);
		// The moving pin is slowed by the hit.
		assertTrue(SpritePool.getVelocity(moving)[0] > -300);
		// No sideways speed, so the resting pin goes straight up the lane.
		assertEquals(0, SpritePool.getVelocity(resting)[0]);
		assertTrue(SpritePool.getVelocity(resting)[1] < 0);
	}
}
