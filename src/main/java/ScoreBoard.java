// HUD and score-sheet drawing helper: layout sizes, the frame box in the corner of the lane
// view, gradients and the framed white panels behind the menus.
public final class ScoreBoard {

	// Per-location offset added to the themed image ids (pins 212-226, lane strips 227-231,
	// panel icon 232): location 0 uses 212-232, location 1 270-290, location 2 315-335.
	public static final int[] themeOffsets = {0, 59, 105};

	// Per-location picture drawn in the bottom right corner of the info panels.
	public static final int[] cornerImageIds = {209, 210, 211};

	// Height in pixels of one score-cell row.
	public static int cellHeight = 16;

	// Standard width in pixels of the centred menu panels.
	public static int panelWidth = 160;

	// Score-sheet rectangle {x, y, w, h}: a header row plus one row per player.
	public static int[] sheetRect = new int[4];

	// Number of player rows on the score sheet.
	public static int playerRows;

	private static final int FONT_MARK = 1;		// black text on white cells
	private static final int FONT_HEADER = 2;	// light text on the dark header

	private static final int LINE_COLOR = 0x303030;
	private static final int CELL_COLOR = 0xffffff;
	private static final int TOTAL_COLOR = 0xe8eef8;
	private static final int HEADER_COLOR = 0x284c8c;
	private static final int HEADER_PLAIN_COLOR = 0xd0dcf0;

	private static final int LABEL_PAD = 3;
	private static final int MIN_CELL_HEIGHT = 10;
	private static final int MAX_PANEL_WIDTH = 280;

	private static int[] clipSave = new int[4];

	// Sizes from the current screen and fonts; called when a game is started or resumed.
	public static void initLayout() {
		int w = GraphicsContext.getScreenWidth();
		int h = GraphicsContext.getScreenHeight();
		int fh = MathUtil.max(GraphicsContext.getFontHeight(FONT_MARK), GraphicsContext.getFontHeight(FONT_HEADER));
		cellHeight = MathUtil.max(fh + 4, MIN_CELL_HEIGHT);
		int margin = MathUtil.max(8, w / 20);
		// The panel is never narrower than half the screen, and the 280 cap only limits the
		// margin-based width. w=240 gives margin 12 and width 216, while w=640 gives 320.
		panelWidth = MathUtil.max(w >> 1, MathUtil.min(w - 2 * margin, MAX_PANEL_WIDTH));
		// Subtraction binds tighter than the shift, so this is (w - panelWidth) >> 1 and centres
		// the sheet.
		sheetRect[0] = w - panelWidth >> 1;
		sheetRect[1] = h / 10;
		sheetRect[2] = panelWidth;
		// This uses the current playerRows. setPlayerRows uses whatever cellHeight holds, which is
		// 16 before the first initLayout.
		sheetRect[3] = cellHeight + playerRows * cellHeight;
	}

	// Sets the number of player rows and the sheet height.
	public static void setPlayerRows(int players) {
		playerRows = players;
		sheetRect[3] = cellHeight + players * cellHeight;
	}

	// Width of the frame cells of the HUD: three tenths of the screen.
	private static int cellWidth() {
		return GraphicsContext.getScreenWidth() * 3 / 10;
	}

	// Header cell with the number of the given frame (0-based); dark when highlighted.
	public static void drawFrameNumber(int frame, int x, int y, boolean highlight) {
		int w = cellWidth();
		int font = highlight ? FONT_HEADER : FONT_MARK;
		GraphicsContext.setColor(highlight ? HEADER_COLOR : HEADER_PLAIN_COLOR);
		GraphicsContext.fillRect(x, y, w, cellHeight);
		GraphicsContext.setColor(LINE_COLOR);
		GraphicsContext.drawRect(x, y, w, cellHeight);
		String number = Integer.toString(frame + 1);
		String text = null;
		String fmt = ResourceTable.getString(10);
		if (fmt != null)
			text = ResourceHelper.formatString(fmt, number);
		// "Frame N" when it fits, else the bare number
		if (text == null || GraphicsContext.getStringWidth(font, text) > w - 4)
			text = number;
		drawCentred(font, text, x, y, w, cellHeight);
	}

	// One frame of the score sheet at (x, y): a row of ball cells (three for the tenth frame)
	// over a row with the running total. Ball k (0..2) is marked only when its flag is set and
	// k <= roll, roll being the last ball thrown so far in this frame. The total comes from
	// BowlingGame.scoreAt(player, frame, noBonus). With boxed false only the text is drawn.
	public static void drawFrame(int player, int[] rolls, int frame, int roll, int x, int y,
			boolean ball1, boolean ball2, boolean ball3, boolean total, boolean boxed, boolean noBonus) {
		int w = cellWidth();
		int balls = frame == BowlingGame.frameCount - 1 ? 3 : 2;
		int bw = w / balls;
		if (boxed) {
			GraphicsContext.setColor(CELL_COLOR);
			GraphicsContext.fillRect(x, y, w, cellHeight);
			GraphicsContext.setColor(TOTAL_COLOR);
			GraphicsContext.fillRect(x, y + cellHeight, w, cellHeight);
			GraphicsContext.setColor(LINE_COLOR);
			GraphicsContext.drawRect(x, y, w, cellHeight << 1);
			GraphicsContext.drawHLine(x, y + cellHeight - 1, w);
			for (int k = 1; k < balls; k++)
				GraphicsContext.drawVLine(x + k * bw, y, cellHeight);
		}
		for (int k = 0; k < balls; k++) {
			boolean shown = k == 0 ? ball1 : k == 1 ? ball2 : ball3;
			if (!shown || k > roll)
				continue;
			String mark = ballMark(rolls, frame, k);
			if (mark != null) {
				int bx = x + k * bw;
				// The last ball cell takes the remainder: w=100 with three balls gives cells of
				// 33, 33 and 34.
				int cw = k == balls - 1 ? w - k * bw : bw;
				drawCentred(FONT_MARK, mark, bx, y, cw, cellHeight);
			}
		}
		if (total)
			drawCentred(FONT_MARK, Integer.toString(BowlingGame.scoreAt(player, frame, noBonus)), x, y + cellHeight, w, cellHeight);
	}

