import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The front end: the listener of the main menu map 0x350000. Its screens are the map's slots,
 * built by the bowling map's EventHandler where it knows them (the game menu, the help); its own
 * nodes are the trial, the "more games" links and the node that starts a game in the bowling map.
 */
public final class GameMenuController implements Widget, CommandListener {

	/** Features of this build. */
	static final boolean extraFeatureEnabled = true;
	static final boolean linkFeatureEnabled = true;
	static final boolean introEnabled = true;
	static final boolean verified = false;

	private DCStrike app;
	private BitmapFont[] fonts;
	private EventHandler handler;

	// nodes of the main map
	static final int MAIN = 0, OPTIONS = 1, ACHIEVEMENTS = 4, CAFE_OUT = 5, CAFE_IN = 6, TRIAL = 41, PLAY = 42, LINKS = 43,
			CAFE_WAIT = 44, INFO = 45, ROOM = 46, CAFE = 47;
	// its jump targets
	static final int T_MAIN = 1, T_CONTINUE = 14, T_EXIT = 19, T_VOLUME = 20, T_RESET = 21, T_BUY = 13,
			T_CAFE = 22, T_WAIT = 23, T_INFO = 24;
	// the Cafe's commands (jump targets without a node)
	static final int T_REGISTER = 25, T_LOGIN = 26, T_DEMO = 27, T_SYNC = 28, T_BOARDS = 29, T_TROPHIES = 30, T_NEWS = 31,
			T_CHAT = 32, T_CREATE = 33, T_JOIN = 34, T_PUBLIC = 35, T_RECENT = 36, T_HOTC = 37, T_ACCOUNT = 38;
	// the party room's commands
	static final int T_ROOM = 41, T_EDIT = 42, T_SHOP = 43, T_STATUS = 44, T_VIP = 45, T_GOALS = 46, T_TOUR = 47, T_MEMBERS = 48;
	/** The soft-key commands that write a chat message and start the quiz. */
	static final int WRITE = 40, QUIZ = 41;
	/** The lists shown: a place's menu, a slot's items, the quiz. */
	private static final int MENU = 100, ITEMS = 101, QUESTION = 102, T_QUIZ_DONE = 103;
	/** The room's level stream. */
	private static final int LEVEL = 0x3C0001;
	/** Strings of the Cafe's screens: 0x350200 + these. */
	private static final int S_NAME = 0, S_PIN = 1, S_PARTY_NAME = 2, S_PASSCODE = 3, S_MESSAGE = 4, S_ACCOUNT = 5,
			S_ACCOUNT_TEXT = 6, S_BOARDS = 7, S_TROPHIES = 8, S_NO_TROPHIES = 9, S_NEWS = 10, S_NO_NEWS = 11, S_CHAT = 12,
			S_RECENT = 13, S_HOTC = 14, S_QUIZ = 15, S_YES = 16, S_NO = 17, S_RIGHT = 18, S_WRONG = 19, S_SCORE = 20,
			S_AVATAR = 21, S_GENDER = 22, S_BODY = 25, S_SHOP = 28, S_CHIPS = 29, S_OWNED = 30, S_WORN = 31, S_NO_CHIPS = 32,
			S_STATUS = 33, S_GOALS = 34, S_CHAPTER = 35, S_DONE = 36, S_TODO = 37, S_SLOTS = 38;
	/** Trophy icons (PartyGameEngine's small trophies), by EventHandler.getIconId. */
	private static final int TROPHY_ICONS = 0x4E001A;

	/** The jump target the next updateNode returns (-1 none). */
	private int selected = -1;

	/** The game type chosen in the game menu (its jump target). */
	private int play;

	/** The trial's time notice has been shown. */
	private boolean timeShown;

	private MenuItem currentPanel;

	/** The Cafe: its client, what follows its request, the shown text or list and what its rows do. */
	CafeManager cafe;
	private int after;
	MenuItem info;
	private int infoKind;
	private String[] infoRows;
	/** The text being typed, what it is for, and the name typed before the PIN. */
	TextBox input;
	private int inputFor;
	private String typedName;

	/** The party room: loaded, its tour seen, its state, the state under a card, and the member of the card. */
	PartyGameEngine party;
	private boolean roomLoaded, browse;
	boolean tourDone;
	int roomState;
	private int cardBack;
	GameSave partner;
	/** Where the Cafe's screens go back to: its menu, or the party room. */
	private int home = T_CAFE;
	/** The targets of the rows of a place's menu, and the slot whose items are shown. */
	private int[] menuTargets;
	private int shopSlot;

