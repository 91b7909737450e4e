/*
 * Keeps one player's save state as nested Hashtables: a top-level map holding the name, an
 * inventory Vector and a "props" map of packed integers and strings. Integer props hold several
 * small fields at fixed bit offsets through setPackedValue and getPackedValue. Slot fields keep
 * one owned bit per item in the low bits and the worn item index in the top byte. Goal flags are
 * recomputed by updateUnlocks and shown in chapter groups built by the static initializer, and
 * getCurrentGroup picks the first group with a locked goal. The "gr" string packs status text plus
 * chat, and "ta" packs 25 digits plus tagged entries.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameSave
{
	/**
	 * Evaluates to (512 - 6) / 4 = 126, so a status and three chat messages at this length plus
	 * three "*D" separators total 4 * 126 + 6 = 510 characters.
	 */
	public static final int maxTextLength = (512 - "*D".length() * 3) / 4;
	/**
	 * The "props" and "inv" entries of data are the same objects as props and inventory, so
	 * replacing data must re-read both, as setData does.
	 */
	private Hashtable data; Hashtable props; private Vector inventory;
	/**
	 * completed, stage, pose and animTime are plain fields and are never put into data, so getData
	 * does not carry them.
	 */
	private Vector completed; private int stage;
	private int pose; private int animTime;
	/**
	 * Resource ids resolved into goalNames, one per goal index 0..29, the same indexing used by
	 * unlocked and groups.
	 */
	private static final int[] goalNameIds = {393288, 393289, 393295, 393296, 458752, 458753, 458754, 458755, 458756, 458757,
			458758, 458759, 458760, 458761, 458762, 458763, 458764, 458765, 458766, 458767, 458768, 458769, 458770,
			458771, 458772, 393290, 393291, 393292, 393293, 393294};
	/**
	 * Shared by all instances and filled by the first constructor call.
	 */
	private static String[] goalNames;
	/**
	 * One flag per goal index; holds only what the last updateUnlocks call computed.
	 */
	private boolean[] unlocked = new boolean[30];
	public static final int[][] groups;
	/**
	 * Scratch flag written and read only inside the listEntries inventory loop.
	 */
	private boolean unique;
	/**
	 * When above zero, getCurrentGroup returns this instead of scanning the goals.
	 */
	private int forcedChapter;
	
	/**
	 * Props are stored before any setter runs because setPackedValue, readField and getPoints
	 * unbox existing values and fail on a missing key. Slot fields start at 0xFF000000: nothing
	 * owned and a top byte that reads back as -1. setPoints(0) then addPoints(100) leaves 100
	 * points and, unless extraFeatureEnabled, a score of 100. setStatus("") creates "gr", which
	 * getStatus and getChatMessages need.
	 */
	public GameSave()
	{
	    if (GameSave.goalNames == null)
	    {
	        initGoalNames();
	    }
		this.data = new Hashtable();
		this.props = new Hashtable();
		this.inventory = new Vector();
		this.completed = new Vector();
		this.data.put("props", this.props);
		this.data.put("inv", this.inventory);
		this.props.put("scr", new Integer(0));
		this.props.put("gen", new Integer(0));
		this.props.put("cig", new Integer(0xFF000000));
		this.props.put("ss", new Integer(0xFF000000));
		this.props.put("sc", new Integer(0xFF000000));
		this.props.put("ps", new Integer(0xFF000000));
		this.props.put("st", new Integer(0xFF000000));
		this.props.put("hr", new Integer(0xFF000000));
		this.props.put("ht", new Integer(0xFF000000));
		this.setPoints(0);
		this.addPoints(100);
		this.setGender(0);
		this.setStage(6);
		this.setPose(3);
		this.setStatus("");
		this.setName("");
	}
	
	public final Hashtable getData() {
	    return this.data;
	}
	
	/**
	 * Expects the map to carry "props" as a Hashtable and "inv" as a Vector, otherwise the casts
	 * throw; completed and the plain fields keep their current values.
	 */
	public final void setData(final Hashtable data) {
		this.data = data;
		this.props = (Hashtable)this.data.get("props");
		this.inventory = (Vector)this.data.get("inv");
	}
	
	/**
	 * Rebuilds the whole filtered list on each call.
	 */
	public final int getCount() {
		return this.listEntries().size();
	}
	
	public final Vector getCompleted() {
	    return this.completed;
	}
	
	/**
	 * Swaps in a new Vector, so a Vector returned earlier by getCompleted keeps its contents.
	 */
	public final void clearCompleted() {
	    this.completed = new Vector();
	}
	
	/**
	 * Completed entries come first, newest first, then inventory entries, newest first, each
	 * skipped if its tag equals one already listed. Names containing "beginner" or "Beginner" are
	 * left out of both. Completed entries are not checked against each other, so duplicate tags
	 * there all stay.
	 */
	public final Vector listEntries() {
		System.gc();
		final int completedCount = this.completed.size();
		final int inventoryCount = this.inventory.size();
		final Vector<Attributes> entries = new Vector<Attributes>(inventoryCount + completedCount);
		for (int i = 0; i < completedCount; ++i) {
			// Reading from completedCount - 1 - i walks the Vector from its last element back,
			// e.g. with 3 entries the order is 2, 1, 0.
			final Attributes entry = new Attributes((Hashtable)this.completed.elementAt(completedCount - 1 - i));
			if (entry.getName().indexOf("beginner") == -1 && entry.getName().indexOf("Beginner") == -1) {
				entries.addElement(entry);
			}
		}
		for (int j = 0; j < inventoryCount; ++j) {
			final Attributes entry = new Attributes((Hashtable)this.inventory.elementAt(inventoryCount - 1 - j));
			if (entry.getName().indexOf("beginner") == -1 && entry.getName().indexOf("Beginner") == -1) {
				this.unique = true;
				for (int k = 0; k < entries.size(); ++k) {
					if (entries.elementAt(k).getTag() == entry.getTag()) {
						this.unique = false;
						break;
					}
				}
				if (this.unique) {
					entries.addElement(entry);
				}
			}
		}
		return entries;
	}
	
	/**
	 * Copies five keys into a fresh map; Hashtable rejects null values, so attributes.values must
	 * hold every one of them.
	 */
	public final void recordEntry(final Attributes attributes) {
		Hashtable entry;
		(entry = new Hashtable()).put("tag", attributes.values.get("tag"));
		entry.put("used", attributes.values.get("used"));
		entry.put("count", attributes.values.get("count"));
		entry.put("name", attributes.values.get("name"));
		entry.put("desc", attributes.values.get("desc"));
		this.completed.addElement(entry);
	}
	
	/**
	 * Item bits share the int with the worn index in bits 24-31, so only item numbers below 24
	 * stay apart from it.
	 */
	public final boolean isBitSet(final int slot, final int item) {
		return (this.readField(slot) & 1 << item) != 0x0;
	}
	
	/**
	 * The arithmetic shift sign-extends, so a stored top byte of 0xFF reads as -1 and values
	 * 128..255 read back negative.
	 */
	public final int getTopByte(final int slot) {
		return this.readField(slot) >> 24;
	}
	
	public final void setTopByte(final int slot, final int item) {
		final int field = this.readField(slot);
		// Passing -1 shifts to 0xFF000000, setting the top byte to all ones while the owned bits
		// in the low 24 bits stay.
		this.writeField(slot, (field & 0xFFFFFF) | item << 24);
	}
	
	/**
	 * Fails when the item is already owned or points are below its cost in
	 * ItemTable.items[slot][item][0]; on success only points drop, the score is left as is.
	 */
	public final boolean tryPurchase(final int slot, final int item) {
		if (this.isBitSet(slot, item)) {
			return false;
		}
		if (this.getPoints() < ItemTable.items[slot][item][0]) {
			return false;
		}
		this.setPoints(this.getPoints() - ItemTable.items[slot][item][0]);
		this.setBit(slot, item);
		return true;
	}
	
	public final void setBit(final int slot, final int item) {
		final int field = this.readField(slot);
		this.writeField(slot, field | 1 << item);
	}
	
	public final void setName(final String name) {
		this.data.put("name", name);
	}
	
	public final String getName() {
		return (String)this.data.get("name");
	}
	
	/**
	 * Compares the stored progress (bits 29-31 of "gen") with the chapter the goals currently
	 * reach.
	 */
	final boolean hasNewChapter() {
		return this.getProgressValue() < this.getCurrentGroup();
	}
	
	public final void setProgress(final int progress) {
		// Three bits clamp the value into 0..7.
		this.setPackedValue(progress, "gen", 3, 29);
	}
	
	public final int getProgressValue() {
		return this.getPackedValue("gen", 3, 29);
	}
	
	/**
	 * Layout of "gen": bit 0 gender, bits 1-3 body type, bits 4-8 links, bits 9-13 quizzes, bits
	 * 14-20 single flags, bits 29-31 progress.
	 */
	public final int getLinksOpened() {
		return this.getPackedValue("gen", 5, 4);
	}
	
	public final void addLinkOpened() {
		// The 5-bit field clamps in setPackedValue, so the count stops at 31 and a thirty-second
		// increment leaves it at 31.
		this.setPackedValue(this.getLinksOpened() + 1, "gen", 5, 4);
	}
	
	public final int getQuizzesPlayed() {
		return this.getPackedValue("gen", 5, 9);
	}
	
	public final void addQuizPlayed() {
		this.setPackedValue(this.getQuizzesPlayed() + 1, "gen", 5, 9);
	}
	
	public final void setTourFlag() {
		this.setPackedValue(1, "gen", 1, 14);
	}
	
	public final int getTourFlag() {
		return this.getPackedValue("gen", 1, 14);
	}
	
	public final void setFlag15() {
		this.setPackedValue(1, "gen", 1, 15);
	}
	
	public final int getFlag15() {
		return this.getPackedValue("gen", 1, 15);
	}
	
	public final void setChatFlag() {
		this.setPackedValue(1, "gen", 1, 16);
	}
	
	public final int getChatFlag() {
		return this.getPackedValue("gen", 1, 16);
	}
	
	public final void setFlag17() {
		this.setPackedValue(1, "gen", 1, 17);
	}
	
	public final int getFlag17() {
		return this.getPackedValue("gen", 1, 17);
	}
	
	public final void setRejoinFlag() {
		this.setPackedValue(1, "gen", 1, 18);
	}
	
	public final int getRejoinFlag() {
		return this.getPackedValue("gen", 1, 18);
	}
	
	public final void setStatusFlag() {
		this.setPackedValue(1, "gen", 1, 19);
	}
	
	public final int getStatusFlag() {
		return this.getPackedValue("gen", 1, 19);
	}
	
	public final void setCreateFlag() {
		this.setPackedValue(1, "gen", 1, 20);
	}
	
	public final int getCreateFlag() {
		return this.getPackedValue("gen", 1, 20);
	}
	
	// Stores value (clamped to width bits) at bit offset shift of the packed integer property key.
	private void setPackedValue(int value, final String key, final int width, final int shift) {
		if (value >= 1 << width) {
			value = (1 << width) - 1;
		}
		if (value < 0) {
			value = 0;
		}
		// The key must already exist, since unboxing a missing value throws.
		final int packed = (int)this.props.get(key);
		final int mask = ~(-1 << width) << shift;
		this.props.put(key, new Integer((packed & ~mask) | ((value << shift) & mask)));
	}
	
	// Reads width bits at bit offset shift of the packed integer property key.
	private int getPackedValue(final String key, final int width, final int shift) {
		// The unsigned shift keeps the top field non-negative: progress 7 is stored as 0xE0000000
		// and reads back as 7, not -1.
		return ((int)this.props.get(key) & (~(-1 << width) << shift)) >>> shift;
	}
	
	public final void setGender(final int gender) {
		this.setPackedValue(gender, "gen", 1, 0);
		// Writing 0 empties every owned bit of slot 5 and sets its worn index to 0 before the
		// gender default is applied.
		this.writeField(5, 0);
		// the worn top and hand item are the other gender's: none
		this.setTopByte(0, -1);
		this.setTopByte(1, -1);
		// The branches test the raw argument, so a value above 1 is stored as 1 by the clamp yet
		// gets no default item.
		if (gender == 0) {
			this.setBit(5, 4);
			this.setTopByte(5, 4);
		}
		else if (gender == 1) {
			this.setBit(5, 1);
			this.setTopByte(5, 1);
		}
	}
	
	/**
	 * Checks every slot, including those findNextLocked skips for the current gender.
	 */
	public final boolean isFullyUnlocked() {
		for (int i = 0; i < ItemTable.items.length; ++i) {
			for (int j = 0; j < ItemTable.items[i].length; ++j) {
				if (!this.isBitSet(i, j)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Starts at a random slot and a random item and wraps around both with modulo, returning the
	 * first unowned pair. Gender 0 skips slots 2 and 3, gender 1 skips slots 0 and 1. Returns null
	 * when everything is owned or when the only unowned items lie in skipped slots.
	 */
	public final int[] findNextLocked() {
		if (!this.isFullyUnlocked()) {
			final int firstSlot = FixedMath.nextRandom(ItemTable.items.length);
			for (int i = 0; i < ItemTable.items.length; ++i) {
				final int slot = (firstSlot + i) % ItemTable.items.length;
				if ((this.getGender() != 0 || (slot != 2 && slot != 3)) && (this.getGender() != 1 || (slot != 0 && slot != 1))) {
					final int firstItem = FixedMath.nextRandom(ItemTable.items[slot].length);
					for (int j = 0; j < ItemTable.items[slot].length; ++j) {
						final int item = (firstItem + j) % ItemTable.items[slot].length;
						if (!this.isBitSet(slot, item)) {
							return new int[] { slot, item };
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * With owned true the entry list must be non-empty, because elementAt throws on an empty
	 * Vector.
	 */
	public final String pickName(final boolean owned) {
		final Vector entries = this.listEntries();
		if (owned) {
			return ((Attributes)entries.elementAt(FixedMath.nextRandom(entries.size()))).getName();
		}
		final String[] trophyNames = CafeManager.getTrophyNames();
		int index = FixedMath.nextRandom(trophyNames.length);
		// Probe the name list until one is found that no entry already uses.
		while (true) {
			final String name = trophyNames[index % trophyNames.length];
			final Enumeration elements = entries.elements();
			boolean used = false;
			while (elements.hasMoreElements()) {
				if (name.equals(((Attributes)elements.nextElement()).getName())) {
					used = true;
					break;
				}
			}
			if (!used) {
				return name;
			}
			// Adds at least one each round so the probe moves on; the loop ends only once an
			// unused name is found.
			index += FixedMath.nextRandom(trophyNames.length >> 1) + 1;
		}
	}
	
	public final int getGender() {
		return this.getPackedValue("gen", 1, 0);
	}
	
	public final void setBodyType(final int bodyType) {
		this.setPackedValue(bodyType, "gen", 3, 1);
	}
	
	public final int getBodyType() {
		return this.getPackedValue("gen", 3, 1);
	}
	
	public static void initGoalNames() {
		GameSave.goalNames = new String[goalNameIds.length];
		for (int i = 0; i < goalNameIds.length; ++i) {
			GameSave.goalNames[i] = Resources.getString(goalNameIds[i]);
		}
	}
	
	/**
	 * Reflects unlocked as of the last updateUnlocks call; returns groups.length when every
	 * grouped goal is unlocked.
	 */
	public final int getCurrentGroup() {
		if (this.forcedChapter > 0) {
			return this.forcedChapter;
		}
		for (int i = 0; i < GameSave.groups.length; ++i) {
			for (int j = 0; j < GameSave.groups[i].length; ++j) {
				if (!this.unlocked[GameSave.groups[i][j]]) {
					return i;
				}
			}
		}
		return GameSave.groups.length;
	}
	
	public final int getGroupSize() {
		if (this.getCurrentGroup() >= GameSave.groups.length) {
			return 0;
		}
		return GameSave.groups[this.getCurrentGroup()].length;
	}
	
	/**
	 * index is a position inside the current group and must be below getGroupSize().
	 */
	public final boolean isGoalUnlocked(final int index) {
		return this.unlocked[GameSave.groups[this.getCurrentGroup()][index]];
	}
	
	public final String getGoalName(final int index) {
		return GameSave.goalNames[GameSave.groups[this.getCurrentGroup()][index]];
	}
	
	/**
	 * Recomputes every flag from the counters and flags in props; index 24 has no case and stays
	 * false, and index 1 is always true. Example: 5 quizzes played unlocks goals 2 and 3 but not 4
	 * or 5. Goals 16-18 each rebuild the entry list.
	 */
	public final void updateUnlocks() {
		for (int i = 0; i < this.unlocked.length; ++i) {
			boolean reached = false;
			switch (i) {
			case 0: {
				reached = (this.getTourFlag() == 1);
				break;
			}
			case 1: {
				reached = true;
				break;
			}
			case 2: {
				reached = (this.getQuizzesPlayed() >= 1);
				break;
			}
			case 3: {
				reached = (this.getQuizzesPlayed() >= 4);
				break;
			}
			case 4: {
				reached = (this.getQuizzesPlayed() >= 10);
				break;
			}
			case 5: {
				reached = (this.getQuizzesPlayed() >= 30);
				break;
			}
			case 6: {
				reached = (this.getLinksOpened() >= 1);
				break;
			}
			case 7: {
				reached = (this.getLinksOpened() >= 3);
				break;
			}
			case 8: {
				reached = (this.getLinksOpened() >= 7);
				break;
			}
			case 9: {
				reached = (this.getLinksOpened() >= 15);
				break;
			}
			case 10: {
				reached = (this.getLinksOpened() >= 30);
				break;
			}
			case 11: {
				reached = (this.getScore() >= 2000);
				break;
			}
			case 12: {
				reached = (this.getScore() >= 4000);
				break;
			}
			case 13: {
				reached = (this.getScore() >= 6000);
				break;
			}
			case 14: {
				reached = (this.getScore() >= 10000);
				break;
			}
			case 15: {
				reached = (this.getScore() >= 100000);
				break;
			}
			case 16: {
				reached = (this.listEntries().size() >= 2);
				break;
			}
			case 17: {
				reached = (this.listEntries().size() >= 7);
				break;
			}
			case 18: {
				reached = (this.listEntries().size() >= 15);
				break;
			}
			case 19: {
				reached = this.isBitSet(8, 0);
				break;
			}
			case 20: {
				reached = this.isBitSet(8, 1);
				break;
			}
			case 21: {
				reached = this.isBitSet(6, 6);
				break;
			}
			case 22: {
				reached = this.isBitSet(8, 6);
				break;
			}
			case 23: {
				reached = (this.getChatFlag() == 1);
				break;
			}
			case 25: {
				// Appends an entry to "ta" before counting, so calling updateUnlocks changes saved
				// text; appendEntry skips an id already present, so repeats add nothing.
				this.appendEntry(Integer.parseInt("1078"));
				reached = (this.countTextEntries() >= 2);
				break;
			}
			case 26: {
				this.appendEntry(Integer.parseInt("1078"));
				reached = (this.countTextEntries() >= 3);
				break;
			}
			case 27: {
				reached = (this.getRejoinFlag() == 1);
				break;
			}
			case 28: {
				reached = (this.getStatusFlag() == 1);
				break;
			}
			case 29: {
				reached = (this.getCreateFlag() == 1);
				break;
			}
			}
			this.unlocked[i] = reached;
		}
	}
	
	/**
	 * "sfg" holds spendable points and "scr" a separate score; purchases lower only the former.
	 */
	public final void setPoints(final int points) {
		this.props.put("sfg", new Integer(points));
	}
	
	private void setScore(final int score) {
		this.props.put("scr", new Integer(score));
	}
	
	public final int getPoints() {
		return (int)this.props.get("sfg");
	}
	
	public final int getScore() {
		return (int)this.props.get("scr");
	}
	
	public final void addPoints(final int points) {
		this.setPoints(this.getPoints() + points);
		// With extraFeatureEnabled set, points grow but the score stays unchanged.
		if (!GameMenuController.extraFeatureEnabled) {
			this.setScore(this.getScore() + points);
		}
	}
	
	/**
	 * Slots 0 and 2 share "ps" and slots 1 and 3 share "st", so the owned bits and worn index of
	 * each pair live in one int. Other slots map to a key no method here stores, so reading them
	 * fails on unboxing.
	 */
	private static String fieldKeyFor(final int slot) {
		switch (slot) {
		case 0:
		case 2: {
			return "ps";
		}
		case 1:
		case 3: {
			return "st";
		}
		case 4: {
			return "sc";
		}
		case 5: {
			return "hr";
		}
		case 6: {
			return "ht";
		}
		case 7: {
			return "ss";
		}
		case 8: {
			return "cig";
		}
		default: {
			return "";
		}
		}
	}
	
	private int readField(final int slot) {
		return (int)this.props.get(fieldKeyFor(slot));
	}
	
	private void writeField(final int slot, final int value) {
		this.props.put(fieldKeyFor(slot), new Integer(value));
	}
	
	/**
	 * old is the whole stored value, chat included, so when chat is present it never equals text
	 * and any non-empty change sets the status flag. Null becomes "" and longer text is cut to 126
	 * characters. Everything from the first "*D" in the old value is kept after the new status.
	 */
	public final void setStatus(final String text) {
		final String old;
		if ((old = (String)this.props.get("gr")) != null && !old.equals("") && text != null && !text.equals("") && !old.equals(text)) {
			this.setStatusFlag();
		}
		String status;
		if (text == null) {
			status = "";
		}
		else if (text.length() > GameSave.maxTextLength) {
			status = text.substring(0, GameSave.maxTextLength);
		}
		else {
			status = text;
		}
		String chat = "";
		if (old != null) {
			final int index = old.indexOf("*D");
			if (index != -1) {
				chat = old.substring(index, old.length());
			}
		}
		this.props.put("gr", status + chat);
	}
	
	/**
	 * Returns the text before the first "*D", or the whole value when there is no chat.
	 */
	public final String getStatus() {
		final String value = (String)this.props.get("gr");
		final int index;
		if ((index = value.indexOf("*D")) == -1) {
			return value;
		}
		return value.substring(0, index);
	}
	
	/**
	 * Returns up to three pieces after the first "*D"; missing positions stay null. Example:
	 * "hi*Da" fills index 0 with "a", then start passes the length and the loop stops.
	 */
	public final String[] getChatMessages() {
		final String value = (String)this.props.get("gr");
		final String[] messages = new String[3];
		final int index;
		if ((index = value.indexOf("*D")) == -1) {
			return messages;
		}
		int start = index + "*D".length();
		for (int j = 0; j < 3; ++j) {
			int end;
			if ((end = value.indexOf("*D", start)) == -1) {
				end = value.length();
			}
			messages[j] = value.substring(start, end);
			if ((start = end + "*D".length()) > value.length()) {
				break;
			}
		}
		return messages;
	}
	
	/**
	 * Shifts existing messages down so the newest is at index 0 and the third is dropped; nulls
	 * become "", so exactly three separators are always written back.
	 */
	public final void addChatMessage(String message) {
		if (message == null || message.equals("")) {
			return;
		}
		if (message.length() > GameSave.maxTextLength) {
			message = message.substring(0, GameSave.maxTextLength);
		}
		final String[] messages = this.getChatMessages();
		for (int n = messages.length - 1; n > 0; --n) {
			messages[n] = messages[n - 1];
		}
		messages[0] = message;
		String joined = "";
		for (int i = 0; i < messages.length; ++i) {
			if (messages[i] == null) {
				messages[i] = "";
			}
			joined = joined + "*D" + messages[i];
		}
		this.props.put("gr", this.getStatus() + joined);
	}
	
	/**
	 * Counts "*D" occurrences; a valid value has none (no chat) or exactly the three
	 * addChatMessage writes.
	 */
	public final boolean isChatValid() {
		final String value = (String)this.props.get("gr");
		int count = 0;
		int index = 0;
		int from = 0;
		while ((index = value.indexOf("*D", from)) != -1) {
			++count;
			from = index + "*D".length();
		}
		return count == 0 || count == 3;
	}
	
	private void setTextData(final String text) {
		// Longer text is ignored without any signal, so callers that append can silently lose the
		// update.
		if (text.length() <= 255) {
			this.props.put("ta", text);
		}
	}
	
	private String getTextData() {
		return (String)this.props.get("ta");
	}
	
	/**
	 * Character.digit returns -1 for a non-digit character at that position.
	 */
	public final int getDigit(final int index) {
		if (index < 0 || index >= 25) {
			return 0;
		}
		final String textData;
		if ((textData = this.getTextData()) == null || textData.equals("")) {
			return 0;
		}
		return Character.digit(textData.charAt(index), 10);
	}
	
	/**
	 * Keeps the whole existing string, appended entries included, and changes one character. Only
	 * the first character of the number is stored: 12 becomes '1' and -3 becomes '-'.
	 */
	public final void setDigit(final int index, final int digit) {
		String textData;
		char[] digits;
		if ((textData = this.getTextData()) == null || textData.equals("")) {
			digits = new char[25];
			for (int i = 0; i < digits.length; ++i) {
				digits[i] = Integer.toString(0).charAt(0);
			}
		}
		else {
			digits = textData.toCharArray();
		}
		if (index >= 0 && index < digits.length) {
			digits[index] = Integer.toString(digit).charAt(0);
		}
		this.setTextData(new String(digits));
	}
	
	public final void setAnimTime(final int animTime) {
		this.animTime = animTime;
	}
	
	public final void addAnimTime(final int elapsed) {
		this.animTime += elapsed;
	}
	
	public final int getAnimTime() {
		return this.animTime;
	}
	
	/**
	 * Ignored unless introEnabled; zero or a negative value returns getCurrentGroup to scanning.
	 */
	public final void setForcedChapter(final int forcedChapter) {
		if (GameMenuController.introEnabled) {
			this.forcedChapter = forcedChapter;
		}
	}
	
	public final int getStage() {
		return this.stage;
	}
	
	public final void setStage(final int stage) {
		// 6 requests a random stage; doubling the draw makes the stored stage even.
		if (stage == 6) {
			this.stage = FixedMath.nextRandom(3) << 1;
		}
		else {
			this.stage = stage;
		}
	}
	
	public final int getPose() {
		return this.pose;
	}
	
	public final void setPose(final int pose) {
		// 3 requests a random pose.
		if (pose == 3) {
			this.pose = FixedMath.nextRandom(2);
		}
		else {
			this.pose = pose;
		}
	}
	
	/**
	 * row holds gender, body type, then worn indexes for slots 5, 1, 0, 4, 8, 6 and 7 (-1 keeps
	 * the default), stage and pose. Rows of 15 or more add status and name resource ids and
	 * progress, and a sixteenth value sets the score. setGender runs first because it resets slots
	 * 0, 1 and 5, which later values override. Worn indexes are set without setting owned bits.
	 */
	public static GameSave restore(final int[] row, final int[] trophies) {
		final GameSave gameSave = new GameSave();
		gameSave.setGender(row[0]);
		gameSave.setBodyType(row[1]);
		if (row[2] != -1) {
			gameSave.setTopByte(5, row[2]);
		}
		if (row[3] != -1) {
			gameSave.setTopByte(1, row[3]);
		}
		if (row[4] != -1) {
			gameSave.setTopByte(0, row[4]);
		}
		if (row[5] != -1) {
			gameSave.setTopByte(4, row[5]);
		}
		if (row[6] != -1) {
			gameSave.setTopByte(8, row[6]);
		}
		if (row[7] != -1) {
			gameSave.setTopByte(6, row[7]);
		}
		if (row[8] != -1) {
			gameSave.setTopByte(7, row[8]);
		}
		gameSave.setStage(row[9]);
		gameSave.setPose(row[10]);
		if (row.length >= 15) {
			gameSave.setStatus(Resources.getString(row[12]));
			gameSave.setName(Resources.getString(row[13]));
			gameSave.setProgress(row[14]);
			if (row.length == 16)
				gameSave.setScore(row[15]);
			if (trophies != null) {
				// Each trophies value is an index into this order, mapping to the id passed to
				// Attributes.
				final int[] achievementOrder = EventHandler.getAchievementOrder();
				for (int i = 0; i < trophies.length; ++i) {
					gameSave.recordEntry(new Attributes(achievementOrder[trophies[i]]));
				}
			}
		}
		return gameSave;
	}
	
	/**
	 * Counts which of the markers "a1_", "a2_" and "a3_" occur, giving 0..3.
	 */
	private int countTextEntries() {
		final String text;
		if ((text = (String)this.props.get("ta")) == null) {
			return 0;
		}
		int count = 0;
		for (int i = 1; i <= 3; ++i) {
			if (text.indexOf("a" + i + "_") != -1) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Stops at three entries and skips an id whose "_" plus digits already appears. The new marker
	 * number is count + 1. Ids from 100 to 999 are padded to four digits, e.g. 123 becomes "0123".
	 */
	private void appendEntry(final int id) {
		final int count;
		if ((count = this.countTextEntries()) >= 3) {
			return;
		}
		String text;
		if ((text = (String)this.props.get("ta")) == null) {
			// Creates the 25 zero digits first so entries always follow the digit prefix.
			this.setDigit(0, 0);
			text = (String)this.props.get("ta");
		}
		String digits = "" + id;
		if (id < 10) {
			digits = "0" + digits;
		}
		if (id < 100) {
			digits = "00" + digits;
		}
		if (id < 1000) {
			digits = "0" + digits;
		}
		if (text.indexOf("_" + digits) == -1) {
			this.setTextData(text + "a" + (count + 1) + "_" + digits);
		}
	}
	
	/**
	 * Keeps one "<pc>...</pc>" block, moved to the end on each call, with each entry followed by a
	 * comma. Once the list reaches 80 characters its first 8 are dropped before appending. The
	 * write is lost if the result exceeds 255 characters.
	 */
	final void appendPcEntry(final String entry) {
		String text;
		if ((text = (String)this.props.get("ta")) == null) {
			this.setDigit(0, 0);
			text = (String)this.props.get("ta");
		}
		final int start = text.indexOf("<pc>");
		final int end = text.indexOf("</pc>");
		String list;
		if (start == -1) {
			list = "";
		}
		else {
			list = text.substring(start + "<pc>".length(), end);
			text = text.substring(0, start) + text.substring(end + "</pc>".length());
		}
		String newList;
		if (list.length() < 80) {
			newList = list + entry + ",";
		}
		else {
			newList = list.substring(8, list.length()) + entry + ",";
		}
		this.setTextData(text + "<pc>" + newList + "</pc>");
	}
	
	/**
	 * Matches entry anywhere in the text once a "<pc>" block exists, the digit prefix and "a"
	 * markers included.
	 */
	public final boolean hasPcEntry(final String entry) {
		final String text;
		return (text = (String)this.props.get("ta")) != null && text.indexOf("<pc>") != -1 && text.indexOf(entry) != -1;
	}
	
	static {
	    // Builds five chapter groups of goal indices, in display order, whose members depend on
	    // linkFeatureEnabled and extraFeatureEnabled at class load. With both off the sizes are 2,
	    // 4, 4, 3 and 3; with both on 4, 6, 6, 6 and 6. Goals 1 and 24 belong to no group.
	    final Vector[] lists = new Vector[5];
	    Vector vector = lists[0] = new Vector(5);
	    vector.addElement(new Integer(0));
	    vector.addElement(new Integer(11));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(6));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(27));
	    }
	    vector = (lists[1] = new Vector(6));
	    vector.addElement(new Integer(12));
	    vector.addElement(new Integer(19));
	    vector.addElement(new Integer(28));
	    vector.addElement(new Integer(2));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(7));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(23));
	    }
	    vector = (lists[2] = new Vector(6));
	    vector.addElement(new Integer(13));
	    vector.addElement(new Integer(20));
	    vector.addElement(new Integer(16));
	    vector.addElement(new Integer(3));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(8));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(25));
	    }
	    vector = (lists[3] = new Vector(6));
	    vector.addElement(new Integer(14));
	    vector.addElement(new Integer(21));
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(17));
	    }
	    vector.addElement(new Integer(4));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(9));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(26));
	    }
	    vector = (lists[4] = new Vector(6));
	    vector.addElement(new Integer(15));
	    vector.addElement(new Integer(22));
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(18));
	    }
	    vector.addElement(new Integer(5));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(10));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(29));
	    }
	    // Copies each Vector into an int array sized to its element count.
	    final int[][] table = new int[lists.length][];
	    for (int i = 0; i < lists.length; ++i) {
	        table[i] = new int[lists[i].size()];
	        final Enumeration elements = lists[i].elements();
	        for (int n = 0; n < lists[i].size() && elements.hasMoreElements(); ++n) {
	            table[i][n] = ((Integer)elements.nextElement()).intValue();
	        }
	    }
	    groups = table;
	}
}
