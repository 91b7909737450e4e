import java.util.Vector;

public final class Session {
	public static int getState() {
		return state;
	}

	public static String getText() {
		String local = null;
		if (pointer >= 0) {
			int id;
			int type;
			int item;
			if (pointer < 5) {
				id = textIds[pointer];
				type = 0;
				local = Resources.getString(id);
				if (pointer == 1 || pointer == 3) {
					if (pointer == 3) {
						if (spt.getGender() == 0) {
							type = 0;
							item = spt.getTopByte(type);
							if (item == -1)
								item = 1;
						} else {
							type = 2;
							item = spt.getTopByte(type);
							if (item == -1)
								item = 0;
						}
					} else {
						if (spt.getGender() == 0) {
							type = 1;
							item = spt.getTopByte(type);
							if (item == -1)
								item = 1;
						} else {
							type = 3;
							item = spt.getTopByte(type);
							if (item == -1)
								item = 0;
						}
					}
					String usedItemName = Resources.getString(ItemTable.items[type][item][3]);
					if (spt.getDigit(pointer) == 2) {
						String usedItemName2 = null;
						do {
							usedItemName2 = Resources
									.getString(ItemTable.items[type][FixedMath
											.nextRandom(ItemTable.items[type].length)][3]);
						} while (usedItemName.equals(usedItemName2));
						usedItemName = usedItemName2;
					}
					local = Resources.format(local,
							new String[] { usedItemName });
				} else if (pointer == 0) {
					boolean hasTrophy = spt.getDigit(pointer) == 1;
					String trophyName = spt.pickName(hasTrophy);

					local = Resources.format(local,
							new String[] { trophyName });
				}
			} else {
				int code = -1;
				if (state == 1)
					code = oddCodes[pointer - 5];
				else if (state == 2)
					code = evenCodes[pointer - 5];
				local = Resources.getString(code);
			}
		}
		return local;
	}

	private static int[] oddCodes = { 393217, 393219, 393221, 393223, 393225,
			393227, 393229, 393231, 393233, 393235, 393237, 393239, 393241,
			393243, 393245, 393247, 393249, 393251, 393253, 393255 };
	private static int[] evenCodes = { 393218, 393220, 393222, 393224, 393226,
			393228, 393230, 393232, 393234, 393236, 393238, 393240, 393242,
			393244, 393246, 393248, 393250, 393252, 393254, 393256 };

	private static int[] textIds = { 393257, 393258, 393259, 393260, 393261 };
	private static GameSave ss;
	private static GameSave spt;
	private static boolean[] pending;
	private static int pointer = -1;
	private static int state;

	private static boolean correct;

	private static int rightCount;

	private static int opCount;

	private static Vector availableItems() {
		Vector indices = new Vector(25);
		for (int i = 0; i < 25; i++) {
			if (pending[i])
				continue;
			if (spt.getDigit(i) != 0)
				if (i != 0 || CafeManager.getTrophyNames() != null)
					indices.addElement(new Integer(i));
		}
		return indices;
	}

	// indices 5..24 that are still unset in the first save
	private static Vector emptyItems() {
		Vector indices = new Vector(20);
		for (int i = 5; i < 25; i++) {
			if (ss.getDigit(i) == 0)
				indices.addElement(new Integer(i));
		}
		return indices;
	}

	public static boolean isDone() {
		if (availableItems().size() == 0)
			return true;
		return false;
	}

	public static void submit(int i) {
		if (state == 2)
			ss.setDigit(pointer, i);
		else if (state == 1) {
			opCount++;
			pending[pointer] = true;
			if (i == spt.getDigit(pointer)) {
				rightCount++;
				correct = true;
			} else
				correct = false;
		}
		state = state == 1 ? 2 : 1;
		pointer = pickItem();
		if (opCount > 5) {
			state = 3;
			return;
		}
		if (pointer == -1) {
			if (state == 1) {
				state = 3;
				return;
			}
			if (state == 2) {
				state = 1;
				pointer = pickItem();
				if (pointer == -1)
					state = 3;
			}
		}
	}

	private static int pickItem() {
		int mention = 0;
		Vector local = null;
		if (state == 1)
			local = availableItems();
		else {
			if (ss.getDigit(pointer) == 0) {
				if (pointer >= 5)
					return pointer;
			}
			local = emptyItems();
		}
		int size = local.size();
		if (size == 0)
			mention = -1;
		else {
			mention = ((Integer) local.elementAt(FixedMath.nextRandom(size)))
					.intValue();
		}
		return mention;
	}

	public static void start(GameSave ss, GameSave spt) {
		Session.ss = ss;
		Session.spt = spt;
		state = 1;
		pending = new boolean[25];
		int count = spt.getCount();
		String[] trophies = CafeManager.getTrophyNames();
		byte trophy;
		if (trophies != null) {
			if (count == trophies.length || count > 0
					&& FixedMath.nextRandom(2) == 1)
				trophy = 1;
			else
				trophy = 2;
		} else
			trophy = 2;
		spt.setDigit(0, trophy);
		spt.setDigit(1, FixedMath.nextRandom(2) == 1 ? 1 : 2);
		spt.setDigit(2, spt.getScore() > ss.getScore() ? 1 : 2);
		spt.setDigit(3, FixedMath.nextRandom(2) == 1 ? 1 : 2);
		int mUsesCount = ss.listEntries().size();
		spt.setDigit(4, count > mUsesCount ? 1 : 2);
		pointer = pickItem();
		opCount = 0;
		correct = false;
		rightCount = 0;
	}

	public static boolean isLastCorrect() {
		return correct;
	}

	public static int getCorrectCount() {
		return rightCount;
	}

	public static void reset() {
		ss = null;
		spt = null;
		pending = null;
	}
}
