import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameSave
{
	public static final int maxTextLength = (512 - "*D".length() * 3) / 4;
	private Hashtable data; Hashtable props; private Vector inventory;
	private Vector completed; private int stage;
	private int pose; private int animTime;
	private static final int[] nameKeys = {393288, 393289, 393295, 393296, 458752, 458753, 458754, 458755, 458756, 458757,
			458758, 458759, 458760, 458761, 458762, 458763, 458764, 458765, 458766, 458767, 458768, 458769, 458770,
			458771, 458772, 393290, 393291, 393292, 393293, 393294};
	private static String[] names;
	private boolean[] unlocked = new boolean[30];
	public static final int[][] groups;
	private boolean unique;
	private int forcedChapter;
	
	public GameSave()
	{
	    if (GameSave.names == null)
	    {
	        initNames();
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
	
	public final void setData(final Hashtable data) {
		this.data = data;
		this.props = (Hashtable)this.data.get("props");
		this.inventory = (Vector)this.data.get("inv");
	}
	
	public final int getCount() {
		return this.listEntries().size();
	}
	
	public final Vector getCompleted() {
	    return this.completed;
	}
	
	public final void clearCompleted() {
	    this.completed = new Vector();
	}
	
	public final Vector listEntries() {
		System.gc();
		final int size = this.completed.size();
		final int size2 = this.inventory.size();
		final Vector<Attributes> vector = new Vector<Attributes>(size2 + size);
		for (int i = 0; i < size; ++i) {
			final Attributes attributes = new Attributes((Hashtable)this.completed.elementAt(size - 1 - i));
			if (attributes.getName().indexOf("beginner") == -1 && attributes.getName().indexOf("Beginner") == -1) {
				vector.addElement(attributes);
			}
		}
		for (int j = 0; j < size2; ++j) {
			final Attributes attributes2 = new Attributes((Hashtable)this.inventory.elementAt(size2 - 1 - j));
			if (attributes2.getName().indexOf("beginner") == -1 && attributes2.getName().indexOf("Beginner") == -1) {
				this.unique = true;
				for (int k = 0; k < vector.size(); ++k) {
					if (vector.elementAt(k).getTag() == attributes2.getTag()) {
						this.unique = false;
						break;
					}
				}
				if (this.unique) {
					vector.addElement(attributes2);
				}
			}
		}
		return vector;
	}
	
	public final void recordEntry(final Attributes attributes) {
		Hashtable ht;
		(ht = new Hashtable()).put("tag", attributes.values.get("tag"));
		ht.put("used", attributes.values.get("used"));
		ht.put("count", attributes.values.get("count"));
		ht.put("name", attributes.values.get("name"));
		ht.put("desc", attributes.values.get("desc"));
		this.completed.addElement(ht);
	}
	
	public final boolean isBitSet(final int n, final int n2) {
		return (this.readField(n) & 1 << n2) != 0x0;
	}
	
	public final int getTopByte(final int n) {
		return this.readField(n) >> 24;
	}
	
	public final void setTopByte(final int n, final int n2) {
		final int field = this.readField(n);
		this.writeField(n, (field & 0xFFFFFF) | n2 << 24);
	}
	
	public final boolean tryPurchase(final int n, final int n2) {
		if (this.isBitSet(n, n2)) {
			return false;
		}
		if (this.getPoints() < ItemTable.items[n][n2][0]) {
			return false;
		}
		this.setPoints(this.getPoints() - ItemTable.items[n][n2][0]);
		this.setBit(n, n2);
		return true;
	}
	
	public final void setBit(final int n, final int n2) {
		final int field = this.readField(n);
		this.writeField(n, field | 1 << n2);
	}
	
	public final void setName(final String s) {
		this.data.put("name", s);
	}
	
	public final String getName() {
		return (String)this.data.get("name");
	}
	
	final boolean hasNewChapter() {
		return this.getProgressValue() < this.getCurrentGroup();
	}
	
	public final void setProgress(final int n) {
		this.setPackedValue(n, "gen", 3, 29);
	}
	
	public final int getProgressValue() {
		return this.getPackedValue("gen", 3, 29);
	}
	
	public final int getLinksOpened() {
		return this.getPackedValue("gen", 5, 4);
	}
	
	public final void addLinkOpened() {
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
	
	// Stores n (clamped to n2 bits) at bit offset n3 of the packed integer property s.
	private void setPackedValue(int n, final String s, final int n2, final int n3) {
		if (n >= 1 << n2) {
			n = (1 << n2) - 1;
		}
		if (n < 0) {
			n = 0;
		}
		final int intValue = (int)this.props.get(s);
		final int n4 = ~(-1 << n2) << n3;
		this.props.put(s, new Integer((intValue & ~n4) | ((n << n3) & n4)));
	}
	
	// Reads n bits at bit offset n2 of the packed integer property s.
	private int getPackedValue(final String s, final int n, final int n2) {
		return ((int)this.props.get(s) & (~(-1 << n) << n2)) >>> n2;
	}
	
	public final void setGender(final int n) {
		this.setPackedValue(n, "gen", 1, 0);
		this.writeField(5, 0);
		// the worn top and hand item are the other gender's: none
		this.setTopByte(0, -1);
		this.setTopByte(1, -1);
		if (n == 0) {
			this.setBit(5, 4);
			this.setTopByte(5, 4);
		}
		else if (n == 1) {
			this.setBit(5, 1);
			this.setTopByte(5, 1);
		}
	}
	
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
	
	public final int[] findNextLocked() {
		if (!this.isFullyUnlocked()) {
			final int nextRandom = FixedMath.nextRandom(ItemTable.items.length);
			for (int i = 0; i < ItemTable.items.length; ++i) {
				final int n = (nextRandom + i) % ItemTable.items.length;
				if ((this.getGender() != 0 || (n != 2 && n != 3)) && (this.getGender() != 1 || (n != 0 && n != 1))) {
					final int nextRandom2 = FixedMath.nextRandom(ItemTable.items[n].length);
					for (int j = 0; j < ItemTable.items[n].length; ++j) {
						final int n2 = (nextRandom2 + j) % ItemTable.items[n].length;
						if (!this.isBitSet(n, n2)) {
							return new int[] { n, n2 };
						}
					}
				}
			}
		}
		return null;
	}
	
	public final String pickName(final boolean b) {
		final Vector entries = this.listEntries();
		if (b) {
			return ((Attributes)entries.elementAt(FixedMath.nextRandom(entries.size()))).getName();
		}
		final String[] trophyNames = CafeManager.getTrophyNames();
		int n = FixedMath.nextRandom(trophyNames.length);
		// Probe the name list until one is found that no entry already uses.
		while (true) {
			final String s = trophyNames[n % trophyNames.length];
			final Enumeration elements = entries.elements();
			boolean b2 = false;
			while (elements.hasMoreElements()) {
				if (s.equals(((Attributes)elements.nextElement()).getName())) {
					b2 = true;
					break;
				}
			}
			if (!b2) {
				return s;
			}
			n += FixedMath.nextRandom(trophyNames.length >> 1) + 1;
		}
	}
	
	public final int getGender() {
		return this.getPackedValue("gen", 1, 0);
	}
	
	public final void setBodyType(final int n) {
		this.setPackedValue(n, "gen", 3, 1);
	}
	
	public final int getBodyType() {
		return this.getPackedValue("gen", 3, 1);
	}
	
	public static void initNames() {
		GameSave.names = new String[nameKeys.length];
		for (int i = 0; i < nameKeys.length; ++i) {
			GameSave.names[i] = Resources.getString(nameKeys[i]);
		}
	}
	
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
	
	public final boolean isItemUnlocked(final int n) {
		return this.unlocked[GameSave.groups[this.getCurrentGroup()][n]];
	}
	
	public final String getItemName(final int n) {
		return GameSave.names[GameSave.groups[this.getCurrentGroup()][n]];
	}
	
	public final void updateUnlocks() {
		for (int i = 0; i < this.unlocked.length; ++i) {
			boolean b = false;
			switch (i) {
			case 0: {
				b = (this.getTourFlag() == 1);
				break;
			}
			case 1: {
				b = true;
				break;
			}
			case 2: {
				b = (this.getQuizzesPlayed() >= 1);
				break;
			}
			case 3: {
				b = (this.getQuizzesPlayed() >= 4);
				break;
			}
			case 4: {
				b = (this.getQuizzesPlayed() >= 10);
				break;
			}
			case 5: {
				b = (this.getQuizzesPlayed() >= 30);
				break;
			}
			case 6: {
				b = (this.getLinksOpened() >= 1);
				break;
			}
			case 7: {
				b = (this.getLinksOpened() >= 3);
				break;
			}
			case 8: {
				b = (this.getLinksOpened() >= 7);
				break;
			}
			case 9: {
				b = (this.getLinksOpened() >= 15);
				break;
			}
			case 10: {
				b = (this.getLinksOpened() >= 30);
				break;
			}
			case 11: {
				b = (this.getScore() >= 2000);
				break;
			}
			case 12: {
				b = (this.getScore() >= 4000);
				break;
			}
			case 13: {
				b = (this.getScore() >= 6000);
				break;
			}
			case 14: {
				b = (this.getScore() >= 10000);
				break;
			}
			case 15: {
				b = (this.getScore() >= 100000);
				break;
			}
			case 16: {
				b = (this.listEntries().size() >= 2);
				break;
			}
			case 17: {
				b = (this.listEntries().size() >= 7);
				break;
			}
			case 18: {
				b = (this.listEntries().size() >= 15);
				break;
			}
			case 19: {
				b = this.isBitSet(8, 0);
				break;
			}
			case 20: {
				b = this.isBitSet(8, 1);
				break;
			}
			case 21: {
				b = this.isBitSet(6, 6);
				break;
			}
			case 22: {
				b = this.isBitSet(8, 6);
				break;
			}
			case 23: {
				b = (this.getChatFlag() == 1);
				break;
			}
			case 25: {
				this.appendEntry(Integer.parseInt("1078"));
				b = (this.countTextEntries() >= 2);
				break;
			}
			case 26: {
				this.appendEntry(Integer.parseInt("1078"));
				b = (this.countTextEntries() >= 3);
				break;
			}
			case 27: {
				b = (this.getRejoinFlag() == 1);
				break;
			}
			case 28: {
				b = (this.getStatusFlag() == 1);
				break;
			}
			case 29: {
				b = (this.getCreateFlag() == 1);
				break;
			}
			}
			this.unlocked[i] = b;
		}
	}
	
	public final void setPoints(final int n) {
		this.props.put("sfg", new Integer(n));
	}
	
	private void setScore(final int n) {
		this.props.put("scr", new Integer(n));
	}
	
	public final int getPoints() {
		return (int)this.props.get("sfg");
	}
	
	public final int getScore() {
		return (int)this.props.get("scr");
	}
	
	public final void addPoints(final int n) {
		this.setPoints(this.getPoints() + n);
		if (!GameMenuController.extraFeatureEnabled) {
			this.setScore(this.getScore() + n);
		}
	}
	
	private static String fieldKeyFor(final int n) {
		switch (n) {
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
	
	private int readField(final int n) {
		return (int)this.props.get(fieldKeyFor(n));
	}
	
	private void writeField(final int n, final int n2) {
		this.props.put(fieldKeyFor(n), new Integer(n2));
	}
	
	public final void setStatus(final String s) {
		final String s2;
		if ((s2 = (String)this.props.get("gr")) != null && !s2.equals("") && s != null && !s.equals("") && !s2.equals(s)) {
			this.setStatusFlag();
		}
		String substring;
		if (s == null) {
			substring = "";
		}
		else if (s.length() > GameSave.maxTextLength) {
			substring = s.substring(0, GameSave.maxTextLength);
		}
		else {
			substring = s;
		}
		String substring2 = "";
		if (s2 != null) {
			final int index = s2.indexOf("*D");
			if (index != -1) {
				substring2 = s2.substring(index, s2.length());
			}
		}
		this.props.put("gr", substring + substring2);
	}
	
	public final String getStatus() {
		final String s = (String)this.props.get("gr");
		final int index;
		if ((index = s.indexOf("*D")) == -1) {
			return s;
		}
		return s.substring(0, index);
	}
	
	public final String[] getChatMessages() {
		final String s = (String)this.props.get("gr");
		final String[] array = new String[3];
		final int index;
		if ((index = s.indexOf("*D")) == -1) {
			return array;
		}
		int i = index + "*D".length();
		for (int j = 0; j < 3; ++j) {
			int index2;
			if ((index2 = s.indexOf("*D", i)) == -1) {
				index2 = s.length();
			}
			array[j] = s.substring(i, index2);
			if ((i = index2 + "*D".length()) > s.length()) {
				break;
			}
		}
		return array;
	}
	
	public final void addChatMessage(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		if (s.length() > GameSave.maxTextLength) {
			s = s.substring(0, GameSave.maxTextLength);
		}
		final String[] groupParts = this.getChatMessages();
		for (int n = groupParts.length - 1; n > 0; --n) {
			groupParts[n] = groupParts[n - 1];
		}
		groupParts[0] = s;
		String s2 = "";
		for (int i = 0; i < groupParts.length; ++i) {
			if (groupParts[i] == null) {
				groupParts[i] = "";
			}
			s2 = s2 + "*D" + groupParts[i];
		}
		this.props.put("gr", this.getStatus() + s2);
	}
	
	public final boolean isChatValid() {
		final String s = (String)this.props.get("gr");
		int n = 0;
		int index = 0;
		int n2 = 0;
		while ((index = s.indexOf("*D", n2)) != -1) {
			++n;
			n2 = index + "*D".length();
		}
		return n == 0 || n == 3;
	}
	
	private void setTextData(final String s) {
		if (s.length() <= 255) {
			this.props.put("ta", s);
		}
	}
	
	private String getTextData() {
		return (String)this.props.get("ta");
	}
	
	public final int getDigit(final int n) {
		if (n < 0 || n >= 25) {
			return 0;
		}
		final String textData;
		if ((textData = this.getTextData()) == null || textData.equals("")) {
			return 0;
		}
		return Character.digit(textData.charAt(n), 10);
	}
	
	public final void setDigit(final int n, final int n2) {
		String textData;
		char[] array;
		if ((textData = this.getTextData()) == null || textData.equals("")) {
			array = new char[25];
			for (int i = 0; i < array.length; ++i) {
				array[i] = Integer.toString(0).charAt(0);
			}
		}
		else {
			array = textData.toCharArray();
		}
		if (n >= 0 && n < array.length) {
			array[n] = Integer.toString(n2).charAt(0);
		}
		this.setTextData(new String(array));
	}
	
	public final void setAnimTime(final int animTime) {
		this.animTime = animTime;
	}
	
	public final void addAnimTime(final int n) {
		this.animTime += n;
	}
	
	public final int getAnimTime() {
		return this.animTime;
	}
	
	public final void setForcedChapter(final int forcedChapter) {
		if (GameMenuController.introEnabled) {
			this.forcedChapter = forcedChapter;
		}
	}
	
	public final int getStage() {
		return this.stage;
	}
	
	public final void setStage(final int n) {
		if (n == 6) {
			this.stage = FixedMath.nextRandom(3) << 1;
		}
		else {
			this.stage = n;
		}
	}
	
	public final int getPose() {
		return this.pose;
	}
	
	public final void setPose(final int n) {
		if (n == 3) {
			this.pose = FixedMath.nextRandom(2);
		}
		else {
			this.pose = n;
		}
	}
	
	public static GameSave restore(final int[] array, final int[] array2) {
		final GameSave gameSave = new GameSave();
		gameSave.setGender(array[0]);
		gameSave.setBodyType(array[1]);
		if (array[2] != -1) {
			gameSave.setTopByte(5, array[2]);
		}
		if (array[3] != -1) {
			gameSave.setTopByte(1, array[3]);
		}
		if (array[4] != -1) {
			gameSave.setTopByte(0, array[4]);
		}
		if (array[5] != -1) {
			gameSave.setTopByte(4, array[5]);
		}
		if (array[6] != -1) {
			gameSave.setTopByte(8, array[6]);
		}
		if (array[7] != -1) {
			gameSave.setTopByte(6, array[7]);
		}
		if (array[8] != -1) {
			gameSave.setTopByte(7, array[8]);
		}
		gameSave.setStage(array[9]);
		gameSave.setPose(array[10]);
		if (array.length >= 15) {
			gameSave.setStatus(Resources.getString(array[12]));
			gameSave.setName(Resources.getString(array[13]));
			gameSave.setProgress(array[14]);
			if (array.length == 16)
				gameSave.setScore(array[15]);
			if (array2 != null) {
				final int[] achievementOrder = EventHandler.getAchievementOrder();
				for (int i = 0; i < array2.length; ++i) {
					gameSave.recordEntry(new Attributes(achievementOrder[array2[i]]));
				}
			}
		}
		return gameSave;
	}
	
	private int countTextEntries() {
		final String s;
		if ((s = (String)this.props.get("ta")) == null) {
			return 0;
		}
		int n = 0;
		for (int i = 1; i <= 3; ++i) {
			if (s.indexOf("a" + i + "_") != -1) {
				++n;
			}
		}
		return n;
	}
	
	private void appendEntry(final int n) {
		final int countTextEntries;
		if ((countTextEntries = this.countTextEntries()) >= 3) {
			return;
		}
		String s;
		if ((s = (String)this.props.get("ta")) == null) {
			this.setDigit(0, 0);
			s = (String)this.props.get("ta");
		}
		String s2 = "" + n;
		if (n < 10) {
			s2 = "0" + s2;
		}
		if (n < 100) {
			s2 = "00" + s2;
		}
		if (n < 1000) {
			s2 = "0" + s2;
		}
		if (s.indexOf("_" + s2) == -1) {
			this.setTextData(s + "a" + (countTextEntries + 1) + "_" + s2);
		}
	}
	
	final void appendPcEntry(final String str) {
		String s;
		if ((s = (String)this.props.get("ta")) == null) {
			this.setDigit(0, 0);
			s = (String)this.props.get("ta");
		}
		final int index = s.indexOf("<pc>");
		final int index2 = s.indexOf("</pc>");
		String substring;
		if (index == -1) {
			substring = "";
		}
		else {
			substring = s.substring(index + "<pc>".length(), index2);
			s = s.substring(0, index) + s.substring(index2 + "</pc>".length());
		}
		String string;
		if (substring.length() < 80) {
			string = substring + str + ",";
		}
		else {
			string = substring.substring(8, substring.length()) + str + ",";
		}
		this.setTextData(s + "<pc>" + string + "</pc>");
	}
	
	public final boolean hasPcEntry(final String str) {
		final String s;
		return (s = (String)this.props.get("ta")) != null && s.indexOf("<pc>") != -1 && s.indexOf(str) != -1;
	}
	
	static {
	    final Vector[] array = new Vector[5];
	    Vector vector = array[0] = new Vector(5);
	    vector.addElement(new Integer(0));
	    vector.addElement(new Integer(11));
	    if (GameMenuController.linkFeatureEnabled) {
	        vector.addElement(new Integer(6));
	    }
	    if (GameMenuController.extraFeatureEnabled) {
	        vector.addElement(new Integer(27));
	    }
	    vector = (array[1] = new Vector(6));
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
	    vector = (array[2] = new Vector(6));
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
	    vector = (array[3] = new Vector(6));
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
	    vector = (array[4] = new Vector(6));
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
	    final int[][] array2 = new int[array.length][];
	    for (int i = 0; i < array.length; ++i) {
	        array2[i] = new int[array[i].size()];
	        final Enumeration elements = array[i].elements();
	        for (int n = 0; n < array[i].size() && elements.hasMoreElements(); ++n) {
	            array2[i][n] = ((Integer)elements.nextElement()).intValue();
	        }
	    }
	    groups = array2;
	}
}
