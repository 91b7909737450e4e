// Static entity pool of the 3-D lane scene.
// Per slot: int fields 0..12 (0 = type, 0 meaning free; 1 = kind), a flag mask
// (1 knocked, 2 removed, 4 moving/visible), a position and a velocity (13-bit fixed point).
public final class SpritePool {

	// Capacity; callers loop over every slot and filter on the type.
	public static final int slotCount = 256;

	private static final int FIELD_COUNT = 13;

	private static int[][] fields = new int[slotCount][FIELD_COUNT];
	private static int[] flags = new int[slotCount];
	private static int[][] positions = new int[slotCount][2];
	private static int[][] velocities = new int[slotCount][2];

	// Draw list: slot indices, far to near after prepareFrame.
	private static int[] active = new int[slotCount];
	private static int activeCount;

	private static int[] heading = new int[2];

	// Takes the lowest free slot, clears it and sets its type and kind.
	public static int allocate(int type, int kind) {
		// With all 256 slots taken the scan runs past the last slot and throws
		// ArrayIndexOutOfBoundsException; there is no -1 result.
		int idx = 0;
		while (fields[idx][0] != 0) {
			idx++;
		}
		int[] f = fields[idx];
		// Every field is zeroed here because free and clearAll reset only the type and the flags,
		// so a reused slot would otherwise keep its old kind, fields, position and velocity.
		for (int k = 0; k < FIELD_COUNT; k++) {
			f[k] = 0;
		}
		flags[idx] = 0;
		positions[idx][0] = 0;
		positions[idx][1] = 0;
		velocities[idx][0] = 0;
		velocities[idx][1] = 0;
		f[0] = type;
		f[1] = kind;
		return idx;
	}

	public static void free(int i) {
		// Only the type and the flags are reset. The slot stays in the draw list until the next
		// prepareFrame drops it.
		fields[i][0] = 0;
		flags[i] = 0;
	}

	public static void clearAll() {
		for (int i = 0; i < slotCount; i++) {
			fields[i][0] = 0;
			flags[i] = 0;
		}
		// The draw list is emptied too, so no freed slot is drawn before collectActive runs again.
		activeCount = 0;
	}

	public static int getField(int i, int f) {
		return fields[i][f];
	}

	public static void setField(int i, int f, int v) {
		fields[i][f] = v;
	}

	public static void addFlag(int i, int mask) {
		flags[i] |= mask;
	}

	public static void clearFlag(int i, int mask) {
		flags[i] &= ~mask;
	}

	public static boolean hasFlag(int i, int mask) {
		return (flags[i] & mask) != 0;
	}

	// Live position (x, y); callers write into it.
	public static int[] getPosition(int i) {
		return positions[i];
	}

	// Live velocity (vx, vy); callers write into it.
	public static int[] getVelocity(int i) {
		return velocities[i];
	}

	// Moves the ball (slot 0).
	public static void setBallPosition(int[] p) {
		positions[0][0] = p[0];
		positions[0][1] = p[1];
	}

	// Knocks a pin over: fall direction = unit vector of vel (f7, f8), spin step in f9, tip angle f6 from 0.
	public static void setHeading(int i, int[] vel, int spin) {
		int x = vel[0];
		int y = vel[1];
		// The zero vector is handled first because the scale-up loop below would never end on it.
		if (x == 0 && y == 0) {
			// no motion: fall away from the bowler
			y = -8192;
		} else {
			// keep the larger component in 4096..16383 so the fixed-point length stays exact enough
			while (x > 16383 || x < -16383 || y > 16383 || y < -16383) {
				// Arithmetic shift: for example (40000, 10000) halves twice to (10000, 2500).
				x >>= 1;
				y >>= 1;
			}
			// For example (100, 30) doubles six times to (6400, 1920).
			while (x < 4096 && x > -4096 && y < 4096 && y > -4096) {
				x <<= 1;
				y <<= 1;
			}
		}
		// One static buffer is shared by every call.
		heading[0] = x;
		heading[1] = y;
		MathUtil.normalizeVector(heading);
		int[] f = fields[i];
		f[6] = 0;
		f[7] = heading[0];
		f[8] = heading[1];
		f[9] = spin;
		flags[i] |= 1;
	}

	// True while a ball or pin of the lane is still moving (one at rest on a patch keeps flag 4, not its speed;
	// a ball sunk out of sight, off the pier or in a hole, no longer counts).
	public static boolean isBlocked(int lane) {
		for (int i = 0; i < slotCount; i++) {
			int[] f = fields[i];
			// Kind 2 counts whenever it moves; kind 1 counts only while field 10 is at most 2867.
			if (f[0] == 1 && (f[1] == 1 || f[1] == 2) && f[11] == lane
					&& (flags[i] & 4) != 0 && (flags[i] & 2) == 0 && (velocities[i][0] != 0 || velocities[i][1] != 0)
					&& (f[1] == 2 || f[10] <= 2867)) {
				return true;
			}
		}
		return false;
	}

	// True once a scene (with its camera) is built.
	public static boolean hasType3() {
		for (int i = 0; i < slotCount; i++) {
			if (fields[i][0] == 3) {
				return true;
			}
		}
		return false;
	}

	// Hides the message letters.
	public static void clearType7Flags() {
		for (int i = 0; i < slotCount; i++) {
			if (fields[i][0] == 7) {
				flags[i] &= ~4;
			}
		}
	}

	// Hides the label anchors.
	public static void clearType9Flags() {
		for (int i = 0; i < slotCount; i++) {
			if (fields[i][0] == 9) {
				flags[i] &= ~4;
			}
		}
	}

	// Rebuilds the draw list from the allocated slots.
	public static void collectActive() {
		int n = 0;
		for (int i = 0; i < slotCount; i++) {
			if (fields[i][0] != 0) {
				// The list is in slot order, unsorted, and includes slots regardless of flag 4;
				// prepareFrame sorts it.
				active[n++] = i;
			}
		}
		activeCount = n;
	}

	// Drops freed slots and sorts the draw list far to near (y ascending).
	// Insertion sort: stable, and the list is nearly sorted from the last frame.
	public static void prepareFrame() {
		int n = 0;
		// Compaction keeps the previous order, which keeps the sort below near linear. Slots
		// allocated since collectActive are not added here.
		for (int k = 0; k < activeCount; k++) {
			int i = active[k];
			if (fields[i][0] != 0) {
				active[n++] = i;
			}
		}
		activeCount = n;
		for (int k = 1; k < n; k++) {
			int i = active[k];
			int y = positions[i][1];
			int j = k - 1;
			// Strict > leaves slots of equal y in their previous order.
			while (j >= 0 && positions[active[j]][1] > y) {
				active[j + 1] = active[j];
				j--;
			}
			active[j + 1] = i;
		}
	}

	public static int getActiveCount() {
		return activeCount;
	}

	public static int getActiveIndex(int n) {
		return active[n];
	}
}