	// Mark of ball k of a frame: X, /, - or the pin count; null when there is no such ball.
	private static String ballMark(int[] rolls, int frame, int k) {
		// Each frame has two entries, and the last frame's third ball sits at 2*frame+2. A shorter
		// array yields null instead of an index error.
		int base = frame << 1;
		if (rolls == null || base + k >= rolls.length)
			return null;
		int first = rolls[base];
		if (k == 0)
			return pinMark(first, 10, true);
		int second = rolls[base + 1];
		if (k == 1) {
			// After a strike the second cell stays empty, except in the last frame, where the
			// second ball faces a fresh rack.
			if (first >= 10)
				return frame == BowlingGame.frameCount - 1 ? pinMark(second, 10, true) : null;
			return pinMark(second, 10 - first, false);
		}
		// third ball, tenth frame only
		int third = rolls[base + 2];
		// After a last-frame strike the third ball faces a fresh rack only if the second was also
		// a strike. Otherwise it can only spare what the second left.
		if (first >= 10)
			return pinMark(third, second >= 10 ? 10 : 10 - second, second >= 10);
		if (first + second >= 10)
			return pinMark(third, 10, true);
		return null;
	}

	// X clears a fresh rack, / clears what the ball before left, - is a miss.
	private static String pinMark(int pins, int standing, boolean fresh) {
		// pins > 0 keeps a zero on an empty rack from showing as X or /.
		if (pins >= standing && pins > 0)
			return fresh ? "X" : "/";
		if (pins <= 0)
			return "-";
		return Integer.toString(pins);
	}

	// Text centred in a box, clipped to it.
	private static void drawCentred(int font, String text, int x, int y, int w, int h) {
		// Text wider than the box gets a negative offset and is cut by the clip.
		int tx = x + (w - GraphicsContext.getStringWidth(font, text) >> 1);
		int ty = y + (h - GraphicsContext.getFontHeight(font) >> 1);
		// The caller's clip is kept in a shared buffer and restored after drawing.
		GraphicsContext.getClipRect(clipSave);
		GraphicsContext.clipRect(x, y, w, h);
		GraphicsContext.drawString(font, text, tx, ty);
		GraphicsContext.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
	}

	// Vertical gradient from colour top at y0 to colour bottom at y1 (exclusive), 0..width wide.
	public static void drawGradient(int y0, int width, int y1, int top, int bottom) {
		int span = y1 - y0;
		if (span <= 0 || width <= 0)
			return;
		int to = MathUtil.min(y1, GraphicsContext.getScreenHeight());
		// Only on-screen rows are drawn, but the weight comes from the unclamped y0, so a partly
		// hidden gradient keeps its colours. y0=0, y1=100 and y=50 give 12800/100 = 128.
		for (int y = MathUtil.max(y0, 0); y < to; y++) {
			GraphicsContext.setColor(MathUtil.blendColor(top, bottom, (y - y0 << 8) / span) & 0xffffff);
			GraphicsContext.drawHLine(0, y, width);
		}
	}

	// Framed panel: filled with colour fill, a 1-pixel dark frame, and the border piece img
	// at the four corners when the box is at least twice as big as the image.
	public static void drawBorderedBox(int img, int fill, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		GraphicsContext.setColor(fill);
		GraphicsContext.fillRect(x, y, w, h);
		GraphicsContext.setColor(LINE_COLOR);
		GraphicsContext.drawRect(x, y, w, h);
		int iw = GraphicsContext.getImageWidth(img);
		int ih = GraphicsContext.getImageHeight(img);
		// Corners are drawn only when two copies fit along each side, so they never overlap. A
		// zero-sized image skips them.
		if (iw > 0 && ih > 0 && iw << 1 <= w && ih << 1 <= h) {
			GraphicsContext.drawImage(img, x, y);
			GraphicsContext.drawImage(img, x + w - iw, y);
			GraphicsContext.drawImage(img, x, y + h - ih);
			GraphicsContext.drawImage(img, x + w - iw, y + h - ih);
		}
	}

	// Framed panel behind a menu, at the menu's painted bounds.
	public static void drawBorderedBoxOf(int img, int fill, MenuItem m) {
		drawBorderedBox(img, fill, m.paintX, m.paintY, m.width, m.height);
	}

	// Framed box h pixels high around text in font 1 whose left edge is at x.
	public static void drawLabel(int img, int fill, int x, int y, int h, String text) {
		if (text == null)
			text = "";
		int w = GraphicsContext.getStringWidth(FONT_MARK, text) + 2 * LABEL_PAD;
		// The box starts LABEL_PAD left of x, so text 40 wide gives a box 46 wide from x - 3.
		drawBorderedBox(img, fill, x - LABEL_PAD, y, w, h);
		drawCentred(FONT_MARK, text, x - LABEL_PAD, y, w, h);
	}

	// Squared distance between two fixed-point points, in fixed point.
	public static int distanceSquared(int x1, int y1, int x2, int y2) {
		return MathUtil.fixedMultiply(x2 - x1, x2 - x1) + MathUtil.fixedMultiply(y2 - y1, y2 - y1);
	}
}
