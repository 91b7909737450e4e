import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

/** DCStrike from its start, as a user drives it with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {

	static List loading;

	/**
	 * One MIDlet serves the whole class. Tests run in name order, a_ to g_, each starting from the
	 * main menu the one before left, and some rely on its saved data.
	 */
	@BeforeClass
	public static void start() throws Exception {
		loading = App.start();
	}

	@Test
	public void a_startShowsLoadingBarTrialWelcomeThenTheMainMenu() throws Exception {
		boolean bar = false;
		for (int i = 0; i < loading.size() && !bar; i++) {
			BufferedImage shot = (BufferedImage)loading.get(i);
			for (int x = 0; x < shot.getWidth() && !bar; x++)
				bar = (shot.getRGB(x, shot.getHeight() / 2) & 0xFFFFFF) == 0xFC3754;
		}
		assertTrue(bar);
		StartupMenu trial = App.trialForm(0);
		assertTrue(trial.menuForm.texts[0].endsWith("30 plays left."));
		App.key(App.SOFT_LEFT);
		App.trialForm(1);
		assertTrue(trial.menuForm.texts[0].indexOf("900 seconds") > 0);
		App.key(App.SOFT_LEFT);
		App.waitFor(GameMenuController.MAIN);
		assertTrue(trial.flagA);
	}

	@Test
	public void b_everyScreenIsReachedAndLeftWithBack() throws Exception {
		// main menu rows: Play, Cafe, Achievements, Help, Options, More games, Buy, Exit
		int[] nodes = {9, GameMenuController.CAFE_OUT, 4, 29, 1, GameMenuController.LINKS, GameMenuController.TRIAL, 3};
		for (int row = 0; row < nodes.length; row++) {
			App.waitFor(0);
			App.select(row);
			App.key(App.FIRE);
			App.waitFor(nodes[row]);
			// Help opens a further page (28) with Fire. Back returns to Help before the next Back
			// leaves it.
			if (nodes[row] == 29) {
				App.key(App.FIRE);
				App.waitFor(28);
				assertNotNull(App.panel().texts[0]);
				App.key(App.SOFT_RIGHT);
				App.waitFor(29);
			}
			App.key(App.SOFT_RIGHT);
		}
		App.waitFor(0);
	}

	/** Opens the game menu and starts the game of its row (1 quick, 2 challenges, 3 party, 0 continue). */
	private static void startGame(int row) throws Exception {
		App.waitFor(0);
		App.select(0);
		App.key(App.FIRE);
		App.waitFor(9);
		App.select(row);
		App.key(App.FIRE);
		App.waitForGame();
	}

	/** The location screen's Back leaves the game for the game menu, then Back goes to the main menu. */
	private static void leaveGame() throws Exception {
		// hints first show over the location screen; fire dismisses them
		for (long end = System.currentTimeMillis() + 20000; !App.at(9); Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end);
			if (GameFlow.screenId == 14 && Device.softKeys[0] == 1)
				App.key(App.FIRE);
			else if (App.inGame() && GameFlow.screenId == 0 && Device.softKeys[1] == 13)
				App.key(App.SOFT_RIGHT);
		}
		App.key(App.SOFT_RIGHT);
		App.waitFor(0);
	}

	/** The Menu soft key pauses the game; the pause menu's Quit goes back to the game menu. */
	private static void pauseAndQuit() throws Exception {
		// Command 9 can sit on either soft key, so wait for it and press that side.
		for (long end = System.currentTimeMillis() + 20000; Device.softKeys[0] != 9 && Device.softKeys[1] != 9; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		App.key(Device.softKeys[0] == 9 ? App.SOFT_LEFT : App.SOFT_RIGHT);
		// Cursor 0 with no transition is the pause menu, where row 5 is Quit.
		for (long end = System.currentTimeMillis() + 5000; App.app.current.cursor != 0 || App.app.current.nextCursor != -1; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		App.select(5);
		App.key(App.FIRE);
		App.waitFor(9);
	}

	@Test
	public void c_quickGameChallengesAndPartyStartFromTheMenu() throws Exception {
		for (int row = 1; row <= 3; row++) {
			startGame(row);
			// Game-menu row r starts game type r - 1.
			assertEquals(row - 1, BowlingGame.type);
			leaveGame();
		}
	}

	@Test
	public void d_savedGameIsContinuedFromTheGameMenu() throws Exception {
		// a quick game: it is saved after the first frame
		startGame(1);
		App.bowlUntilFrame(1);
		int[] first = {BowlingGame.rolls[0][0], BowlingGame.rolls[0][1]};
		// the pause menu's Quit goes back to the game menu, which now offers Continue
		pauseAndQuit();
		assertEquals("Continue", App.panel().texts[0]);
		// Spoiled in memory, so the check below proves Continue loads the rolls from the save.
		BowlingGame.rolls[0][0] = -1;
		App.select(0);
		App.key(App.FIRE);
		App.waitForGame();
		for (long end = System.currentTimeMillis() + 10000; GameFlow.screenId != 8; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end);
			// Screen 16 waits for Fire before play reaches screen 8.
			if (GameFlow.screenId == 16)
				App.key(App.FIRE);
		}
		assertEquals(1, BowlingGame.currentFrame);
		assertArrayEquals(first, new int[] {BowlingGame.rolls[0][0], BowlingGame.rolls[0][1]});
		pauseAndQuit();
		// Back to the main menu for the next test.
		App.key(App.SOFT_RIGHT);
	}

	/** From the main menu to the screen of its row. */
	private static void open(int row, int node) throws Exception {
		App.waitFor(0);
		App.select(row);
		App.key(App.FIRE);
		App.waitFor(node);
	}

	@Test
	public void e_achievementsAndHelpPages() throws Exception {
		open(2, GameMenuController.ACHIEVEMENTS);
		assertEquals("100 Club", App.panel().texts[0]);
		assertEquals("Perfect Game", App.panel().texts[6]);
		App.key(App.SOFT_RIGHT);
		open(3, 29);
		App.select(3);
		App.key(App.FIRE);
		App.waitFor(34);
		assertTrue(App.panel().texts[0].startsWith("2 4 6 8"));
		App.key(App.SOFT_RIGHT);
		App.waitFor(29);
		App.key(App.SOFT_RIGHT);
	}

	/** The icon of each row of the shown panel. */
	private static Object[] icons() throws Exception {
		java.lang.reflect.Field f = MenuItem.class.getDeclaredField("sprites");
		f.setAccessible(true);
		return (Object[])f.get(App.panel());
	}

	@Test
	public void f_soundVolumeAndResetOfTheSavedData() throws Exception {
		// a trophy won (the menus are built again after the Cafe), a location opened and a best score, as a game leaves them
		BowlingGame.hundredAchieved = true;
		open(1, GameMenuController.CAFE_OUT);
		App.key(App.SOFT_RIGHT);
		open(2, GameMenuController.ACHIEVEMENTS);
		assertNotNull(icons()[0]);
		App.key(App.SOFT_RIGHT);
		BowlingGame.claimed[1] = true;
		BowlingGame.bestScore[0] = 123;
		open(4, GameMenuController.OPTIONS);
		int volume = Resources.getVolume();
		assertEquals(volume, App.panel().selectedIdx[0]);
		App.key(App.RIGHT);
		// Right steps the volume through four levels and wraps, for example from 3 to 0.
		assertEquals((volume + 1) % 4, Resources.getVolume());
		// the saved game of the last test is erased, and the run goes on as after a fresh start
		assertNotNull(Resources.readRecord("gamedata0"));
		App.select(1);
		App.key(App.FIRE);
		// Row 1 asks for confirmation (node 2), and the left soft key confirms.
		App.waitFor(2);
		App.key(App.SOFT_LEFT);
		App.waitFor(GameMenuController.OPTIONS);
		assertNull(Resources.readRecord("gamedata0"));
		assertFalse(BowlingGame.claimed[1]);
		assertEquals(0, BowlingGame.bestScore[0]);
		App.key(App.SOFT_RIGHT);
		open(2, GameMenuController.ACHIEVEMENTS);
		for (int i = 0; i < 7; i++)
			assertNull(icons()[i]);
		App.key(App.SOFT_RIGHT);
		open(0, 9);
		// Row 0 holds no Continue once the save is erased.
		assertNull(App.panel().texts[0]);
		assertEquals("Quick game", App.panel().texts[1]);
		App.key(App.FIRE);
		App.waitForGame();
		App.bowlUntilFrame(1);
		pauseAndQuit();
		App.key(App.SOFT_RIGHT);
	}

	@Test
	public void g_moreGamesBrowsedAndALinkOpened() throws Exception {
		open(5, GameMenuController.LINKS);
		assertEquals(3, Menu.pages.length);
		App.key(App.RIGHT);
		assertEquals(1, Menu.index);
		assertSame(Menu.pages[1], Menu.focusedItem);
		App.key(App.LEFT);
		App.key(App.LEFT);
		// Pages wrap: from page 1, two steps left reach page 2 of 3.
		assertEquals(2, Menu.index);
		// the Pool page has no link: Go opens nothing, the page stays
		App.key(App.SOFT_LEFT);
		assertSame(Menu.pages[2], Menu.focusedItem);
		App.key(App.SOFT_RIGHT);
		open(5, GameMenuController.LINKS);
		App.key(App.RIGHT);
		// Go: the game closes to open the link
		App.key(App.SOFT_LEFT);
		assertSame(Menu.MenuItem_Exit, Menu.focusedItem);
		App.key(App.SOFT_LEFT);
		// Following a link ends the MIDlet, and quitRequested is the sign of it.
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		assertEquals("http://localhost:8080/golf?x=1&aid=YOUR_APP_ID&clk=0&car=1&lng=en", Menu.labelUrl);
	}
}
