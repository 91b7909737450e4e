import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/** The bowling game's jobs, played through EngineCore as the bowling map's EventHandler drives it. */
public class BowlingJobsTest {

	/**
	 * Runs before every test. Bowl.aim is static and thirdChallengeWonOpensTheNextLocation sets it
	 * to -1200, so it is put back to 0 here to keep that aim out of the other tests.
	 */
	@Before
	public void noSavedGame() throws Exception {
		Midp.init();
		// A null record under "gamedata0" stands for "no saved game", so Continue has nothing to
		// load unless a test saves first.
		Resources.writeRecord("gamedata0", null, 0);
		Bowl.aim = 0;
	}

	@Test
	public void quickGameAgainstTheComputer() throws Exception {
		Bowl.start(-257, 1);
		assertEquals(0, BowlingGame.type);
		Bowl.play(-1);
		assertEquals(-2, Bowl.result);
		assertTrue(BowlingGame.isGameOver());
		int score = BowlingGame.scoreAt(0, 9, false);
		assertTrue(score > 0 && BowlingGame.rivalScoreAt(9) > 0);
		// With no saved game, this first quick game's score is also the best score.
		assertEquals(score, BowlingGame.bestScore[0]);
	}

	@Test
	public void thirdChallengeWonOpensTheNextLocation() throws Exception {
		Bowl.start(-258, 3);
		// two challenges of the first location are done already
		BowlingGame.achieved[0][1] = BowlingGame.achieved[0][2] = 1;
		// aimed left of the centre, the second balls pick up the spares
		Bowl.aim = -1200;
		Bowl.play(3);
		Bowl.play(4);
		Bowl.press(Bowl.RIGHT);
		assertEquals(6, BowlingGame.challenge);
		Bowl.press(Bowl.LEFT);
		assertEquals(0, BowlingGame.challenge);
		Bowl.play(5);
		Bowl.play(17);
		Bowl.play(-1);
		assertEquals(-2, Bowl.result);
		int score = BowlingGame.scoreAt(0, 9, false);
		assertTrue(score > 106);
		assertEquals(1, BowlingGame.achieved[0][0]);
		assertEquals(score, BowlingGame.bestScores[0][0]);
		assertTrue(BowlingGame.claimed[1]);
	}

	@Test
	public void partyGameOfThreePlayersAndFiveFrames() throws Exception {
		Bowl.start(-259, 1);
		Bowl.play(2);
		Bowl.press(Bowl.DOWN);
		Bowl.press(Bowl.RIGHT);
		Bowl.press(Bowl.DOWN);
		Bowl.press(Bowl.UP);
		Bowl.press(Bowl.UP);
		Bowl.press(Bowl.FIRE);
		assertEquals(3, BowlingGame.playerCount);
		assertEquals(5, BowlingGame.frameCount);
		// each player bowls in turn: the banner shows whose turn it is
		Bowl.play(8);
		assertEquals(0, BowlingGame.currentPlayer);
		while (BowlingGame.currentPlayer == 0)
			Bowl.step();
		assertEquals(1, BowlingGame.currentPlayer);
		Bowl.play(13);
		assertTrue(BowlingGame.isGameOver());
		for (int p = 0; p < 3; p++)
			assertTrue(BowlingGame.scoreAt(p, 4, false) > 0);
		// the standings, then the party setup again; back twice leaves the game
		Bowl.press(Bowl.FIRE);
		assertEquals(2, GameFlow.screenId);
		Bowl.command(5);
		Bowl.command(13);
		Bowl.frame(100);
		assertEquals(-2, Bowl.result);
	}

