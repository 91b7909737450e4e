/**
 * 游戏静态数据表类
 * 包含游戏中所有的静态配置数据
 */
public final class GameTables {
	/**
	 * All eleven fields are final and assigned once in the static initializer below. That
	 * initializer calls FixedMath.getScale, so FixedMath is initialised before any of these values
	 * exist.
	 */
	public static final int introFullSpeed;
	public static final int introRangeBeforeBreak;
	public static final int introRangeAfterBreak;
	public static final int[][] introCrowd;
	public static final int[][] introBubbles;
	public static final int[][] introBreakPoints;
	public static final int[][] guestAvatars;
	public static final int[][] guestTrophies;
	public static final int[][] demoAvatars;
	public static final int[][] demoTrophies;
	public static final int[] pointRange;
	static {
		// Twice the fixed-point scale times 1024, divided by 15 with truncation. For a scale of
		// 4096: 4096 << 11 = 8388608, and 8388608 / 15 = 559240. The shift runs before the
		// division, so the scale must stay below 2^20 for the result to stay positive.
		introFullSpeed = (FixedMath.getScale() << 1 << 10) / 15;
		// One thirty-second of the scale, for example 4096 >> 5 = 128. The range after the break
		// is given the same value.
		introRangeBeforeBreak = FixedMath.getScale() >> 5;
		introRangeAfterBreak = FixedMath.getScale() >> 5;
		// Fifteen rows of six columns. The first column is a fixed-point position computed
		// multiply-then-divide so the fraction is not lost first: for a scale of 4096, 5 * 4096 /
		// 6 = 3413 and 3 * 4096 / 2 = 6144. Rows with Integer.MIN_VALUE in the second column are
		// exactly those with 2 in the third and 1 in the last. Fourth-column values other than -1
		// rise by one down the table.
		introBreakPoints = new int[][] {
				{ 0, 2000, -1, -1, -1, 14 },
				{ 5 * FixedMath.getScale() / 6, 5000, 0, 327698, -1, 14 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, 0, -1 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, Integer.MIN_VALUE, 2, 327699, -1, 1 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, Integer.MIN_VALUE, 2, 327700, -1, 1 },
				{ 3 * FixedMath.getScale() / 2, 0, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, 96, -1 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, Integer.MIN_VALUE, 2, 327701, -1, 1 },
				{ 3 * FixedMath.getScale() / 2, 500, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, Integer.MIN_VALUE, 2, 327702, -1, 1 },
				{ 3 * FixedMath.getScale() / 2, 0, -1, -1, -1, -1 },
				{ 3 * FixedMath.getScale() / 2, 0, -1, -1, -1, -1 } };

		// Twenty-three rows, each exactly eleven values wide, so code indexing a column can rely
		// on that fixed width.
		introCrowd = new int[][] { { 1, 0, 0, 0, 0, 0, 0, 0, 0, 6, 3 },
				{ 0, 1, 1, 1, 1, 1, 1, 1, 1, 6, 3 },
				{ 1, 0, 2, 2, 2, 2, 2, 2, 2, 6, 3 },
				{ 0, 1, 3, 3, 3, 3, 3, 3, 3, 6, 3 },
				{ 1, 0, 4, 4, 4, 4, 4, 4, 4, 6, 3 },
				{ 0, 1, 5, 5, 5, 5, 5, 5, 0, 6, 3 },
				{ 1, 0, 6, 6, 6, 1, 6, 6, 1, 6, 3 },
				{ 0, 1, 7, 7, 7, 2, 7, 7, 2, 6, 3 },
				{ 1, 0, 8, 1, 8, 3, 8, 8, 3, 6, 3 },
				{ 0, 1, 9, 2, 1, 4, 1, 9, 4, 6, 3 },
				{ 1, 0, 10, 3, 2, 5, 2, 1, 1, 6, 3 },
				{ 0, 1, 11, 4, 3, 1, 3, 2, 2, 6, 3 },
				{ 1, 0, 12, 5, 4, 2, 4, 3, 3, 6, 3 },
				{ 0, 1, 13, 6, 5, 3, 5, 4, 4, 6, 3 },
				{ 1, 0, 0, 7, 6, 4, 6, 5, 0, 6, 3 },
				{ 0, 1, 12, 4, 7, 5, 7, 6, 1, 6, 3 },
				{ 1, 0, 2, 1, 0, 0, 8, 7, 2, 6, 3 },
				{ 0, 1, 3, 2, 1, 1, 0, 8, 3, 6, 3 },
				{ 1, 0, 4, 3, 2, 2, 1, 9, 4, 6, 3 },
				{ 0, 0, 6, -1, 0, 4, 3, 1, 0, 0, 1 },
				{ 1, 1, 2, 1, 1, 0, 0, 0, 0, 6, 3 },
				{ 1, 1, 11, 4, 3, 1, 3, 2, 0, 2, 0 },
				{ 0, 1, 1, 0, 7, 5, 7, 6, 0, 2, 1 } };

		introBubbles = new int[][] { { 21, 327695 }, { 22, 327696 }, { 19, 327697 } };

		guestAvatars = new int[][] {
				{ 1, 1, 3, 1, 5, -1, -1, -1, -1, 6, 0, 1, 262160, 262154, 5, 107290 },
				{ 0, 0, 2, 2, 2, -1, -1, -1, -1, 6, 1, 2, 262161, 262155, 4, 14801 },
				{ 1, 0, 1, 6, 3, -1, -1, -1, -1, 6, 0, 4, 262158, 262156, 4, 29035 },
				{ 0, 1, 0, 2, 4, -1, -1, -1, -1, 6, 1, 7, 262159, 262157, 2, 5790 } };

		// Ragged, with one row per guestAvatars row holding four, four, three and three entries,
		// so readers must use each row's own length.
		guestTrophies = new int[][] { { 0, 1, 2, 3 }, { 1, 0, 3, 2 }, { 2, 1, 0 },
				{ 1, 3, 2 } };

		demoAvatars = new int[][] {
				{ 1, 0, 0, 1, 1, -1, -1, 0, -1, 6, 3, -1, 131107, 131092, 1 },
				{ 0, 0, 2, 1, 1, -1, 1, -1, -1, 6, 3, -1, 131108, 131093, 1 },
				{ 1, 1, 1, 2, 2, -1, -1, 2, -1, 6, 3, -1, 131109, 131094, 0 },
				{ 1, 1, 3, 3, 3, -1, 3, -1, -1, 6, 3, -1, 131110, 131095, 0 },
				{ 0, 0, 13, 4, 4, -1, -1, 4, -1, 6, 3, -1, 131111, 131096, 0 },
				{ 1, 0, 4, 5, 5, -1, -1, -1, -1, 6, 3, -1, 131112, 131097, 0 },
				{ 1, 1, 7, 6, 6, -1, 6, 6, -1, 6, 3, -1, 131113, 131098, 0 },
				{ 0, 1, 6, 7, 7, -1, 7, -1, -1, 6, 3, -1, 131114, 131099, 0 },
				{ 0, 0, 2, 1, 6, -1, 8, 8, -1, 6, 3, -1, 131115, 131100, 0 },
				{ 1, 0, 10, 2, 1, -1, -1, -1, -1, 0, 1, -1, 131116, 131101, 0 },
				{ 0, 1, 8, 3, 2, -1, 0, 1, -1, 6, 3, -1, 131117, 131102, 0 },
				{ 1, 1, 11, 4, 3, -1, -1, -1, -1, 6, 3, -1, 131118, 131103, 0 },
				{ 0, 0, 9, 5, 4, -1, 4, 3, -1, 6, 3, -1, 131119, 131104, 0 },
				{ 0, 0, 13, 6, 5, -1, 5, -1, -1, 2, 1, -1, 131120, 131105, 0 },
				{ 1, 1, 12, 0, 0, -1, -1, 0, -1, 6, 3, -1, 131121, 131106, 0 } };

		// Fifteen rows, one per demoAvatars row. Three rows are empty arrays rather than null, so
		// a loop over a row's length simply does nothing for them.
		demoTrophies = new int[][] { { 0, 2, 1 }, { 1, 2 }, { 0, 3 }, { 1, 3 },
				{ 2, 1 }, { 1 }, { 2 }, { 0 }, { 1, 0 }, { 0 }, { 0, 1 },
				new int[0], { 1 }, new int[0], new int[0] };

		// Six ascending thresholds starting at zero, 1000 apart.
		pointRange = new int[] { 0, 1000, 2000, 3000, 4000, 5000 };
	}
}
