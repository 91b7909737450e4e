import org.junit.Test;
import static org.junit.Assert.*;

/** The trial's play time runs out during a game: the upsell shows; Continue goes on; Exit quits. */
public class TrialTimeTest {

	@Test
	public void timeOutShowsTheUpsellThenExit() throws Exception {
		App.startToMainMenu("dcstrike.jad");
		StartupMenu trial = Device.getStartupMenu();
		assertTrue(trial.flagA);
		// menus do not count: only game time does
		int menuTime = trial.pageCount;
		Thread.sleep(1000);
		assertEquals(menuTime, trial.pageCount);
		trial.limit = 2000;
		App.key(App.FIRE);
		App.waitFor(9);
		App.key(App.FIRE);
		App.waitForGame();
		App.trialForm(2);
		assertTrue(trial.pageCount > 2000);
		assertEquals(2, trial.currentForm);
		assertArrayEquals(new int[] {24, 13}, Device.softKeys);
		App.key(App.SOFT_RIGHT);
		App.waitFor(GameMenuController.MAIN);
		// exit: confirmed, the MIDlet ends
		App.select(7);
		App.key(App.FIRE);
		App.waitFor(3);
		App.key(App.SOFT_LEFT);
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}
}
