import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front end: the listener of the main menu map.
 */
public final class GameMenuController implements Widget {

	/** Features of this build. */
	static final boolean extraFeatureEnabled = true;
	static final boolean linkFeatureEnabled = true;
	static final boolean introEnabled = true;
	static final boolean verified = false;

	private DCStrike app;
	private BitmapFont[] fonts;
	private Sprite[] scrolls;
	private EventHandler handler;

	/** The jump target the next measureItem returns (-1 none). */
	private int selected = -1;

	public GameMenuController(DCStrike app, BitmapFont[] fonts, Sprite[] scrolls) {
		this.app = app;
		this.fonts = fonts;
		this.scrolls = scrolls;
	}

	/** The bowling map's handler; its leave node takes the player into the game when it is entered from here. */
	public final void setHandler(EventHandler h) {
		handler = h;
		h.setExitPending();
	}

	/** The fonts go to the painters of the backgrounds and borders. */
	public final void unloadFonts() {
		BackgroundFactory.setFonts(fonts);
		BorderFactory.setFonts(fonts);
	}

	public final BitmapFont[] getFonts() {
		return fonts;
	}

	/** Jumps to target t on the next frame; -2 goes on from the current node. */
	public final void setSelectedIndex(int t) {
		selected = t;
	}

	public final void paintFullMenu(Graphics g, int progress) {
		DCStrike.drawProgressBar(g, 0, 0, progress, 0);
	}

	public final void drawProgress(Graphics g, int percent) {
		DCStrike.drawProgressBar(g, 0, 0, percent, 0);
	}

	public final void addProgress(int points) {
	}

	public final void addMessage(int trophy) {
	}

	public final void saveState() {
	}

	// ---------------------------------------------------------------- Widget

	public final int measureItem(int node, MenuItem item, int dt) {
		int t = selected;
		selected = -1;
		return t;
	}

	public final void placeItem(int oldNode, int node, MenuItem item) {
	}

	public final void onRemove(int node) {
	}

	public final boolean isVisible(int node) {
		return false;
	}

	public final void setScroll(int node, int target) {
	}

	public final void paintItem(int node, MenuItem item, Graphics g) {
	}

	public final void paintSlot(int node, Graphics g, MenuItem item) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		item.paint(g);
	}

	public final void moveItem(int node, MenuItem item, int key, int type) {
	}

	public final String formatText(int node, int id, int row) {
		return Resources.getString(id);
	}

	public final boolean isHit(int group, int other) {
		return false;
	}

	public final int getSize(int group) {
		return 0;
	}

	public final int getOffset(int node) {
		return 0;
	}

	public final int getColumn(int node) {
		return 0;
	}

	public final void setEnabled(int node, int group, boolean on) {
		if (!on)
			GameMidlet.instance.initTiming();
	}

	public final void setBounds(int group, int step) {
	}

	public final void setAlign(int node, int step) {
	}

	public final void onSelect(int group) {
	}

	public final boolean canScroll(int node) {
		return true;
	}

	public final void clearAll() {
	}

	public final void refresh() {
	}

	public final void attach(int slot, MenuItem item, int phase) {
	}

	public final boolean isReady(int slot) {
		return true;
	}

	public final void drawBox(int slot, MenuItem item, int a, int rows, int b) {
		item.init(a, rows, b);
	}

	public final void addLabel(int slot, MenuItem item, String text, Sprite icon, int align) {
		item.setCaption(icon == null ? text : null, icon, align);
	}

	public final void addIcon(int slot, MenuItem item, String text, Image icon, int align) {
		item.setCaption(icon == null ? text : null, icon, align);
	}

	public final void resize(MenuItem item, int cmd, int which) {
		item.softKeys[which] = cmd;
	}

	public final void addButton(int slot, MenuItem item, int row, int kind, String text, Sprite gfx, Image[] images, int target) {
		if (gfx != null)
			item.setItem(row, kind, text, gfx, target);
		else
			item.setItem(row, kind, text, images, target);
	}

	public final void addOption(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, String[] choices, Sprite choiceGfx, Image[] choiceImages, int target) {
		if (arrows != null || choiceGfx != null)
			item.setChoiceItem(row, label, arrows, choices, choiceGfx, target);
		else
			item.setChoiceItem(row, label, arrowImages, choices, choiceImages, target);
	}

	public final void addRow(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, int value, int max, int target) {
		if (arrows != null)
			item.setGaugeItem(row, label, arrows, value, max, target);
		else
			item.setGaugeItem(row, label, arrowImages, value, max, target);
	}

	public final void addLink(int slot, MenuItem item, int row, int justify, String title, String text, Sprite gfx, Image[] images, int align, int height) {
		if (gfx != null)
			item.setTextItem(row, justify, title, text, gfx, align, height);
		else
			item.setTextItem(row, justify, title, text, images, align, height);
	}

	public final void setItem(int slot, MenuItem item, int style) {
		item.setStyle(style);
	}

	public final void bindItem(int slot, MenuItem item) {
		item.layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
	}

	public final void paint(Graphics g, int progress, int oldGroup, int newGroup) {
		DCStrike.drawProgressBar(g, 0, 0, progress, 0);
	}
}