	public GameMenuController(DCStrike app, BitmapFont[] fonts, Sprite[] scrolls) {
		this.app = app;
		this.fonts = fonts;
		try {
			// the Cafe needs the settings of its server; its session is kept in the record "cafe"
			cafe = new CafeManager(this);
			party = new PartyGameEngine();
			party.setContext(cafe, new TileRenderer(), fonts);
			// The record holds the cafe's state, then the party's state, then tourDone, in the
			// order saveState writes them. A change to one order must be made in the other.
			byte[] saved = Resources.readRecord("cafe");
			if (saved != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				cafe.loadState(in);
				party.restoreState(in);
				tourDone = in.readBoolean();
			}
		} catch (Exception e) {
			if (cafe == null)
				return;
			cafe.clearSession();
		}
	}

	/** The bowling map's handler; its leave node takes the player into the game when it is entered from here. */
	public final void setHandler(EventHandler h) {
		handler = h;
		h.setExitPending();
	}

	/** The fonts go to the painters of the backgrounds and borders. */
	public final void shareFonts() {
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

	public final void paintTransition(Graphics g, int progress) {
		DCStrike.drawProgressBar(g, 0, 0, progress, 0);
	}

	public final void drawProgress(Graphics g, int percent) {
		DCStrike.drawProgressBar(g, 0, 0, percent, 0);
	}

	/** Chips won in the bowling game, for the Cafe. */
	public final void addChips(int points) {
		if (cafe != null)
			cafe.addPendingChips(points);
		saveState();
	}

	/** A trophy won in the bowling game goes to the player's avatar. */
	public final void addTrophy(int trophy) {
		if (cafe != null)
			cafe.getPlayerAvatar().recordEntry(new Attributes(trophy));
		saveState();
	}

	/** Keeps the Cafe's session across restarts. */
	public final void saveState() {
		if (cafe == null)
			return;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			// This is the same order the constructor reads back. A failure to write is ignored and
			// the game goes on.
			cafe.saveState(data);
			party.saveState(data);
			data.writeBoolean(tourDone);
			Resources.writeRecord("cafe", out.toByteArray(), 0);
		} catch (Exception e) {
		}
	}

	private static String text(int n) {
		return Resources.getString(0x350200 + n);
	}

	/** Asks for a text (TextBox) for the request of target t. */
	private void ask(int t, int title, int max, int constraints) {
		inputFor = t;
		input = new TextBox(text(title), "", max, constraints);
		input.addCommand(new Command(Resources.getLabel(1), Command.OK, 1));
		input.addCommand(new Command(Resources.getLabel(5), Command.BACK, 1));
		input.setCommandListener(this);
		GameMidlet.setCurrent(input);
	}

	/** The typed text: OK goes on with its request, Back drops it. */
	public final void commandAction(Command c, Displayable d) {
		Device.setVisible(true);
		String s = input.getString();
		// Back also drops the TextBox. Both commands first bring the canvas back.
		input = null;
		if (c.getCommandType() != Command.OK)
			return;
		if (inputFor == T_REGISTER) {
			cafe.createAccount(s);
			request(T_ACCOUNT);
		} else if (inputFor == T_LOGIN) {
			typedName = s;
			// The PIN is asked for under -T_LOGIN, which tells the second answer of a login from
			// the first. It takes up to 4 numeric characters.
			ask(-T_LOGIN, S_PIN, 4, TextField.NUMERIC);
		} else if (inputFor == -T_LOGIN) {
			cafe.loginAccount(typedName, s);
			request(home);
		} else if (inputFor == T_CREATE) {
			cafe.getPlayerAvatar().setCreateFlag();
			cafe.clearChatLog();
			cafe.createParty(s);
			request(T_ACCOUNT);
		} else if (inputFor == T_JOIN) {
			cafe.clearChatLog();
			cafe.joinParty(s);
			request(home);
		} else if (inputFor == T_STATUS) {
			cafe.getPlayerAvatar().setStatus(s);
			saveState();
		} else if (inputFor == T_CHAT) {
			cafe.getPlayerAvatar().addChatMessage(s);
			cafe.getPlayerAvatar().setChatFlag();
			cafe.setPendingChat(s);
			cafe.syncAllStats();
			request(T_CHAT);
		}
	}

	/** The Cafe's request runs on its wait screen; then follows target or the screen of command next. */
	private void request(int next) {
		// its first steps make the wait screen that takes the keys (a chained request starts with none)
		while (cafe.update(0) == 3)
			;
		// The wait node shows after's screen when the request reports state 5.
		after = next;
		selected = T_WAIT;
	}

