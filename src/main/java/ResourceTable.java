/*
 * Keeps a lookup table of strings and images, one bit per resource marking it as pending. init
 * reads the bounds, creates the bit sets and loads the per-type index tables, so it must run
 * first. A caller marks a scene's resources with loadSegment, asks countItems how many steps
 * remain, then calls loadAll once per step. releaseResources then drops each string or image that
 * is loaded but no longer marked.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Provides access to a resource database.
 */
public final class ResourceTable {
  /*package*/
    static final int STRING = 1;
  /*package*/
    static final int IMAGE = 2;
  /*package*/
    static final int DATA = 5;
    private static final int MAX_TYPE = 5; // highest resource type
    /**
     * Indexed by type, so strings (type 1) load 100 per step and images (type 2) load 10 per step.
     */
    private static final int[] divisors = {1, 100, 10, 10, 1}; // resources of each type loaded per step
    /**
     * counts[type] sets the size of both the index table and the slot bit set for that type, for
     * example 216 strings and 344 images.
     */
    private static final int[] counts = {3, 216, 344, 1, 0, 1};
    private static final int[] offsets = {8257556, 8257555, 8323072, 8323073, 0, 8323074};
    private static String[] strings;
    private static int[][] indices = new int[MAX_TYPE + 1][];
    private static int[] bounds;
    private static boolean loaded;
    /**
     * Per-type bit sets where a set bit marks a resource that is still pending.
     */
    private static int[][] slots = new int[MAX_TYPE + 1][];

    private static boolean isCached(int type) {
        if (type == ResourceTable.STRING || type == ResourceTable.IMAGE) {
            return true;
        }
        return false;
    }

