/*
 * Starts the MIDlet at the main menu, picks row 7, confirms with the left soft key on screen 3,
 * then polls up to five seconds for quitRequested.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** The main menu's Exit, confirmed, ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitConfirmedQuits() throws Exception {
		App.startToMainMenu("dcstrike.jad");
		App.select(7);
		App.key(App.FIRE);
		App.waitFor(3);
		App.key(App.SOFT_LEFT);
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}
}