	@Test
	public void gameSavedAfterAFrameIsContinuedAndRestarted() throws Exception {
		Bowl.start(-257, 2);
		while (BowlingGame.currentFrame < 2)
			Bowl.step();
		// Copied now, so the comparison after Continue doesn't read the same array the continued
		// game writes to.
		int[] rolls = new int[4];
		System.arraycopy(BowlingGame.rolls[0], 0, rolls, 0, 4);
		assertTrue(SaveManager.hasGameInProgress());
		// the game is left and started again from the menu's Continue
		BowlingGame.startGame(1, 10, 3);
		Bowl.start(-256, 2);
		Bowl.play(8);
		assertEquals(0, BowlingGame.type);
		assertEquals(2, BowlingGame.currentFrame);
		assertEquals(0, BowlingGame.currentRoll);
		assertArrayEquals(rolls, new int[] {BowlingGame.rolls[0][0], BowlingGame.rolls[0][1], BowlingGame.rolls[0][2], BowlingGame.rolls[0][3]});
		// restart: the pause menu's Restart starts the level again
		Bowl.handler.onJump(0, 7);
		Bowl.enter(4);
		Bowl.play(8);
		assertEquals(0, BowlingGame.currentFrame);
		assertEquals(0, BowlingGame.rolls[0][0] + BowlingGame.rolls[0][1]);
	}

	@Test
	public void pauseMenuResumesChangesTheVolumeAndQuits() throws Exception {
		Bowl.start(-257, 1);
		Bowl.play(8);
		Bowl.command(9);
		assertEquals(2, Bowl.result);
		// the pause menu (slot 0 of the bowling map) with its sound row
		MenuItem pause = new MenuItem();
		pause.init(0, 6, 1);
		pause.setChoiceItem(2, "Sound", (javax.microedition.lcdui.Image[])null, new String[] {"Off", "Low", "Medium", "High"}, null, 5);
		Resources.setVolume(1);
		Bowl.handler.onItemPhase(0, pause, 2);
		Bowl.handler.enterNode(4, 0, pause);
		assertEquals(1, pause.selectedIdx[2]);
		pause.selectItem(2);
		pause.keyPressed(Bowl.RIGHT, 0);
		Bowl.handler.onJump(0, pause.update(20)[1]);
		assertEquals(2, Resources.getVolume());
		// resume: back in the game where it was
		Bowl.handler.onJump(0, 3);
		Bowl.enter(4);
		Bowl.frame(100);
		assertEquals(8, GameFlow.screenId);
		// quit: the leave node goes back to the main map
		Bowl.command(9);
		Bowl.handler.enterNode(0, 5, null);
		assertEquals(-1, Bowl.handler.updateNode(5, null, 20));
	}

	@Test
	public void thrownBallKnocksPinsDownUntilTheRollEnds() throws Exception {
		Bowl.start(-257, 1);
		while (!Objects.rollInProgress)
			Bowl.step();
		assertTrue(SpritePool.getVelocity(GameFlow.ballIndex)[1] != 0);
		while (Objects.rollInProgress)
			Bowl.step();
		int knocked = 0;
		// Counts this lane's sprites that match the pin filter (field 11 holds the challenge
		// index) and carry flag 1. The count must equal the first roll's score.
		for (int i = 0; i < SpritePool.slotCount; i++)
			if (SpritePool.getField(i, 0) == 1 && SpritePool.getField(i, 1) == 2 && SpritePool.getField(i, 11) == BowlingGame.challengeIndex && SpritePool.hasFlag(i, 1))
				knocked++;
		assertTrue(knocked > 0);
		assertEquals(knocked, BowlingGame.rolls[0][0]);
		assertFalse(SpritePool.isBlocked(BowlingGame.challengeIndex));
	}

	@Test
	public void ballAtRestOnAMudPatchEndsItsRollAndTheSavedChallengeGoesOn() throws Exception {
		Bowl.start(-258, 1);
		Bowl.play(4);
		Bowl.press(Bowl.RIGHT);
		assertEquals(6, BowlingGame.challenge);
		// the ball slows to rest on the nearer mud patch (kind 3)
		rollOver(3, 1, 147456 * 80 / 100, 0);
		// the game is saved, and continued from the menu
		Bowl.start(-256, 1);
		Bowl.play(8);
		assertEquals(6, BowlingGame.challenge);
		assertEquals(1, BowlingGame.currentFrame);
		Bowl.play(-1);
		assertEquals(-2, Bowl.result);
	}

