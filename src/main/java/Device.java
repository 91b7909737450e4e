import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game runs on: painting, keys and the soft-key commands.
 */
public final class Device extends Canvas {

	private static Device canvas;

	private static GameMidlet midlet;

	private static StartupMenu startupMenu;

	/** The commands on the left and right soft key (-1 none). */
	static int[] softKeys = {-1, -1};

	/** 0 paused, 1 resumed, 2 running. */
	private static int mode;

	/** The key held down, or 0. */
	private static int heldKey;

	private Device() {
		setFullScreenMode(true);
	}

	public static void attach(GameMidlet m) {
		midlet = m;
		canvas = new Device();
		Resources.midlet = m;
		Resources.canvas = canvas;
	}

	public static void initialize() {
		FixedMath.init();
		startupMenu = new StartupMenu();
	}

	public static void setVisible(boolean visible) {
		if (visible)
			Display.getDisplay(midlet).setCurrent(canvas);
	}

	public static void setMode(int m) {
		mode = m;
	}

	public static void flushFrame() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static StartupMenu getStartupMenu() {
		return startupMenu;
	}

	/** A pause: the key held down is let go. */
	public static void suspend() {
		// Sends a release (type 1) for the key still held, so the game does not keep acting on it
		// through the pause.
		if (heldKey != 0) {
			midlet.onKeyEvent(heldKey, 1);
			heldKey = 0;
		}
	}

	/** The game lets go of its resources; safe to call more than once. */
	public static void shutdown() {
		if (EventHandler.instance != null)
			EventHandler.shutdown();
	}

	/** Takes the game's commands off the soft keys. */
	public static void stopSounds() {
		softKeys = new int[] {-1, -1};
	}

	/** Puts the game's command cmd on a soft key, once: a back command on the right, else the first free one. */
	public static void addSoftKey(int cmd, int flags) {
		// A command already on either key is not added twice. A kind-2 command, or any command
		// once the left key is taken, goes on the right key and replaces what is there.
		if (softKeys[0] != cmd && softKeys[1] != cmd)
			softKeys[softKeys[0] == -1 && Resources.getKind(cmd) != 2 ? 0 : 1] = cmd;
	}

	protected void paint(Graphics g) {
		// Mode 0 paints nothing at all, not even the soft-key bar.
		if (mode == 0)
			return;
		Resources.graphics = g;
		midlet.paint(g);
		String left = Resources.getLabel(softKeys[0]);
		String right = Resources.getLabel(softKeys[1]);
		BitmapFont font = Resources.font;
		if (font != null && (left != null || right != null)) {
			int w = getWidth();
			int h = Resources.getBottomBarHeight();
			int y = getHeight() - h;
			g.setClip(0, 0, w, getHeight());
			g.setColor(0x730F22);
			g.fillRect(0, y, w, h);
			font.drawString(g, left, 2, y + 2, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, right, w - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	protected void keyPressed(int key) {
		key(key, 0);
	}

	protected void keyReleased(int key) {
		key(key, 1);
	}

	protected void keyRepeated(int key) {
		key(key, 2);
	}

	// the soft keys (-6 left, -7 right) send their command as type 3
	private void key(int key, int type) {
		// Soft keys never become the held key. Only their press sends the command; their releases
		// and repeats are dropped.
		if (key == -6 || key == -7) {
			int cmd = softKeys[key == -6 ? 0 : 1];
			if (type == 0 && cmd != -1)
				midlet.onKeyEvent(cmd, 3);
			return;
		}
		// A release clears the held key, so suspend does not send a second release for it.
		heldKey = type == 1 ? 0 : key;
		midlet.onKeyEvent(key, type);
	}
}
