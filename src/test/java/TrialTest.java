import org.junit.Test;
import static org.junit.Assert.*;

/** The trial with all its plays used up: only Buy and Exit are offered. */
public class TrialTest {

	@Test
	public void playsUsedUpLeaveBuyAndExit() throws Exception {
		Midp.init();
		// A counter of 30 marks every play as used.
		Resources.writeRecord("pc", new byte[] {30}, 1);
		App.start();
		StartupMenu trial = App.trialForm(0);
		assertEquals("All the plays of this trial are used up.", trial.menuForm.texts[0]);
		App.key(App.SOFT_LEFT);
		App.trialForm(2);
		assertArrayEquals(new int[] {24, 6}, Device.softKeys);
		App.key(App.SOFT_RIGHT);
		// Waits up to 5 s for the quit, which happens from the trial screen.
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		assertTrue(App.at(GameMenuController.TRIAL));
	}
}