	@Test
	public void ballSlidingSidewaysOutOfAPierHoleEndsItsRoll() throws Exception {
		Bowl.start(-258, 1);
		BowlingGame.claimed[2] = true;
		Bowl.play(0);
		Bowl.press(Bowl.RIGHT);
		Bowl.press(Bowl.RIGHT);
		Bowl.play(4);
		Bowl.press(Bowl.RIGHT);
		assertEquals(12, BowlingGame.challenge);
		// the ball crosses the hole (kind 4) near the pier's left side, sideways, and slides off into the sea
		rollOver(4, 0, (BowlingGame.challengeIndex << 15) + 7372, -600);
	}

	@Test
	public void neonClubWallStripReachesAcrossTheScreenAtTheLastLane() throws Exception {
		Bowl.start(-258, 1);
		BowlingGame.claimed[1] = true;
		Bowl.play(0);
		Bowl.press(Bowl.RIGHT);
		Bowl.play(4);
		for (int i = 0; i < 4; i++)
			Bowl.press(Bowl.RIGHT);
		Bowl.play(8);
		BowlingGame.claimed[1] = false;
		// the strip of image 258 along the far wall starts far left of this lane; drawn green
		int w = GraphicsContext.getImageWidth(258), h = GraphicsContext.getImageHeight(258);
		int[] rgb = new int[w * h];
		// createRGBImage with processAlpha false makes every pixel opaque, so the strip reads back
		// as 0xFF00FF00 below.
		java.util.Arrays.fill(rgb, 0x00FF00);
		GraphicsContext.setImage(258, Image.createRGBImage(rgb, w, h, false));
		Image screen = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight());
		// Bowl.frame draws into an offscreen image, so its pixels can be read back.
		Bowl.g = screen.getGraphics();
		Bowl.frame(100);
		// its end is right of the screen: the screen's right edge shows it
		int[] edge = new int[screen.getHeight()];
		// Reads only the rightmost column, one pixel per row, with a scan length of 1.
		screen.getRGB(edge, 0, 1, screen.getWidth() - 1, 0, 1, edge.length);
		boolean green = false;
		for (int y = 0; y < edge.length; y++)
			green |= edge[y] == 0xFF00FF00;
		assertTrue("no strip at the right edge", green);
	}

	/**
	 * Once the ball is thrown, it is put on the lane's first obstacle of kind whose position[axis] is at most
	 * most, with the speed (vx, -100); its roll ends with no pins, and the challenge goes on to its next ball.
	 */
	private static void rollOver(int kind, int axis, int most, int vx) {
		while (!Objects.rollInProgress)
			Bowl.step();
		int o = 0;
		// Searches from slot 0, so the first matching slot in pool order is taken.
		while (SpritePool.getField(o, 0) != 1 || SpritePool.getField(o, 1) != kind || SpritePool.getField(o, 11) != BowlingGame.challengeIndex
				|| SpritePool.getPosition(o)[axis] > most)
			o++;
		// Copies x and y into the array getPosition returns. This moves the ball only if that
		// array is the sprite's own.
		System.arraycopy(SpritePool.getPosition(o), 0, SpritePool.getPosition(GameFlow.ballIndex), 0, 2);
		SpritePool.getVelocity(GameFlow.ballIndex)[0] = vx;
		SpritePool.getVelocity(GameFlow.ballIndex)[1] = -100;
		// Stops after 200 steps, so a roll that never ends fails the assert below.
		for (int i = 0; i < 200 && Objects.rollInProgress; i++)
			Bowl.step();
		assertFalse(Objects.rollInProgress);
		assertEquals(0, BowlingGame.rolls[0][0]);
		// After a pinless roll the challenge goes on, here to frame 1.
		Bowl.play(8);
		assertEquals(1, BowlingGame.currentFrame);
	}
}