	/** A screen of text or, with rows, a list whose rows (kind) are chosen; Back leaves it. */
	private void show(String title, String body, String[] rows, int kind) {
		infoRows = rows;
		infoKind = kind;
		info = new MenuItem();
		// Item 0 is the body text, so 3 rows make 4 items. Each row reports its own index i, which
		// is what indexes infoRows and menuTargets.
		info.init(0, rows == null ? 1 : rows.length + 1, 0);
		info.setStyle(2);
		info.setCaption(title, (Image)null, 1);
		info.setItem(0, 1, body, (Image[])null, -1);
		for (int i = 0; rows != null && i < rows.length; i++)
			info.setItem(i + 1, 0, rows[i], (Image[])null, i);
		info.softKeys[0] = kind == T_CHAT ? WRITE : -1;
		// Command 13 on the right is the Back that updateNode turns into a return to home.
		info.softKeys[1] = 13;
		// Slot -1 makes bindItem prepare the screen at once.
		bindItem(-1, info);
		info.selectItem(0);
		selected = T_INFO;
	}

	private static String lines(Vector v, String none) {
		String s = "";
		// Elements that are not strings are skipped. A null or empty vector gives the none text.
		for (int i = 0; v != null && i < v.size(); i++)
			if (v.elementAt(i) instanceof String)
				s += v.elementAt(i) + "\\n";
		return s.length() == 0 ? none : s;
	}

	/** The Cafe's screens that show what it knows. */
	private void showCafe(int t) {
		if (t == T_ACCOUNT) {
			show(text(S_ACCOUNT), Resources.format(text(S_ACCOUNT_TEXT),
					new String[] {cafe.getAccountName(), cafe.getPin(), cafe.getCafeName(), cafe.getPasscode()}), null, t);
		} else if (t == T_BOARDS) {
			show(text(S_BOARDS), null, cafe.getLeaderBoardDescriptions(), t);
		} else if (t == T_TROPHIES) {
			Vector won = cafe.getPlayerAvatar().listEntries();
			String s = "";
			for (int i = 0; i < won.size(); i++) {
				Attributes a = (Attributes)won.elementAt(i);
				s += a.getName() + ": " + a.values.get("desc") + "\\n";
			}
			show(text(S_TROPHIES), s.length() == 0 ? text(S_NO_TROPHIES) : s, null, t);
		} else if (t == T_NEWS) {
			// The no-news text shows whenever the summary is empty, even under change-log lines.
			show(text(S_NEWS), lines(cafe.getChangeLog(), "") + lines(cafe.getSummaryLines(), text(S_NO_NEWS)), null, t);
		} else if (t == T_CHAT) {
			show(text(S_CHAT), lines(cafe.getChatLog(), ""), null, t);
		} else if (t == T_RECENT) {
			String[][] recent = cafe.getRecentParties();
			Vector names = new Vector();
			// The list stops at the first entry with an empty second field, so the rows are always
			// the leading entries. This lets a row index pick the entry at the join below.
			for (int i = 0; i < recent.length && !recent[i][1].equals(""); i++)
				names.addElement(recent[i][0] + " (" + recent[i][1] + ")");
			String[] rows = new String[names.size()];
			names.copyInto(rows);
			show(text(S_RECENT), null, rows, t);
		} else if (t == T_HOTC) {
			show(text(S_HOTC), CafeManager.getHotChocolateText(),
					CafeManager.hasHotChocolateLink() ? new String[] {CafeManager.getHotChocolateLabel()} : null, t);
		} else {
			// Targets without a screen of their own are taken as a plain jump.
			selected = t;
		}
	}

	/** The Cafe's commands of the main map. */
	private void cafeCommand(int t) {
		if (t == T_REGISTER) {
			ask(t, S_NAME, 16, TextField.ANY);
		} else if (t == T_LOGIN) {
			ask(t, S_NAME, 16, TextField.ANY);
		} else if (t == T_CREATE) {
			ask(t, S_PARTY_NAME, 16, TextField.ANY);
		} else if (t == T_JOIN) {
			ask(t, S_PASSCODE, 8, TextField.ANY);
		} else if (t == T_DEMO) {
			cafe.initSession(true);
			cafe.clearChatLog();
			cafe.getPlayerAvatar();
			selected = T_ROOM;
		} else if (t == T_SYNC) {
			cafe.syncAllStats();
			request(home);
		} else if (t == T_PUBLIC) {
			cafe.clearChatLog();
			cafe.joinPublicParty();
			request(home);
		} else if (t == T_BOARDS) {
			cafe.refreshLeaderBoards();
			request(T_BOARDS);
		} else if (t >= T_ROOM) {
			roomCommand(t);
		} else {
			showCafe(t);
		}
	}

