import org.junit.Test;
import static org.junit.Assert.*;

/** The trial's play time runs out during a game: the upsell shows; its Back ends the play. */
public class TrialTimeTest {

	@Test
	public void timeOutShowsTheUpsellWhoseBackEndsThePlay() throws Exception {
		App.startToMainMenu("dcstrike.jad");
		StartupMenu trial = Device.getStartupMenu();
		assertTrue(trial.flagA);
		// menus do not count: only game time does
		int menuTime = trial.pageCount;
		Thread.sleep(1000);
		assertEquals(menuTime, trial.pageCount);
		// With the limit lowered to 2000, the first game runs out.
		trial.limit = 2000;
		App.key(App.FIRE);
		App.waitFor(9);
		App.key(App.FIRE);
		App.waitForGame();
		App.trialForm(2);
		assertTrue(trial.pageCount > 2000);
		assertEquals(2, trial.currentForm);
		// Here the right soft key is 13 (Back), not 6 as on the used-up form.
		assertArrayEquals(new int[] {24, 13}, Device.softKeys);
		// Back ends the play: no more bowling in this run
		App.key(App.SOFT_RIGHT);
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		assertTrue(App.at(GameMenuController.TRIAL));
	}
}
