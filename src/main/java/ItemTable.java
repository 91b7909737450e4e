/**
 * The shop: per avatar item slot, its items as {price in chips, 0, 0, name string}.
 * A slot has as many items as the avatar sprites PartyGameEngine loads for it;
 * slots 0 and 1 are worn by the one gender, 2 and 3 by the other.
 */
public final class ItemTable {

	static final int[][][] items = new int[9][][];

	static {
		// items per slot: top, hand, top, hand, chest, hair, head, face, back
		int[] counts = {8, 8, 9, 9, 6, 14, 10, 5, 9};
		for (int s = 0; s < items.length; s++) {
			items[s] = new int[counts[s]][];
			for (int i = 0; i < counts[s]; i++)
				items[s][i] = new int[] {i == 0 ? 0 : 20 + 15 * i, 0, 0, 0xA0000 | s << 8 | i};
		}
	}
}