	// ---------------------------------------------------------------- the party room

	private static String label(int t) {
		return Resources.getString(0x350300 + t);
	}

	/** A place's menu: its rows are these targets, less what needs the server in the demo party. */
	private void placeMenu(int title, int[] targets) {
		// A passcode of "-" marks the demo party. In it, sync, boards, chat through recent parties
		// and account are left out.
		boolean demo = "-".equals(cafe.getPasscode());
		GameSave me = cafe.getPlayerAvatar();
		Vector rows = new Vector();
		for (int i = 0; i < targets.length; i++) {
			int t = targets[i];
			// && binds tighter than ||, so the VIP test applies in every party. Its row is hidden
			// in group 0 unless a VIP seat is already taken.
			if (demo && (t == T_SYNC || t == T_BOARDS || t >= T_CHAT && t <= T_RECENT || t == T_ACCOUNT)
					|| t == T_VIP && me.getCurrentGroup() == 0 && !party.hasVipSeat())
				continue;
			rows.addElement(new Integer(t));
		}
		menuTargets = new int[rows.size()];
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			menuTargets[i] = ((Integer)rows.elementAt(i)).intValue();
			names[i] = label(menuTargets[i]);
		}
		show(Resources.getString(title), null, names, MENU);
	}

	/** The room is shown in state: 0 walking, 4 the tour, 6 browsing the members. */
	private void enterRoom(int state) {
		party.changeState(state, 25);
		roomState = state;
		if (state == 6)
			party.cycleFocus(0);
		party.updateSoftKeys();
	}

	/** The codes of the room's update. */
	private int roomUpdate(int dt) {
		int code = party.update(dt);
		if (code == 33) {
			// the tour is over
			party.clearRoster();
			tourDone = true;
			cafe.getPlayerAvatar().setTourFlag();
			saveState();
			enterRoom(0);
		} else if (code == 96) {
			// the tour's turn to make your avatar
			roomCommand(T_EDIT);
		} else if (code == 80) {
			// Code 80 leaves the room for the Cafe's menu. While members are browsed (6), it goes
			// back to walking instead.
			if (roomState != 6)
				return T_CAFE;
			enterRoom(0);
		} else if (code == 72) {
			// another member's card
			partner = party.getFocusAvatar();
			// The state under the card is kept, so Back (5) returns to walking or browsing as it
			// was.
			cardBack = roomState;
			party.changeState(3, -1);
			roomState = 3;
			// While the card shows, the room's soft keys give way to the quiz and Back (5).
			Device.stopSounds();
			Device.addSoftKey(QUIZ, 0);
			Device.addSoftKey(5, 0);
		} else if (code == 73) {
			return 2;
		} else if (code == 74) {
			placeMenu(0x10, new int[] {T_SYNC, T_MEMBERS, T_CREATE, T_JOIN, T_PUBLIC, T_ACCOUNT});
		} else if (code == 75) {
			placeMenu(0x12, new int[] {T_GOALS, T_TOUR});
		} else if (code == 76) {
			placeMenu(0x11, new int[] {T_CHAT, T_RECENT});
		} else if (code == 78) {
			// 12 is a plain jump target below T_REGISTER, which updateNode returns as it is.
			placeMenu(0x16, new int[] {12, T_HOTC});
		} else if (code == 79) {
			placeMenu(0x10027, new int[] {T_BOARDS, T_NEWS});
		} else if (code == 77) {
			placeMenu(0x350200 + S_AVATAR, new int[] {T_EDIT, T_SHOP, T_STATUS, T_TROPHIES, T_VIP});
		}
		return -1;
	}

	private void roomKey(int key, int type) {
		if (roomState == 3) {
			// the card: the quiz, or back
			if (type == 3 && key == QUIZ) {
				Session.start(cafe.getPlayerAvatar(), partner);
				cafe.getPlayerAvatar().addQuizPlayed();
				question("");
			} else if (type == 3 && key == 5) {
				party.changeState(cardBack, -1);
				roomState = cardBack;
				party.updateSoftKeys();
			}
		} else if (roomState == 0 && type == 0 && Resources.keyToAction(key) == '#') {
			enterRoom(6);
		} else {
			party.onKeyEvent(key, type);
		}
	}

	private void roomCommand(int t) {
		GameSave me = cafe.getPlayerAvatar();
		if (t == T_EDIT) {
			// S_GENDER + 1 + gender reads the text after the label: 23 for gender 0, 24 for gender
			// 1. Likewise the body type reads 26 or 27.
			show(text(S_AVATAR), null, new String[] {Resources.format(text(S_GENDER), new String[] {text(S_GENDER + 1 + me.getGender())}),
					Resources.format(text(S_BODY), new String[] {text(S_BODY + 1 + me.getBodyType())})}, T_EDIT);
		} else if (t == T_SHOP) {
			// the slots of the player's gender, and the others
			int[] slots = me.getGender() == 0 ? new int[] {0, 1, 4, 5, 6, 7, 8} : new int[] {2, 3, 4, 5, 6, 7, 8};
			String[] names = new String[slots.length];
			menuTargets = slots;
			for (int i = 0; i < slots.length; i++)
				names[i] = text(S_SLOTS + slots[i]);
			show(text(S_SHOP), Resources.format(text(S_CHIPS), new String[] {"" + me.getPoints()}), names, T_SHOP);
		} else if (t == T_STATUS) {
			ask(t, S_STATUS, GameSave.maxTextLength, TextField.ANY);
		} else if (t == T_VIP) {
			party.toggleVipSeat();
			saveState();
			selected = T_ROOM;
		} else if (t == T_GOALS) {
			me.updateUnlocks();
			String s = Resources.format(text(S_CHAPTER), new String[] {"" + (me.getCurrentGroup() + 1)}) + "\\n";
			for (int i = 0; i < me.getGroupSize(); i++)
				s += text(me.isGoalUnlocked(i) ? S_DONE : S_TODO) + me.getGoalName(i) + "\\n";
			show(text(S_GOALS), s, null, t);
		} else if (t == T_TOUR) {
			party.clearRoster();
			tourDone = false;
			selected = T_ROOM;
		} else if (t == T_MEMBERS) {
			browse = true;
			selected = T_ROOM;
		}
	}

	/** The shop's items of a slot: price, and whether they are yours or worn. */
	private void items(int slot) {
		GameSave me = cafe.getPlayerAvatar();
		shopSlot = slot;
		String[] names = new String[ItemTable.items[slot].length];
		for (int i = 0; i < names.length; i++)
			names[i] = Resources.getString(ItemTable.items[slot][i][3]) + (me.getTopByte(slot) == i ? text(S_WORN)
					: me.isBitSet(slot, i) ? text(S_OWNED) : " " + ItemTable.items[slot][i][0]);
		show(text(S_SLOTS + slot), Resources.format(text(S_CHIPS), new String[] {"" + me.getPoints()}), names, ITEMS);
	}

	/** A row of the avatar's screens chosen. */
	private void roomPick(int row) {
		GameSave me = cafe.getPlayerAvatar();
		if (infoKind == T_EDIT) {
			if (row == 0)
				me.setGender(1 - me.getGender());
			else
				me.setBodyType(1 - me.getBodyType());
			saveState();
			roomCommand(T_EDIT);
		} else if (infoKind == T_SHOP) {
			items(menuTargets[row]);
		} else if (infoKind == ITEMS) {
			// yours: wear it or take it off; else buy it and wear it
			if (me.isBitSet(shopSlot, row) || me.tryPurchase(shopSlot, row)) {
				// Choosing the worn item takes it off (-1). Any other owned or just-bought item is
				// worn.
				me.setTopByte(shopSlot, me.getTopByte(shopSlot) == row ? -1 : row);
				saveState();
				items(shopSlot);
			} else {
				// The not-enough-chips text takes the place of the chip count. The list stays as
				// it is.
				info.setItem(0, 1, text(S_NO_CHIPS), (Image[])null, -1);
				info.refreshLayout();
			}
		} else if (infoKind == QUESTION) {
			// The state is read before the answer is submitted. Right or wrong shows only when it
			// was 1. Yes answers 1, no answers 2.
			int state = Session.getState();
			Session.submit(row + 1);
			question(state != 1 ? "" : text(Session.isLastCorrect() ? S_RIGHT : S_WRONG));
		}
	}

	/** The quiz's next question, or its score. */
	private void question(String before) {
		// State 3 ends the quiz: its score is shown, then the session is reset and saved.
		if (Session.getState() == 3) {
			show(text(S_QUIZ), before + Resources.format(text(S_SCORE), new String[] {"" + Session.getCorrectCount()}), null, T_QUIZ_DONE);
			Session.reset();
			saveState();
		} else {
			show(text(S_QUIZ), before + Session.getText(), new String[] {text(S_YES), text(S_NO)}, QUESTION);
		}
	}

	// ---------------------------------------------------------------- Widget

	public final int updateNode(int node, MenuItem item, int dt) {
		// only game time counts against the trial
		GameMidlet.skipTick = true;
		// A pending jump wins over the node's own update and is used only once.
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
			} else if (r == 4 && timeShown && !trial.flagA) {
				// the play's time is up: leaving its upsell ends the play
				trial.done = true;
				app.destroyApp(false);
			} else if (r == 2 || r == 4) {
				return T_MAIN;
			}
		} else if (node == LINKS) {
			if (Menu.state == -1)
				showLink(2);
			if (Menu.focusedItem != null)
				Menu.focusedItem.update(dt);
		} else if (node == CAFE_WAIT) {
			int state = cafe.update(dt);
			// State 5 ends the request with its screen, or with a jump if after has none. State 4
			// goes back to home.
			if (state == 5) {
				showCafe(after);
				return -1;
			}
			if (state == 4)
				return home;
		} else if (node == INFO) {
			int[] r = info.update(dt);
			// r[0] 0 is a soft-key command with r[1] the command; r[0] 1 is a chosen row with r[1]
			// its index.
			if (r != null && r[0] == 0 && r[1] == 13)
				return home;
			if (r != null && r[0] == 0 && r[1] == WRITE)
				ask(T_CHAT, S_MESSAGE, 40, TextField.ANY);
			if (r != null && r[0] == 1 && infoKind == T_BOARDS)
				show(infoRows[r[1]], cafe.getLeaderBoardText(r[1]), null, T_INFO);
			if (r != null && r[0] == 1 && infoKind == T_RECENT) {
				cafe.getPlayerAvatar().setRejoinFlag();
				cafe.clearChatLog();
				// The index is valid here because the recent rows are the leading entries of this
				// array.
				cafe.joinParty(cafe.getRecentParties()[r[1]][1]);
				request(home);
			}
			if (r != null && r[0] == 1 && infoKind == T_HOTC) {
				cafe.getPlayerAvatar().addLinkOpened();
				saveState();
				GameMidlet.openUrl(CafeManager.getHotChocolateLink());
			}
			if (r != null && r[0] == 1 && infoKind == MENU) {
				int row = menuTargets[r[1]];
				// Rows below T_REGISTER (25) are plain jumps of the map; the rest are Cafe
				// commands.
				if (row < T_REGISTER)
					return row;
				cafeCommand(row);
			} else if (r != null && r[0] == 1) {
				roomPick(r[1]);
			}
		} else if (node == ROOM) {
			return roomUpdate(dt);
		}
		if (node == CAFE_IN || node == CAFE_OUT)
			BackgroundFactory.get(1).update(dt);
		return -1;
	}

	public final void enterNode(int oldNode, int node, MenuItem item) {
		currentPanel = item;
		if (node == PLAY) {
			// the game menu's rows are continue, quick game, challenges, party: commands -256 to -259
			handler.handleSoftKey(-256 - (play - T_CONTINUE));
			app.selectScreen(2);
		} else if (node == LINKS) {
			// The links' pages are built once, with string ids 0x430100 + i for names and 0x430200
			// + i for texts.
			if (Menu.pages == null) {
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
		} else if (node == INFO) {
			info.prepare();
		} else if (node == CAFE_IN || node == CAFE_OUT) {
			home = T_CAFE;
		} else if (node == ROOM) {
			home = T_ROOM;
			// a new chapter is reached as goals are met
			GameSave me = cafe.getPlayerAvatar();
			me.updateUnlocks();
			if (me.hasNewChapter()) {
				me.setProgress(me.getCurrentGroup());
				saveState();
			}
			// Until the tour is done the room opens in the tour (4). A members request opens
			// browsing once, then browse is cleared.
			enterRoom(!tourDone ? 4 : browse ? 6 : 0);
			browse = false;
		}
	}

	/** The links screen: 0 a link, 1 the notice that the game closes to open it, 2 the notice that it could not. */
	private void showLink(int state) {
		Menu.state = state;
		Menu.focusedItem = state == 0 ? Menu.pages[Menu.index] : state == 1 ? Menu.MenuItem_Exit : Menu.MenuItem_Back;
		Menu.focusedItem.prepare();
	}

	public final void leaveNode(int node) {
	}

	/** The Cafe's menu: the party's, or signing in (also from the demo party). */
	public final boolean takeFirstBranch(int node) {
		return cafe != null && cafe.isInParty() && !"-".equals(cafe.getPasscode());
	}

	public final void onJump(int node, int target) {
		// Targets 14 to 17 are kept for the PLAY node, which starts that game type.
		if (target >= T_CONTINUE && target < T_CONTINUE + 4) {
			play = target;
		} else if (target == T_BUY) {
			Device.getStartupMenu().handleCommand(4);
		} else if (target == T_EXIT) {
			app.destroyApp(false);
		} else if (target == T_VOLUME) {
			// The volume is the chosen index of the current row, played once to be heard.
			Resources.setVolume(currentPanel.selectedIdx[currentPanel.cursor]);
			Resources.playSound(0x330001, 1);
		} else if (target == T_RESET) {
			// as after a start with no saved data: the state read again, the menus built again from it
			EventHandler.initMenus();
			SaveManager.load(true);
			app.current.stop();
		} else if (target >= T_REGISTER && target <= T_ACCOUNT || target > T_ROOM && target <= T_MEMBERS) {
			cafeCommand(target);
		}
	}

	public final void paintItem(int node, MenuItem item, Graphics g) {
		if (node == CAFE_WAIT)
			cafe.paint(g);
		if (node == ROOM)
			party.paintWorld(g);
		MenuItem form = node == TRIAL ? Device.getStartupMenu().menuForm : node == LINKS ? Menu.focusedItem : node == INFO ? info : null;
		if (form != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
			if (node == LINKS && Menu.state == 0) {
				// a link between its arrows
				int x = 0;
				if (Menu.leftArrow != null) {
					// - binds before >>, so the arrows are centred on the form's height. A height
					// of 100 and an arrow of 20 give y 40.
					int y = form.height - Menu.leftArrow.getHeight() >> 1;
					g.drawImage(Menu.leftArrow, 2, y, 20);
					g.drawImage(Menu.rightArrow, Resources.getScreenWidth() - 2 - Menu.rightArrow.getWidth(), y, 20);
					// The link starts 3 pixels past the left arrow, which is drawn at x 2.
					x = Menu.leftArrow.getWidth() + 5;
				}
				form.paintAt(g, x, 0);
			} else {
				form.paint(g);
			}
		}
	}

	/** The Cafe's menus show the Hot Chocolate ticker. */
	public final void paintSlot(int node, Graphics g, MenuItem item) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		BackgroundFactory.get(node == CAFE_IN || node == CAFE_OUT ? 1 : 0).paint(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
		item.paint(g);
	}

	public final void keyEvent(int node, MenuItem item, int key, int type) {
		if (node == TRIAL) {
			if (Device.getStartupMenu().menuForm != null)
				Device.getStartupMenu().menuForm.keyPressed(key, type);
		} else if (node == ROOM) {
			roomKey(key, type);
		} else if (node == CAFE_WAIT) {
			cafe.handleKey(key, type);
		} else if (node == INFO) {
			info.keyPressed(key, type);
		} else if (node == LINKS) {
			int n = Menu.pages.length;
			int action = type == 0 ? Resources.keyToAction(key) : 0;
			if (Menu.state == 0 && (action == 52 || action == 54)) {
				// Adding n - 1 steps back with wrap; with n 4, index 0 goes to 3.
				Menu.index = (Menu.index + (action == 54 ? 1 : n - 1)) % n;
				showLink(0);
			} else if (type == 3 && key == 34 && !"nolink".equals(Menu.linkStrings[Menu.index])) {
				showLink(1);
			} else if (type == 3 && key == 5) {
				selected = -3;
			} else if (type == 3 && key == 1 && Menu.state == 1) {
				// the game closes to open the link
				if (cafe != null) {
					cafe.getPlayerAvatar().addLinkOpened();
					saveState();
				}
				// labelUrl must be set before the thread starts.
				Menu.labelUrl = Menu.linkStrings[Menu.index];
				new Thread(new Menu()).start();
			} else if (type == 3 && key == 1) {
				showLink(0);
			} else {
				Menu.focusedItem.keyPressed(key, type);
			}
		}
	}

	public final String formatText(int slot, int id, int row) {
		return Resources.getString(id);
	}

	public final boolean sharesResources(int group, int other) {
		return false;
	}

	public final int getGroupSteps(int group) {
		return 0;
	}

	/** The room loads its level, then its six steps of sprites, as it is entered. */
	public final int getNodeSteps(int node) {
		// Step 0 loads the level and steps 1 to 6 the sprites. roomLoaded becomes true only at
		// step 6, so a load cut short is done again.
		return node == ROOM && !roomLoaded ? 7 : 0;
	}

	public final int getImagePercent(int node) {
		return 0;
	}

	public final void setLoading(int node, int group, boolean on) {
		if (!on)
			GameMidlet.instance.initTiming();
	}

	public final void loadGroupStep(int group, int step) {
	}

	public final void loadNodeStep(int node, int step) {
		if (node == ROOM && step == 0) {
			party.loadLevel(Resources.openStream(LEVEL), 0);
		} else if (node == ROOM) {
			party.loadResources(4, step);
			roomLoaded = step == 6;
		}
	}

	public final void unloadGroup(int group) {
	}

	/** The trial, the game's start and the Cafe's screens are not gone back to: Back leaves the Cafe. */
	public final boolean goesOnStack(int node) {
		// CAFE_OUT to CAFE_IN covers nodes 5 and 6.
		return node != TRIAL && node != PLAY && (node < CAFE_OUT || node > CAFE_IN) && node != CAFE_WAIT && node != INFO && node != ROOM;
	}

	public final void resume() {
	}

	/** The trial's time has run out: its upsell. */
	public final void refresh() {
		selected = 0;
	}

	public final void onItemPhase(int slot, MenuItem item, int phase) {
		if (slot == OPTIONS && phase == 2) {
			item.selectedIdx[0] = Resources.getVolume();
		} else if (slot == ACHIEVEMENTS && phase == 1) {
			// the bowling trophies, each with its icon once it is won
			boolean[] won = {BowlingGame.hundredAchieved, BowlingGame.tripleStrikeAchieved, BowlingGame.allChallengesAchieved,
					BowlingGame.twoHundredAchieved, BowlingGame.allScoreChallengesAchieved, BowlingGame.timeAchieved, BowlingGame.threeHundredAchieved};
			for (int i = 0; i < won.length; i++) {
				// The tags run 21803 to 21809, in the order of the flags above.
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
	public final void initItem(int slot, MenuItem item, int hFlags, int rows, int vFlags) {
		handler.addIconItem(slot, item, hFlags, rows, vFlags);
	}

	public final void addLabel(int slot, MenuItem item, String text, Sprite icon, int align) {
		EventHandler.applyCaption(item, text, icon, align);
	}

	public final void addIcon(int slot, MenuItem item, String text, Image icon, int align) {
		EventHandler.applyCaption(item, text, icon, align);
	}

	public final void setSoftKey(MenuItem item, int cmd, int which) {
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
		// no Cafe without its settings
		if (target == T_CAFE && cafe == null)
			return;
		handler.addTextItem(slot, item, row, kind, text, gfx, images, target);
	}

	public final void addOption(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, String[] choices, Sprite choiceGfx, Image[] choiceImages, int target) {
		if (arrows != null || choiceGfx != null)
			item.setChoiceItem(row, label, arrows, choices, choiceGfx, target);
		else
			item.setChoiceItem(row, label, arrowImages, choices, choiceImages, target);
	}

	public final void addGauge(int slot, MenuItem item, int row, String label, Sprite arrows, Image[] arrowImages, int value, int max, int target) {
		if (arrows != null)
			item.setGaugeItem(row, label, arrows, value, max, target);
		else
			item.setGaugeItem(row, label, arrowImages, value, max, target);
	}

	public final void addText(int slot, MenuItem item, int row, int justify, String title, String text, Sprite gfx, Image[] images, int align, int height) {
		if (gfx != null)
			item.setTextItem(row, justify, title, text, gfx, align, height);
		else
			item.setTextItem(row, justify, title, text, images, align, height);
	}

	public final void setItemStyle(int slot, MenuItem item, int style) {
		EventHandler.applyStyle(item, style);
	}

	/** Dialog styles (4, 5) are centred at their size, the others fill the screen. */
	public final void bindItem(int slot, MenuItem item) {
		int w = Resources.getScreenWidth();
		// The height leaves out the bottom bar, where Device paints the soft-key labels.
		int h = Resources.getScreenHeight() - Resources.getBottomBarHeight();
		if (item.style == 4 || item.style == 5) {
			int pw = item.getPreferredWidth(w - 16);
			int ph = item.getPreferredHeight(pw, h - 8);
			// - binds before >>, so the dialog is centred. A width of 176 and pw of 160 give x 8.
			item.setBounds(w - pw >> 1, h - ph >> 1, pw, ph);
		} else {
			item.setBounds(0, 0, w, h);
		}
		// the Cafe's own screens show at once
		if (slot == -1)
			item.prepare();
	}

	public final void paint(Graphics g, int progress, int oldGroup, int newGroup) {
		DCStrike.drawProgressBar(g, 0, 0, progress, 0);
	}
}
