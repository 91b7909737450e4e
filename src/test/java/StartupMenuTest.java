import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/** The trial's forms, with the shipped strings: 30 plays. */
public class StartupMenuTest {

	@Before
	public void midp() throws Exception {
		Midp.init();
		// Deletes the play counter so each test starts with all 30 plays.
		Resources.writeRecord("pc", null, 0);
	}

	/** Runs the forms until they give a result, confirming each with the left soft key. */
	private static int confirm(StartupMenu s) {
		s.update(40);
		s.menuForm.keyPressed(s.menuForm.softKeys[0], 3);
		return s.update(40);
	}

	@Test
	public void welcomeShowsPlaysLeftAndConfirmingContinues() {
		StartupMenu s = new StartupMenu();
		s.update(40);
		assertEquals("Welcome to DCStrike!\\n\\nThis trial has 30 plays left.", s.menuForm.texts[0]);
		// 4 is the result that goes on to the game.
		assertEquals(4, confirm(s));
		// the next start counts one more play
		s = new StartupMenu();
		s.update(40);
		assertTrue(s.menuForm.texts[0].endsWith("29 plays left."));
	}

	@Test
	public void playsUsedUpLeaveOnlyBuyAndExit() {
		// A counter of 30 means all 30 plays are used.
		Resources.writeRecord("pc", new byte[] {30}, 1);
		StartupMenu s = new StartupMenu();
		s.update(40);
		assertEquals("All the plays of this trial are used up.", s.menuForm.texts[0]);
		// confirming leads to the upsell, not to the game
		assertEquals(0, confirm(s));
		s.update(40);
		assertEquals(2, s.currentForm);
		// Only two soft keys are offered: 24 and 6.
		assertArrayEquals(new int[] {24, 6}, s.menuForm.softKeys);
		s.menuForm.keyPressed(6, 3);
		// Key 6 exits: result 0 and done.
		assertEquals(0, s.update(40));
		assertTrue(s.done);
	}
}
