import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front end: the listener of the main menu map 0x350000. Its screens are the map's slots,
 * built by the bowling map's EventHandler where it knows them (the game menu, the help); its own
 * nodes are the trial, the "more games" links and the node that starts a game in the bowling map.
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

	// nodes of the main map
	static final int MAIN = 0, OPTIONS = 1, ACHIEVEMENTS = 4, TRIAL = 41, PLAY = 42, LINKS = 43;
	// its jump targets
	static final int T_MAIN = 1, T_CONTINUE = 14, T_EXIT = 19, T_VOLUME = 20, T_RESET = 21, T_BUY = 13;
	/** Trophy icons (PartyGameEngine's small trophies), by EventHandler.getIconId. */
	private static final int TROPHY_ICONS = 0x4E001A;

	/** The jump target the next measureItem returns (-1 none). */
	private int selected = -1;

	/** The game type chosen in the game menu (its jump target). */
	private int play;

	/** The trial's time notice has been shown. */
	private boolean timeShown;

	private MenuItem currentPanel;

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
		// only game time counts against the trial
		GameMidlet.skipTick = true;
		int t = selected;
		selected = -1;
		if (t != -1)
			return t;
		if (node == TRIAL) {
			StartupMenu trial = Device.getStartupMenu();
			int r = trial.update(dt);
			if (r == 4 && !timeShown && trial.limit != 0) {
				// after the welcome, the play time's notice; confirming it starts the clock
				timeShown = true;
				trial.handleCommand(3);
			} else if (r == 2 || r == 4) {
				return T_MAIN;
			}
		} else if (node == LINKS) {
			if (Menu.state == -1)
				showLink(2);
			if (Menu.focusedItem != null)
				Menu.focusedItem.update(dt);
		}
		return -1;
	}

	public final void placeItem(int oldNode, int node, MenuItem item) {
		currentPanel = item;
		if (node == PLAY) {
			// the game menu's rows are continue, quick game, challenges, party: commands -256 to -259
			handler.handleSoftKey(-256 - (play - T_CONTINUE));
			app.selectScreen(2);
		} else if (node == LINKS) {
			if (Menu.mi == null) {
				String[] links = Menu.getLinks();
				int n = links.length;
				int[] names = new int[n], images = new int[n], texts = new int[n], pictures = new int[n];
				for (int i = 0; i < n; i++) {
					names[i] = 0x430100 + i;
					texts[i] = 0x430200 + i;
					images[i] = pictures[i] = -1;
				}
				Menu.initLight(names, images, texts, pictures, links, 0, 0);
			}
			showLink(0);
		}
	}

	/** The links screen: 0 a link, 1 the notice that the game closes to open it, 2 the notice that it could not. */
	private void showLink(int state) {
		Menu.state = state;
		Menu.focusedItem = state == 0 ? Menu.mi[Menu.index] : state == 1 ? Menu.MenuItem_Exit : Menu.MenuItem_Back;
		Menu.focusedItem.prepare();
	}

	public final void onRemove(int node) {
	}

	public final boolean isVisible(int node) {
		return false;
	}

	public final void setScroll(int node, int target) {
		if (target >= T_CONTINUE && target < T_CONTINUE + 4) {
			play = target;
		} else if (target == T_BUY) {
			Device.getStartupMenu().handleCommand(4);
		} else if (target == T_EXIT) {
			app.destroyApp(false);
		} else if (target == T_VOLUME) {
			Resources.setVolume(currentPanel.selectedIdx[currentPanel.cursor]);
			Resources.playSound(0x330001, 1);
		} else if (target == T_RESET) {
			EventHandler.initMenus();
		}
	}

	public final void paintItem(int node, MenuItem item, Graphics g) {
		MenuItem form = node == TRIAL ? Device.getStartupMenu().menuForm : node == LINKS ? Menu.focusedItem : null;
		if (form != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
			if (node == LINKS && Menu.state == 0) {
				// a link between its arrows
				int x = 0;
				if (Menu.leftArrow != null) {
					int y = form.height - Menu.leftArrow.getHeight() >> 1;
					g.drawImage(Menu.leftArrow, 2, y, 20);
					g.drawImage(Menu.rightArrow, Resources.getScreenWidth() - 2 - Menu.rightArrow.getWidth(), y, 20);
					x = Menu.leftArrow.getWidth() + 5;
				}
				form.paintAt(g, x, 0);
			} else {
				form.paint(g);
			}
		}
	}

	public final void paintSlot(int node, Graphics g, MenuItem item) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		BackgroundFactory.get(0).paint(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		item.paint(g);
	}

	public final void moveItem(int node, MenuItem item, int key, int type) {
		if (node == TRIAL) {
			if (Device.getStartupMenu().menuForm != null)
				Device.getStartupMenu().menuForm.keyPressed(key, type);
		} else if (node == LINKS) {
			int n = Menu.mi.length;
			int action = type == 0 ? Resources.keyToAction(key) : 0;
			if (Menu.state == 0 && (action == 52 || action == 54)) {
				Menu.index = (Menu.index + (action == 54 ? 1 : n - 1)) % n;
				showLink(0);
			} else if (type == 3 && key == 34) {
				showLink(1);
			} else if (type == 3 && key == 5) {
				selected = -3;
			} else if (type == 3 && key == 1 && Menu.state == 1) {
				// the game closes to open the link
				Menu.labelUrl = Menu.linkStrings[Menu.index];
				new Thread(new Menu()).start();
			} else if (type == 3 && key == 1) {
				showLink(0);
			} else {
				Menu.focusedItem.keyPressed(key, type);
			}
		}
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

	/** The trial and the game's start are not gone back to. */
	public final boolean canScroll(int node) {
		return node != TRIAL && node != PLAY;
	}

	public final void clearAll() {
	}

	/** The trial's time has run out: its upsell. */
	public final void refresh() {
		selected = 0;
	}

	public final void attach(int slot, MenuItem item, int phase) {
		if (slot == OPTIONS && phase == 2) {
			item.selectedIdx[0] = Resources.getVolume();
		} else if (slot == ACHIEVEMENTS && phase == 1) {
			// the bowling trophies, each with its icon once it is won
			boolean[] won = {BowlingGame.hundredAchieved, BowlingGame.tripleStrikeAchieved, BowlingGame.allCountersAchieved,
					BowlingGame.twoHundredAchieved, BowlingGame.allSpecialAchieved, BowlingGame.timeAchieved, BowlingGame.threeHundredAchieved};
			for (int i = 0; i < won.length; i++) {
				int tag = 21803 + i;
				Sprite icon = won[i] ? new Sprite(ImageCache.loadSequence(TROPHY_ICONS + EventHandler.getIconId(tag), true)) : null;
				item.setTextItem(i, 0, EventHandler.getLabelText(tag), EventHandler.getDescText(tag), icon, 0, -1);
			}
		}
	}

	public final boolean isReady(int slot) {
		return true;
	}

	/** The slots the bowling handler knows (help pages) it builds; the others it makes as they are. */
	public final void drawBox(int slot, MenuItem item, int a, int rows, int b) {
		handler.addIconItem(slot, item, a, rows, b);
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

	/** The rows of the game menus and the help topics come from the bowling handler. */
	public final void addButton(int slot, MenuItem item, int row, int kind, String text, Sprite gfx, Image[] images, int target) {
		if (target == T_BUY) {
			// the trial's entry, only while there is a trial
			text = Device.getStartupMenu().getTitle();
			if (text == null)
				return;
		}
		handler.addTextItem(slot, item, row, kind, text, gfx, images, target);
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

	/** Dialog styles (4, 5) are centred at their size, the others fill the screen. */
	public final void bindItem(int slot, MenuItem item) {
		int w = Resources.getScreenWidth();
		int h = Resources.getScreenHeight() - Resources.getBottomBarHeight();
		if (item.style == 4 || item.style == 5) {
			int pw = item.getPreferredWidth(w - 16);
			int ph = item.getPreferredHeight(pw, h - 8);
			item.setBounds(w - pw >> 1, h - ph >> 1, pw, ph);
		} else {
			item.setBounds(0, 0, w, h);
		}
	}

	public final void paint(Graphics g, int progress, int oldGroup, int newGroup) {
		DCStrike.drawProgressBar(g, 0, 0, progress, 0);
	}
}
