/*
 * Acts as the menu framework's callback for every screen, with the gameplay node handed to
 * EngineCore. Node 4 is the gameplay node: updateNode polls the engine, paintItem renders it and
 * keyEvent queues keys for it. Its group and node steps drive ResourceTable loading, and the first
 * group step also builds the font table. Music follows the entered node through refreshMusic, with
 * lastMusic preventing restarts. handleSoftKey records requestedState for takeFirstBranch to
 * consume once. The add* callbacks filter or relabel menu rows before they reach MenuItem.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventHandler implements Widget {

	private DCStrike display;

	private GameMenuController menu;

	private MenuItem currentPanel;

	private boolean pendingInit;

	/**
	 * Id of the track now playing, or -1 when none. Resetting it to -1 makes the next refreshMusic
	 * start playback even when the id is unchanged.
	 */
	private int lastMusic;

	/**
	 * Makes node 5 a two-call sequence: the first call arms it, the second switches screens.
	 */
	private boolean exitPending;

	private boolean skipNext;

	/**
	 * Value node 5 returns on its first call. It is 0 until setExitPending sets -2.
	 */
	private int exitCode;

	/**
	 * Set by handleSoftKey and read once by takeFirstBranch for node 8, which then resets it to
	 * -1.
	 */
	private int requestedState;

	/**
	 * Entry k of helpTitleIds pairs with entry k of helpTextIds. Both arrays are indexed by the
	 * 0..3 help index that addIconItem and addTextItem pick.
	 */
	private static final int[] helpTitleIds = {458864, 458865, 458866, 458867};

	private static final int[] helpTextIds = {524288, 524289, 524290, 524291};

	/**
	 * Set when group 0 reports its steps. It tells getNodeSteps to skip one node-4 load, because
	 * the group load has just run ResourceTable.loadAll.
	 */
	private static boolean firstRun;

	public static EventHandler instance;

	private static boolean initialized;

	public EventHandler(DCStrike app) {
		lastMusic = -1;
		display = app;
		EngineCore.init();
		instance = this;
	}

	public final void setMenu(GameMenuController m) {
		menu = m;
		ResourceHelper.app = m;
	}

	public final void resume() {
		pendingInit = true;
		lastMusic = -1;
	}

	/**
	 * A pending refresh() takes priority: it resets the selection and returns 1 before any node
	 * logic runs. After resume(), node 4 returns 2 immediately when setting 1 or setting 3 is "9".
	 * Other nodes instead restart their music.
	 */
	public final int updateNode(int node, MenuItem item, int dt) {
		if (skipNext) {
			skipNext = false;
			menu.setSelectedIndex(0);
			return 1;
		}
		if (node != 4) {
			GameMidlet.skipTick = true;
		}
		if (pendingInit) {
			pendingInit = false;
			if (node != 4) {
				refreshMusic(node);
			} else if ("9".equals(Resources.getSetting(1)) || "9".equals(Resources.getSetting(3))) {
				return 2;
			}
		}
		switch (node) {
			case 4 :
				// Engine result 1 maps to 2 and result 2 maps to -2. Any other result falls
				// through to -1.
				int result = EngineCore.pollEvents(dt);
				if (result == 1) {
					return 2;
				}
				if (result == 2) {
					return -2;
				}
				break;
			case 5 :
				if (exitPending) {
					exitPending = false;
					display.selectScreen(1);
					return -1;
				}
				exitPending = true;
				menu.setSelectedIndex(-2);
				return exitCode;
		}
		return -1;
	}

	public final void paintItem(int node, MenuItem item, Graphics g) {
		switch (node) {
			case 4 :
				EngineCore.render(g);
				return;
			default :
		}
	}

	/**
	 * Stores the entered item so that onJump can read its volume row later.
	 */
	public final void enterNode(int oldNode, int node, MenuItem item) {
		switch (node) {
			case 0 :
				Device.setMode(6);
				break;
			case 4 :
				Device.setMode(7);
				EngineCore.exitState();
				break;
		}
		refreshMusic(node);
		currentPanel = item;
	}

	public final void keyEvent(int node, MenuItem item, int key, int type) {
		switch (node) {
			case 4 :
				EngineCore.enqueueEvent(key, type);
				return;
			default :
		}
	}

	public final boolean takeFirstBranch(int node) {
		boolean first = true;
		switch (node) {
			case 7 :
				// gameEnded is cleared whatever the outcome, so a finished game yields true only
				// on the first query.
				first = ResourceHelper.gameEnded && (BowlingGame.type == 0);
				ResourceHelper.gameEnded = false;
				break;
			case 8 :
				// The soft-key request is consumed here. A second query without a new soft key
				// sees -1, which is not 8, so the answer then depends only on the saved game.
				int state = requestedState;
				requestedState = -1;
				return (SaveManager.hasGameInProgress()) && (state != 8);
			default :
				return false;
		}
		return first;
	}

	public final void paintSlot(int node, Graphics g, MenuItem item) {
		// Styles 4 and 5 get a plain white backdrop. Every other style gets background 0 stretched
		// over the whole screen.
		if (isFullStyle(item)) {
			g.setColor(16777215);
			g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		} else {
			BackgroundFactory.get(0).paint(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		}
		item.paint(g);
	}

	public final void onJump(int node, int target) {
		switch (target) {
			case 3 :
			case 6 :
				EngineCore.changeState(5);
				break;
			case 4 :
				break;
			case 5 :
				// Reads the gauge value that onItemPhase wrote into row 2 of the same panel, and
				// plays a sound at the new volume.
				Resources.setVolume(currentPanel.selectedIdx[2]);
				Resources.playSound(3342337, 1);
				break;
			case 7 :
				EngineCore.changeState(7);
				break;
		}
	}

	public final String formatText(int node, int id, int row) {
		return Resources.getString(id);
	}

	/**
	 * On phase 2, row 2 of slot 0 is preloaded with the current volume, so the gauge opens at the
	 * stored level.
	 */
	public final void onItemPhase(int slot, MenuItem item, int phase) {
		if (phase == 2) {
			int volume = Resources.getVolume();
			switch (slot) {
				case 0 :
					item.selectedIdx[2] = volume;
			}
		}
	}

	public final boolean isReady(int slot) {
		return true;
	}

	public final boolean sharesResources(int group, int other) {
		return false;
	}

	public final int getGroupSteps(int group) {
		switch (group) {
			case 0 :
				int count = ResourceTable.countItems();
				firstRun = true;
				// Reporting one step even when the table is empty still lets loadGroupStep run
				// step 0, which builds the fonts on first use.
				if ((count <= 0) && (!initialized)) {
					return 1;
				}
				return count;
		}
		return 0;
	}

	public final void loadGroupStep(int group, int step) {
		switch (group) {
			case 0 :
				if ((step == 0) && (!initialized)) {
					// The font table has five slots. Slot 0 stays null, slots 1 to 3 reuse the
					// app's fonts and slot 4 is a new BitmapFont. If the stream fails to read, the
					// IOException is swallowed and slot 4 stays null.
					Image fontImage = Resources.getImage(262145);
					DataInputStream fontData = Resources.openStream(262146);
					Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
					BitmapFont[] refs = ResourceHelper.app.getFonts();
					BitmapFont[] allFonts = new BitmapFont[5];
					allFonts[1] = refs[0];
					allFonts[2] = refs[1];
					allFonts[3] = refs[2];
					try {
						allFonts[4] = new BitmapFont(fontImage, fontData, font, 12290218, 6715255);
					} catch (IOException ignored) {
					}
					GraphicsContext.setFonts(allFonts);
					initialized = true;
				}
				// Runs on every step of group 0, not only the first.
				ResourceTable.loadAll();
				return;
			default :
		}
	}

	public final void unloadGroup(int group) {
	}

	public final int getNodeSteps(int node) {
		switch (node) {
			case 4 :
				if (firstRun) {
					firstRun = false;
					return 0;
				}
				return ResourceTable.countItems();
			default :
				return 0;
		}
	}

	public final int getImagePercent(int node) {
		return 0;
	}

	public final void setLoading(int node, int group, boolean on) {
		// Stopping sound here and clearing lastMusic means music restarts after loading. Ending
		// the load resets game timing so the load time is not treated as elapsed play.
		if (on) {
			Resources.stopSound();
			lastMusic = -1;
		} else {
			GameMidlet.instance.initTiming();
		}
	}

	public final void loadNodeStep(int node, int step) {
		switch (node) {
			case 4 :
				ResourceTable.loadAll();
				return;
			default :
		}
	}

	public final void leaveNode(int node) {
	}

	public final void refreshMusic(int id) {
		int music = -1;
		// Only node 4 has music; entering any other node stops the sound.
		switch (id) {
			case 4 :
				music = GameFlow.musicId();
				break;
		}
		if (music == -1) {
			Resources.stopSound();
		} else if (music != lastMusic) {
			Resources.playSound(music, -1);
		}
		lastMusic = music;
	}

	public static void applyStyle(MenuItem item, int style) {
		item.setStyle(style);
	}

	public final void refresh() {
		skipNext = true;
	}

	private static boolean isFullStyle(MenuItem item) {
		if ((item.style != 4) && (item.style != 5)) {
			return false;
		}
		return true;
	}

	/**
	 * Slot 0 hides rows 1 and 3. addButton, addOption and addGauge drop hidden rows, but addText
	 * does not check them.
	 */
	private static boolean checkAllowed(int slot, int row) {
		switch (slot) {
			case 0 :
				if (row == 1) {
					return false;
				} else if (row == 2) {
					return true;
				} else if (row == 3) {
					return false;
				}
		}
		return true;
	}

	public final void initItem(int slot, MenuItem item, int hFlags, int rows, int vFlags) {
		item.init(hFlags, rows, vFlags);
	}

	public final void addLabel(int slot, MenuItem item, String text, Sprite icon, int align) {
		item.setCaption(icon == null ? text : null, icon, align);
	}

	public final void addIcon(int slot, MenuItem item, String text, Image icon, int align) {
		item.setCaption(icon == null ? text : null, icon, align);
	}

	public final void setSoftKey(MenuItem item, int cmd, int which) {
		item.softKeys[which] = cmd;
	}

	public final void addButton(int slot, MenuItem item, int row, int kind, String text, Sprite gfx, Image[] images, int target) {
		if (!checkAllowed(slot, row)) {
			return;
		}
		if (gfx != null) {
			item.setItem(row, kind, text, gfx, target);
		} else {
			item.setItem(row, kind, text, images, target);
		}
	}

	public final void addOption(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, String[] choices, Sprite choiceGfx, Image[] choiceImages, int target) {
		if (!checkAllowed(slot, row)) {
			return;
		}
		if ((arrows != null) || (choiceGfx != null)) {
			item.setChoiceItem(row, label, arrows, choices, choiceGfx, target);
		} else {
			item.setChoiceItem(row, label, arrowImages, choices, choiceImages, target);
		}
	}

	public final void addGauge(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, int value, int max, int target) {
		if (!checkAllowed(slot, row)) {
			return;
		}
		if (arrows != null) {
			item.setGaugeItem(row, label, arrows, value, max, target);
		} else {
			item.setGaugeItem(row, label, arrowImages, value, max, target);
		}
	}

	public final void addText(int slot, MenuItem item, int row, int justify, String title, String text, Sprite gfx, Image[] images, int align, int height) {
		if (gfx != null) {
			item.setTextItem(row, justify, title, text, gfx, align, height);
		} else {
			item.setTextItem(row, justify, title, text, images, align, height);
		}
	}

	public final void setItemStyle(int slot, MenuItem item, int style) {
		item.setStyle(style);
	}

	public final void bindItem(int slot, MenuItem item) {
		int sw = Resources.getScreenWidth();
		int sh = Resources.getScreenHeight();
		int tx = 0;
		int ty = 0;
		// Full-style items are centred in the area above the bottom bar. For example, a 240x320
		// screen with a 40-pixel bar and a 200x180 preferred size gives tx = 20 and ty = 50. Other
		// items fill the whole screen from 0,0.
		if (isFullStyle(item)) {
			int w = Resources.getScreenWidth();
			int h = Resources.getScreenHeight() - Resources.getBottomBarHeight();
			tx = (w - (sw = item.getPreferredWidth(w))) >> 1;
			ty = (h - (sh = item.getPreferredHeight(sw, h))) >> 1;
		}
		item.setBounds(tx, ty, sw, sh);
	}

	public final boolean goesOnStack(int node) {
		return true;
	}

	public final void paint(Graphics g, int progress, int oldGroup, int newGroup) {
		menu.paintTransition(g, progress);
	}

	public final void handleSoftKey(int softkey) {
		// Soft keys 8/-258, 9/-259 and 6/-256 request states 3, 4 and 8. Any other key requests
		// state 2.
		requestedState = 2;
		if ((softkey == 8) || (softkey == -258)) {
			requestedState = 3;
		} else if ((softkey == 9) || (softkey == -259)) {
			requestedState = 4;
		} else if ((softkey == 6) || (softkey == -256)) {
			requestedState = 8;
		}
		EngineCore.changeState(requestedState);
	}

	public static void shutdown() {
		ResourceHelper.gameEnded = false;
		ResourceTable.releaseResources();
	}

	public final void setExitPending() {
		exitCode = -2;
	}

	/**
	 * Slots 28, 32, 33 and 34 become one-row help pages, using help titles and texts 0 to 3. Other
	 * slots initialise normally with the given row count.
	 */
	public final void addIconItem(int slot, MenuItem item, int hFlags, int rows, int vFlags) {
		int msgIdx = -1;
		switch (slot) {
			case 28 :
				msgIdx = 0;
				break;
			case 32 :
				msgIdx = 1;
				break;
			case 33 :
				msgIdx = 2;
				break;
			case 34 :
				msgIdx = 3;
				break;
		}
		if (msgIdx != -1) {
			item.init(hFlags, 1, vFlags);
			item.setCaption(Resources.getString(helpTitleIds[msgIdx]), (Sprite) null, 1);
			item.setItem(0, 1, Resources.getString(helpTextIds[msgIdx]), (Image[]) null, -1);
		} else {
			item.init(hFlags, rows, vFlags);
		}
	}

	public final void addTextItem(int slot, MenuItem item, int row, int kind, String text, Sprite gfx, Image[] images, int target) {
		int msgIdx;
		// Slot 29 rows 0 to 3 show the help titles, and rows 4 to 7 are left out entirely.
		if (slot == 29) {
			msgIdx = -1;
			switch (row) {
				case 0 :
					msgIdx = 0;
					break;
				case 1 :
					msgIdx = 1;
					break;
				case 2 :
					msgIdx = 2;
					break;
				case 3 :
					msgIdx = 3;
					break;
				case 4 :
				case 5 :
				case 6 :
				case 7 :
					return;
			}
			if (msgIdx != -1) {
				text = Resources.getString(helpTitleIds[msgIdx]);
			}
		}
		// Slots 9 and 40 share one layout. Row 0 appears only if a saved game exists, and the save
		// is reloaded first so the check is current. Row 4 is always left out.
		if (slot == 9) {
			switch (row) {
				case 0 :
					SaveManager.load(true);
					if (SaveManager.hasGameInProgress()) {
						text = Resources.getString(458860);
						break;
					}
					return;
				case 1 :
					text = Resources.getString(458861);
					break;
				case 2 :
					text = Resources.getString(458862);
					break;
				case 3 :
					text = Resources.getString(458863);
					break;
				case 4 :
					return;
			}
		} else if (slot == 40) {
			switch (row) {
				case 0 :
					SaveManager.load(true);
					if (SaveManager.hasGameInProgress()) {
						text = Resources.getString(458860);
						break;
					}
					return;
				case 1 :
					text = Resources.getString(458861);
					break;
				case 2 :
					text = Resources.getString(458862);
					break;
				case 3 :
					text = Resources.getString(458863);
					break;
				case 4 :
					return;
			}
		}
		if (gfx != null) {
			item.setItem(row, kind, text, gfx, target);
		} else {
			item.setItem(row, kind, text, images, target);
		}
	}

	public static void applyCaption(MenuItem item, String text, Sprite sprite, int align) {
		item.setCaption(sprite == null ? text : null, sprite, align);
	}

	public static void applyCaption(MenuItem item, String text, Image image, int align) {
		item.setCaption(image == null ? text : null, image, align);
	}

	public static void initMenus() {
		EngineCore.resetData();
	}

	public static void clearMenus() {
		EngineCore.markReady();
	}

	/**
	 * getLabelText, getDescText and getIconId all cover ids 21803 to 21809. An unknown id gives
	 * null, null and 0 respectively.
	 */
	public static String getLabelText(int achievementId) {
		String text = null;
		if (achievementId == 21803) {
			text = Resources.getString(589828);
		} else if (achievementId == 21804) {
			text = Resources.getString(589829);
		} else if (achievementId == 21805) {
			text = Resources.getString(589830);
		} else if (achievementId == 21806) {
			text = Resources.getString(589831);
		} else if (achievementId == 21807) {
			text = Resources.getString(589832);
		} else if (achievementId == 21808) {
			text = Resources.getString(589833);
		} else if (achievementId == 21809) {
			text = Resources.getString(589834);
		}
		return text;
	}

	public static String getDescText(int achievementId) {
		String text = null;
		if (achievementId == 21803) {
			text = Resources.getString(589835);
		} else if (achievementId == 21804) {
			text = Resources.getString(589836);
		} else if (achievementId == 21805) {
			text = Resources.getString(589837);
		} else if (achievementId == 21806) {
			text = Resources.getString(589838);
		} else if (achievementId == 21807) {
			text = Resources.getString(589839);
		} else if (achievementId == 21808) {
			text = Resources.getString(589840);
		} else if (achievementId == 21809) {
			text = Resources.getString(589841);
		}
		return text;
	}

	public static int getIconId(int achievementId) {
		int iconType = 0;
		if (achievementId == 21803) {
			iconType = 7;
		} else if (achievementId == 21804) {
			iconType = 11;
		} else if (achievementId == 21805) {
			iconType = 6;
		} else if (achievementId == 21806) {
			iconType = 14;
		} else if (achievementId == 21807) {
			iconType = 19;
		} else if (achievementId == 21808) {
			iconType = 17;
		} else if (achievementId == 21809) {
			iconType = 21;
		}
		return iconType;
	}

	/**
	 * Lists only the first four of the seven ids that the lookups above handle.
	 */
	public static int[] getAchievementOrder() {
		int[] order = new int[4];
		order[0] = 21803;
		order[1] = 21804;
		order[2] = 21805;
		order[3] = 21806;
		return order;
	}
}