    /**
     * Fills the whole array with big-endian ints from one resource stream. On an IOException it
     * asks the engine to leave, and entries after the failed read keep their old values.
     */
    private static void readInts(int[] array, int resId) {
        try {
            DataInputStream dis = Resources.openStream(resId);
            int count = array.length;
            for (int i = 0; i < count; i++) {
                array[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException ioe) {
            EngineCore.requestLeave();
        }
    }

/**
 * Activates the resource table.
 */
    public static void activate() {
        // Unmarks every resource, so nothing is pending until loadSegment runs.
        for (int type = 0; type <= MAX_TYPE; ++type) {
            MathUtil.clearAllBits(ResourceTable.slots[type]);
        }
        ResourceTable.loaded = true;
    }

/**
 * Adds resources for a scene to the set of cached resources.
 */
    public static void loadSegment(int sceneId) {
        // Each scene owns a row of six bounds. The end comes from the next row, so scene 0 images
        // cover bounds[2] up to but not including bounds[8]. With 48 bounds, the end index stays
        // in range only for sceneId up to 6.
        int segmentOffset = sceneId * (MAX_TYPE + 1);
        for (int type = 0; type <= MAX_TYPE; ++type) {
            if (!isCached(type)) {
                continue;
            }
            int first = ResourceTable.bounds[segmentOffset + type];
            int last = ResourceTable.bounds[segmentOffset + type + MAX_TYPE + 1];
            MathUtil.setBitRange(ResourceTable.slots[type], first, last - first);
        }
    }

/**
 * Deactivates the resource table.
 */
    public static void deactivate() {
        ResourceTable.loaded = false;
    }

/**
 * Returns the string with the given index.
 *
 * @param id The index of the string.
 * @return The string.
 */
    public static String getString(int id) {
        // A string that has not been cached yet is fetched on each call without being stored. An
        // index entry of -1 gives null.
        String s = strings[id];
        if (s == null) {
            int resId = indices[STRING][id];
            if (resId != -1) {
                s = Resources.getString(resId);
            }
        }
        return s;
    }

    public static int[] readIntArray(int id) {
        // always reads the single entry of type 5; the argument is not used
        byte[] buf = Resources.readBytes(indices[DATA][0]);
        // Four bytes make one int, most significant first. Any 1 to 3 trailing bytes are dropped,
        // so a 10-byte buffer gives 2 ints.
        int len = buf.length >> 2;
        int[] array = new int[len];
        int pos = 0;
        for (int i = 0; i < len; ++i) {
            array[i] =
                    ((buf[pos++] & 0xff) << 24) |
                    ((buf[pos++] & 0xff) << 16) |
                    ((buf[pos++] & 0xff) <<  8) |
                     (buf[pos++] & 0xff);
        }
        return array;
    }

    private static void loadIndex(int type) {
        // A type whose index is already loaded is skipped, so calling init again does not read
        // that index a second time.
        if (indices[type] == null) {
            indices[type] = new int[counts[type]];
            readInts(indices[type], offsets[type]);
        }
    }

/**
 * Initializes the resource table.
 */
    public static void init() {
        // Type 4 gets no index here.
        ResourceTable.readInts(ResourceTable.bounds = new int[48], 3342339);
        for (int type = 0; type <= MAX_TYPE; ++type) {
            slots[type] = MathUtil.createBitSet(counts[type]);
        }
        strings = new String[216];
        loadIndex(0);
    	loadIndex(STRING);
	loadIndex(IMAGE);
	loadIndex(3);
	loadIndex(DATA);
    }

/**
 * Returns the number of load steps needed for the pending resources.
 *
 * @return The number of load steps.
 */
    public static int countItems() {
        int resourceCount;
        int count = 0;
        for (int type = 0; type <= MAX_TYPE; ++type) {
            if ((resourceCount = MathUtil.countBits(slots[type])) > 0) {
                // Rounds up per type, so 250 pending images at 10 per step give (249)/10+1 = 25
                // steps.
                count += (resourceCount - 1) / divisors[type] + 1;
            }
        }
        return count;
    }

/**
 * Loads the next step of pending resources: up to divisors[type] resources
 * of the first type that has any pending.
 */
    public static void loadAll() {
        int itemCount;
        for (int type = 0; type <= MAX_TYPE; ++type) {
            if ((itemCount = MathUtil.countBits(slots[type])) > 0) {
                int divisor = divisors[type];
                int index;
                // Pre-decrementing the divisor allows at most divisors[type] resources per step.
                // Clearing each bit before loading means the next call moves on to the next
                // pending resource.
                while (--divisor >= 0 && (index = MathUtil.nextSetBit(slots[type])) >= 0) {
                    MathUtil.clearBit(slots[type], index);
                    switch (type) {
                        case STRING:
                            strings[index] = Resources.getString(indices[STRING][index]);
                            break;
                        case IMAGE:
                            GraphicsContext.setImage(index, Resources.getImage(indices[IMAGE][index]));
                            break;
                    }
                }
                // A step handles only the first type that has pending resources, which matches one
                // step counted by countItems.
                return;
            }
        }
    }

    public static void release() {
        // Resources are released only when activate was called after the last deactivate or
        // release.
        if (loaded) {
            ResourceTable.releaseResources();
        }
        ResourceTable.loaded = false;
    }

/**
 * Releases all inactive resources.
 */
    public static void releaseResources() {
        for (int type = 0; type <= MAX_TYPE; ++type) {
            if (!isCached(type)) {
                continue;
            }
            for (int index = 0; index < counts[type]; ++index) {
                boolean isResourceLoaded = false;
                switch (type) {
                    case STRING:
                        isResourceLoaded = (strings[index]) != null;
                        break;
                    case IMAGE:
                        isResourceLoaded = GraphicsContext.getImage(index) != null;
                        break;
                    default:
                        break;
                }

                // A resource is skipped if it was never loaded or if its bit is still set.
                if (!isResourceLoaded || MathUtil.testBit(slots[type], index) != 0) {
                    continue;
                }
                switch (type) {
                    case STRING:
            			strings[index] = null;
                        break;
                    case IMAGE:
		        		GraphicsContext.releaseImage(index);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
