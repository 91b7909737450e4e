import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the bowling game as the bowling map's EventHandler does: the menu command starts a game
 * (handleSoftKey), node 4 is entered, and each frame runs updateNode (pollEvents), paintItem
 * (render) and keyEvent (the keys).
 */
public class Bowl {

	/**
	 * Keypad digit codes, passed straight to keyEvent without an emulated device.
	 */
	static final int FIRE = '5', LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8';

	static EventHandler handler;
	static GameMenuController menu;
	static Graphics g;
	/** What updateNode last asked for (2 pause, -2 leave; -1 nothing yet). */
	static int result;

	/**
	 * The program's start-up, then the game command softKey (EventHandler.handleSoftKey);
	 * the game's dice are seeded so that a game plays the same every time.
	 */
	static void start(int softKey, long seed) throws Exception {
		Midp.init();
		// Built once per JVM; later starts reuse the handler, the menu and the graphics.
		if (handler == null) {
			// the MIDlet, with the frame timing its first frame sets up
			java.lang.reflect.Field timing = GameMidlet.class.getDeclaredField("frameTimes");
			timing.setAccessible(true);
			DCStrike app = new DCStrike();
			timing.set(app, new int[8]);
			BitmapFont f = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
			menu = new GameMenuController(null, new BitmapFont[] {f, f, f}, null);
			handler = new EventHandler(app);
			menu.setHandler(handler);
			handler.setMenu(menu);
			menu.shareFonts();
			g = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight()).getGraphics();
		}
		java.lang.reflect.Field dice = EngineCore.class.getDeclaredField("random");
		dice.setAccessible(true);
		// A fixed seed makes every game with the same seed and keys play the same.
		dice.set(null, new java.util.Random(seed));
		Resources.setVolume(0);
		handler.handleSoftKey(softKey);
		// the leave node: it still leads out of the last game, and from the main map on into this one
		if (handler.updateNode(5, null, 0) != -2 && handler.updateNode(5, null, 0) != -2)
			throw new IllegalStateException();
		time = 0;
		enter(4);
	}

	/** The map's transition into node: the group's and the node's load steps, then the node is entered. */
	static void enter(int node) {
		for (int i = 0, n = handler.getGroupSteps(0); i < n; i++)
			handler.loadGroupStep(0, i);
		for (int i = 0, n = handler.getNodeSteps(node); i < n; i++)
			handler.loadNodeStep(node, i);
		handler.enterNode(5, node, null);
		result = -1;
	}

	/** One frame of ms milliseconds. */
	static void frame(int ms) {
		int r = handler.updateNode(4, null, ms);
		// -1 means nothing was asked, so result keeps the last request.
		if (r != -1)
			result = r;
		handler.paintItem(4, null, g);
	}

	static void press(int key) {
		// Key state 0 is press and 1 is release. Each is followed by a 100 ms frame, so a press
		// costs 200 ms of game time.
		handler.keyEvent(4, null, key, 0);
		frame(100);
		handler.keyEvent(4, null, key, 1);
		frame(100);
	}

	/** The soft key of command cmd. */
	static void command(int cmd) {
		// State 3 is a soft-key command.
		handler.keyEvent(4, null, cmd, 3);
		frame(100);
	}

	static int time;
	/** How far from the lane's centre the bowler aims (13-bit fixed point, 8192 a unit). */
	static int aim;

	/** Plays on as a good bowler until the game is left, or is at the screen (-1 none). */
	static void play(int screen) {
		while (result != -2 && GameFlow.screenId != screen)
			step();
	}

	/** 100 ms of a good bowler's play. */
	static void step() {
		// 900000 ms of play is 9000 steps.
		if ((time += 100) > 900000)
			throw new IllegalStateException("the game does not end");
		int[] ball = SpritePool.getPosition(GameFlow.ballIndex);
		int centre = (BowlingGame.challengeIndex << 15) + 7372 + aim;
		boolean fire;
		switch (GameFlow.screenId) {
			case 8:
				fire = Math.abs(ball[0] - centre) < 400;
				break;
			case 9:
				fire = Objects.chargeTime > 50000 && Objects.chargeTime < 60000;
				break;
			case 10:
				fire = Math.abs(Objects.tilt) < 60;
				break;
			case 11:
			case 12:
				fire = !Objects.rollInProgress;
				break;
			default:
				// Elsewhere it fires every 500 ms, that is every fifth step.
				fire = time % 500 == 0;
		}
		if (fire)
			press(FIRE);
		else
			frame(100);
	}
}
