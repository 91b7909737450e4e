import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** DCStrike started in MicroEmulator in the test JVM (one start a JVM), driven by its keys. */
public class App {

	/**
	 * Negative codes are what the emulated display takes for the game keys and soft keys.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static DCStrike app;
	static DisplayAccess display;

	/** Starts the MIDlet with the settings of dcstrike.jad; returns the screens seen while it loads. */
	static List start() throws Exception {
		return start("dcstrike.jad");
	}

	static List start(String jad) throws Exception {
		Midp.init();
		// The system class loader loads the MIDlet's classes in the test's own loader, so the
		// tests read and set the game's static fields directly.
		List params = new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--quiet", "--propertiesjad", jad, "DCStrike"}));
		Midp.common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		Midp.common.initMIDlet(true);
		app = (DCStrike)MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		List shots = new ArrayList();
		// Samples the display every 20 ms until the first map exists. After 20 s it returns what
		// it has without failing.
		for (long end = System.currentTimeMillis() + 20000; app.current == null && System.currentTimeMillis() < end; Thread.sleep(20))
			shots.add(screen());
		return shots;
	}

	static BufferedImage screen() {
		J2SEMutableImage shown = (J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		if (shown == null)
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		BufferedImage img = (BufferedImage)shown.getImage();
		// A copy, so later paints do not change the returned shot; TYPE_INT_RGB drops alpha.
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(img, 0, 0, null);
		return copy;
	}

	static void key(int code) throws Exception {
		display.keyPressed(code);
		// The pauses let the MIDlet's thread see the press and the release as separate events
		// before the next key.
		Thread.sleep(80);
		display.keyReleased(code);
		Thread.sleep(150);
	}

	/** True when the main map is at node, with no transition going on. */
	static boolean at(int node) {
		AnimatedMap m = app.current;
		// nextCursor -1 means no transition is running, so a key now acts on this node.
		return m != null && m.listener instanceof GameMenuController && m.cursor == node && m.nextCursor == -1;
	}

	static boolean inGame() {
		AnimatedMap m = app.current;
		return m != null && m.listener instanceof EventHandler && m.cursor == 4 && m.nextCursor == -1;
	}

	/** Waits until the main map is at node. */
	static void waitFor(int node) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !at(node); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not at node " + node + " but " + (app.current == null ? -1 : app.current.cursor));
	}

	static void waitForGame() throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !inGame(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not in the game");
	}

	/** Waits until the bowling game shows the screen. */
	static void waitForScreen(int id) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !inGame() || GameFlow.screenId != id; Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not at screen " + id + " but " + GameFlow.screenId);
	}

	/** The shown menu panel. */
	static MenuItem panel() {
		return at(GameMenuController.INFO) ? ResourceHelper.app.info : app.current.currentItem;
	}

	/** Moves the shown panel's cursor to row. */
	static void select(int row) throws Exception {
		for (int i = 0; panel().cursor != row; i++) {
			// Twenty presses without reaching the row fail the test rather than loop forever.
			if (i == 20)
				throw new AssertionError("no row " + row);
			key(panel().cursor < row ? DOWN : UP);
		}
	}

	/** Bowls as a good bowler does until the game is at frame (or the time is up). */
	static void bowlUntilFrame(int frame) throws Exception {
		long fired = 0;
		for (long end = System.currentTimeMillis() + 120000; BowlingGame.currentFrame < frame; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still at frame " + BowlingGame.currentFrame);
			int[] ball = SpritePool.getPosition(GameFlow.ballIndex);
			// Each challenge index moves the lane centre 4 units (1 << 15 = 4 × 8192); for
			// example, index 1 gives 32768 + 7372 = 40140.
			int centre = (BowlingGame.challengeIndex << 15) + 7372;
			int screen = GameFlow.screenId;
			// On the aiming screens it fires at a good moment. Elsewhere it fires at most once a
			// second, so one press is not repeated while the screen changes.
			if (screen == 8 ? Math.abs(ball[0] - centre) < 800 : screen == 9 ? Objects.chargeTime > 45000 && Objects.chargeTime < 60000
					: screen == 10 ? Math.abs(Objects.tilt) < 120 : System.currentTimeMillis() - fired > 1000 && (screen == 11 || screen == 12 ? !Objects.rollInProgress : Device.softKeys[0] == 1 || screen == 0)) {
				key(FIRE);
				fired = System.currentTimeMillis();
			}
		}
	}

	/** Starts the MIDlet and confirms the trial's welcome and play-time notice: the main menu. */
	static void startToMainMenu(String jad) throws Exception {
		start(jad);
		trialForm(0);
		key(SOFT_LEFT);
		trialForm(1);
		key(SOFT_LEFT);
		waitFor(0);
	}

	/** Waits until the trial shows its form n. */
	static StartupMenu trialForm(int n) throws Exception {
		StartupMenu trial = Device.getStartupMenu();
		for (long end = System.currentTimeMillis() + 20000; !at(GameMenuController.TRIAL) || trial.menuForm == null || trial.currentForm != n; Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no trial form " + n);
		Thread.sleep(100);
		return trial;
	}

	/** Types s into the shown TextBox and confirms it, on the MIDlet's own thread. */
	static void type(final String s) throws Exception {
		final GameMenuController menu = ResourceHelper.app;
		for (long end = System.currentTimeMillis() + 5000; menu.input == null; Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no text to type");
		// The TextBox is changed on the MIDlet's event thread; callSerially does not wait for it,
		// hence the sleep.
		javax.microedition.lcdui.Display.getDisplay(app).callSerially(new Runnable() {
			public void run() {
				menu.input.setString(s);
				menu.commandAction(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), menu.input);
			}
		});
		Thread.sleep(200);
	}

	/** Runs r on the MIDlet's own thread. */
	static void serially(Runnable r) throws Exception {
		javax.microedition.lcdui.Display.getDisplay(app).callSerially(r);
		Thread.sleep(200);
	}
}
