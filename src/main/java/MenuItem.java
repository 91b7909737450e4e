/*
 * Builds and runs one menu panel. init allocates parallel per-row arrays that the set* methods
 * fill, and setBounds (or layout) wraps every text, measures row heights and clamps the scroll.
 * prepare resets the panel when it is shown; after that, keyPressed stores a pending outcome,
 * update hands it back once per frame, and paint draws only the rows inside the view. init must
 * come first, because every other method indexes its arrays. setBounds must run before painting,
 * because measure is what fills the wrapped lines and row heights that paintRow reads. Up and down
 * move among buttons, choices and gauges; when no such row lies further in that direction, they
 * scroll the content instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu panel: a caption, rows (buttons, text or image rows, choices, gauges, text blocks,
 * an icon grid), a cursor, two soft-key commands and scrolling.
 */
public final class MenuItem {

	/**
	 * The instance field initialisers copy these defaults when an item is constructed, so they
	 * must be set before any MenuItem is created.
	 */
	static BitmapFont defaultFont, defaultTextFont, defaultSmallFont;
	static Sprite defaultScrollBarV, defaultScrollBarH, defaultSideBarL, defaultSideBarR;

	// row kinds
	private static final int BUTTON = 0, LABEL = 1, CHOICE = 2, GAUGE = 3, TEXT = 4, GRID = 5;
	/**
	 * MARGIN insets the content on every side, GAP follows each non-empty row and the caption, and
	 * HOLD is the pause in milliseconds at each end of an automatic scroll.
	 */
	private static final int MARGIN = 4, GAP = 2, HOLD = 1500;

	int cursor;
	/**
	 * Per row, the chosen index of a choice or the current value of a gauge.
	 */
	int[] selectedIdx;
	/**
	 * The commands for the left and right soft keys, -1 meaning none; fire falls back to the first
	 * of them.
	 */
	int[] softKeys = {-1, -1};
	/**
	 * The bounds given to setBounds, also read by ScoreBoard to frame the panel.
	 */
	int paintX, paintY, width, height;
	/**
	 * scrollOffset is how many pixels the content is scrolled up; holdTimer counts milliseconds
	 * for the auto-scroll state in scrollDirection (0 waiting at top, 1 scrolling, 2 waiting at
	 * bottom).
	 */
	int scrollOffset, holdTimer, scrollDirection;
	/**
	 * Any non-zero style paints a one-pixel frame around a white background.
	 */
	int style;

	private BitmapFont titleFont = defaultFont, itemFont = defaultFont, textFont = defaultTextFont;
	private boolean centreH, centreV, autoScroll;

	private String caption;
	private Image captionImage;
	private Sprite captionSprite;
	private int captionAlign;

	/**
	 * Parallel per-row arrays; maxes holds a gauge's maximum or a text block's fixed height, and
	 * an align of -1 follows the horizontal centring flag.
	 */
	private int[] kinds, targets, maxes, aligns, rowHeights;
	String[] texts;
	private String[] details;
	private String[][] choices, lines, detailLines;
	private Image[][] images, choiceImages;
	private Sprite[] sprites, choiceSprites;
	private int[][] cells;
	private Sprite[][] gridSprites;

	private String[] captionLines;
	private int contentHeight;
	/**
	 * Outcome of the last key, kept until update returns it; a second key before then overwrites
	 * it.
	 */
	private int[] result;

	/** hFlags: 1 centres the rows across; vFlags: 1 centres them down, 2 scrolls a long text by itself. */
	public final void init(int hFlags, int rowCount, int vFlags) {
		centreH = (hFlags & 1) != 0;
		centreV = (vFlags & 1) != 0;
		autoScroll = (vFlags & 2) != 0;
		kinds = new int[rowCount];
		// -1 marks an empty row that measure gives zero height, so it is never painted or
		// selected.
		for (int i = 0; i < rowCount; i++)
			kinds[i] = -1;
		targets = new int[rowCount];
		maxes = new int[rowCount];
		aligns = new int[rowCount];
		rowHeights = new int[rowCount];
		selectedIdx = new int[rowCount];
		texts = new String[rowCount];
		details = new String[rowCount];
		choices = new String[rowCount][];
		lines = new String[rowCount][];
		detailLines = new String[rowCount][];
		images = new Image[rowCount][];
		choiceImages = new Image[rowCount][];
		sprites = new Sprite[rowCount];
		choiceSprites = new Sprite[rowCount];
		cells = new int[rowCount][];
		gridSprites = new Sprite[rowCount][];
	}

	public final void setStyle(int s) {
		style = s;
	}

	public final void setFonts(BitmapFont title, BitmapFont item, BitmapFont text) {
		titleFont = title;
		itemFont = item;
		textFont = text;
	}

	public final void setCaption(String text, Image img, int align) {
		caption = text;
		captionImage = img;
		captionSprite = null;
		captionAlign = align;
	}

	public final void setCaption(String text, Sprite spr, int align) {
		setCaption(text, (Image)null, align);
		captionSprite = spr;
	}

	/** kind 0 is a button, 1 a text or image row; target is the jump when it is chosen (-1 none). */
	public final void setItem(int row, int kind, String text, Image[] gfx, int target) {
		kinds[row] = kind == 0 ? BUTTON : LABEL;
		aligns[row] = -1;
		texts[row] = text;
		images[row] = gfx;
		sprites[row] = null;
		targets[row] = target;
	}

	public final void setItem(int row, int kind, String text, Sprite gfx, int target) {
		setItem(row, kind, text, (Image[])null, target);
		sprites[row] = gfx;
	}

	/** A row whose value cycles through choices with left and right (arrows: left, right). */
	public final void setChoiceItem(int row, String label, Image[] arrows, String[] values, Image[] valueGfx, int target) {
		setItem(row, 0, label, arrows, target);
		kinds[row] = CHOICE;
		choices[row] = values;
		choiceImages[row] = valueGfx;
	}

	public final void setChoiceItem(int row, String label, Sprite arrows, String[] values, Sprite valueGfx, int target) {
		setChoiceItem(row, label, (Image[])null, values, (Image[])null, target);
		sprites[row] = arrows;
		choiceSprites[row] = valueGfx;
	}

	/** A row holding value 0 to max, changed with left and right. */
	public final void setGaugeItem(int row, String label, Image[] arrows, int value, int max, int target) {
		setItem(row, 0, label, arrows, target);
		kinds[row] = GAUGE;
		selectedIdx[row] = value;
		maxes[row] = max;
	}

	public final void setGaugeItem(int row, String label, Sprite arrows, int value, int max, int target) {
		setGaugeItem(row, label, (Image[])null, value, max, target);
		sprites[row] = arrows;
	}

	/** A block of a title and its text under a picture; justify 1 centres it, height -1 fits it (align is not used). */
	public final void setTextItem(int row, int justify, String title, String text, Image[] gfx, int align, int height) {
		setItem(row, 1, title, gfx, -1);
		kinds[row] = TEXT;
		details[row] = text;
		maxes[row] = height;
		aligns[row] = justify == 1 ? 1 : 0;
	}

	public final void setTextItem(int row, int justify, String title, String text, Sprite gfx, int align, int height) {
		setTextItem(row, justify, title, text, (Image[])null, align, height);
		sprites[row] = gfx;
	}

	/** A row of icons; icon i sits in a cell size[i] wide followed by a gap of gap[i]. */
	public final void setGridItem(int row, int[] size, int[] gap, Image[] imgs, Sprite[] sprs) {
		setItem(row, 1, null, imgs, -1);
		kinds[row] = GRID;
		// Sizes and gaps are interleaved, so cell i is at index 2i and its gap at 2i+1.
		cells[row] = new int[size.length * 2];
		for (int i = 0; i < size.length; i++) {
			cells[row][i * 2] = size[i];
			cells[row][i * 2 + 1] = gap[i];
		}
		gridSprites[row] = sprs;
	}

	private boolean selectable(int row) {
		return row >= 0 && row < kinds.length && (kinds[row] == BUTTON || kinds[row] == CHOICE || kinds[row] == GAUGE);
	}

	public final void selectItem(int row) {
		cursor = row;
		// Example: with row 2 a label and row 3 a button, selectItem(2) puts the cursor on 3; with
		// nothing selectable from row onward, the cursor stays on row and nothing is highlighted.
		for (int i = row; i < kinds.length; i++) {
			if (selectable(i)) {
				cursor = i;
				break;
			}
		}
	}

	/** The item is shown: its scrolling starts over and its commands, if it has any, go on the soft keys. */
	public final void prepare() {
		// Clearing result drops any outcome left from the last time the panel was shown.
		scrollOffset = holdTimer = scrollDirection = 0;
		result = null;
		showCursor();
		// Device.softKeys is given this array itself, and a panel with no commands leaves the
		// previous keys in place.
		if (softKeys[0] != -1 || softKeys[1] != -1)
			Device.softKeys = softKeys;
	}

	public final void dispose() {
		if (captionSprite != null)
			captionSprite.release();
		for (int i = 0; i < kinds.length; i++) {
			if (sprites[i] != null)
				sprites[i].release();
			if (choiceSprites[i] != null)
				choiceSprites[i].release();
		}
	}

	// ---------------------------------------------------------------- input

	/** type 0 pressed, 1 released, 2 repeated, 3 the soft-key command key. */
	public final void keyPressed(int key, int type) {
		// A soft-key press reports its command at once, without mapping the key.
		if (type == 3) {
			result = new int[] {0, key};
			return;
		}
		// Releases are ignored; presses and repeats are handled alike, so a held key keeps moving.
		if (type == 1)
			return;
		switch (Resources.keyToAction(key)) {
			case 50:
				move(-1);
				break;
			case 56:
				move(1);
				break;
			case 52:
				change(-1);
				break;
			case 54:
				change(1);
				break;
			// Fire advances a choice, jumps a row that has a target, and otherwise acts like the
			// left soft key.
			case 53:
				if (selectable(cursor) && kinds[cursor] == CHOICE)
					change(1);
				else if (selectable(cursor) && targets[cursor] != -1)
					result = new int[] {1, targets[cursor]};
				else if (softKeys[0] != -1)
					result = new int[] {0, softKeys[0]};
				break;
		}
	}

	// up and down go to the next button over empty and text rows, or scroll when there is none
	private void move(int d) {
		// Rows between the cursor and the next selectable row are skipped over.
		for (int i = cursor + d; i >= 0 && i < kinds.length; i += d) {
			if (selectable(i)) {
				cursor = i;
				showCursor();
				return;
			}
		}
		// With no selectable row left in that direction, the content scrolls by one text line
		// instead.
		scroll(d * textFont.getHeight());
	}

	private void change(int d) {
		if (!selectable(cursor) || kinds[cursor] == BUTTON)
			return;
		// A gauge holds max + 1 values, 0 to max.
		int n = kinds[cursor] == CHOICE ? choices[cursor].length : maxes[cursor] + 1;
		int v = selectedIdx[cursor] + d;
		// Choices wrap: with 3 values at index 0, a left press gives (-1 + 3) % 3 = 2. A gauge
		// does not wrap; at max, a right press fails the range check below and leaves it
		// unchanged.
		if (kinds[cursor] == CHOICE)
			v = (v + n) % n;
		if (v >= 0 && v < n) {
			selectedIdx[cursor] = v;
			if (targets[cursor] != -1)
				result = new int[] {1, targets[cursor]};
		}
	}

	private int viewHeight() {
		return height - 2 * MARGIN - captionHeight();
	}

	public final boolean isScrollable() {
		// Always false before setBounds, since height is still 0.
		return height > 0 && contentHeight > viewHeight();
	}

	private void scroll(int d) {
		// Clamps to 0..contentHeight - viewHeight; when the content is shorter than the view, the
		// upper bound is negative and the outer max pins the offset at 0.
		scrollOffset = Math.max(0, Math.min(contentHeight - viewHeight(), scrollOffset + d));
	}

	private void showCursor() {
		if (!selectable(cursor) || lines == null)
			return;
		// The cursor row's top is the sum of the heights above it; the view then scrolls just far
		// enough to show the whole row.
		int top = 0;
		for (int i = 0; i < cursor; i++)
			top += rowHeights[i];
		if (top < scrollOffset)
			scrollOffset = top;
		else if (top + rowHeights[cursor] > scrollOffset + viewHeight())
			scroll(top + rowHeights[cursor] - scrollOffset - viewHeight());
	}

	/** Returns null, {0, command}, {1, jump target} or {2, 0} when a long text has scrolled to its end. */
	public final int[] update(int dt) {
		// The pending result is taken first so it is returned exactly once.
		int[] r = result;
		result = null;
		// Only row sprites are animated here; caption and choice sprites are not.
		for (int i = 0; i < kinds.length; i++) {
			if (sprites[i] != null)
				sprites[i].update(dt);
		}
		if (autoScroll && isScrollable()) {
			holdTimer += dt;
			// At the top it waits HOLD ms, then starts scrolling.
			if (scrollDirection == 0 && holdTimer > HOLD) {
				scrollDirection = 1;
				holdTimer = 0;
			} else if (scrollDirection == 1) {
				// One pixel per 40 ms, with the remainder kept; example: holdTimer 100 scrolls 2
				// pixels and leaves 20.
				scroll(holdTimer / 40);
				holdTimer %= 40;
				if (scrollOffset >= contentHeight - viewHeight())
					scrollDirection = 2;
			} else if (scrollDirection == 2 && holdTimer > HOLD) {
				// After the pause at the bottom it jumps back to the top and reports {2, 0},
				// unless a key result is already waiting.
				scrollOffset = holdTimer = scrollDirection = 0;
				if (r == null)
					r = new int[] {2, 0};
			}
		}
		return r;
	}

	// ---------------------------------------------------------------- layout

	/** Breaks text into lines of at most w pixels; the two characters \n break a line. */
	private static String[] wrap(BitmapFont font, String text, int w) {
		Vector v = new Vector();
		if (text != null) {
			for (int p = 0; p <= text.length(); ) {
				// The separator is the two characters backslash and n, so p advances by 2 past it.
				int end = text.indexOf("\\n", p);
				if (end == -1)
					end = text.length();
				String para = text.substring(p, end);
				// Each pass cuts at the last space whose prefix fits; the space is dropped from
				// the next line.
				while (font.stringWidth(para) > w) {
					int cut = para.length() - 1;
					while (cut > 0 && (para.charAt(cut) != ' ' || font.stringWidth(para.substring(0, cut)) > w))
						cut--;
					// With no usable space, the longest prefix that fits is cut, at least one
					// character long.
					if (cut == 0)
						for (cut = 1; cut < para.length() && font.stringWidth(para.substring(0, cut + 1)) <= w; cut++);
					v.addElement(para.substring(0, cut));
					para = para.substring(para.charAt(cut) == ' ' ? cut + 1 : cut);
				}
				v.addElement(para);
				// Past the last paragraph p exceeds the length and the loop ends; a null text
				// gives no lines, while an empty one gives a single empty line.
				p = end + 2;
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static int widest(BitmapFont font, String text) {
		// A very wide limit leaves only the explicit line breaks, so this is the width of the
		// widest of those lines.
		String[] l = wrap(font, text, 0x7FFF);
		int w = 0;
		for (int i = 0; i < l.length; i++)
			w = Math.max(w, font.stringWidth(l[i]));
		return w;
	}

	private int gfxWidth(int row) {
		// For choices and gauges the row graphics are the arrows, so they add nothing to the size
		// of the row above its label.
		if (sprites[row] != null && kinds[row] != CHOICE && kinds[row] != GAUGE)
			return sprites[row].getWidth();
		Image img = images[row] == null || kinds[row] == CHOICE || kinds[row] == GAUGE ? null : images[row][0];
		return img == null ? 0 : img.getWidth();
	}

	private int gfxHeight(int row) {
		if (sprites[row] != null && kinds[row] != CHOICE && kinds[row] != GAUGE)
			return sprites[row].getHeight();
		Image img = images[row] == null || kinds[row] == CHOICE || kinds[row] == GAUGE ? null : images[row][0];
		return img == null ? 0 : img.getHeight();
	}

	private int arrowWidth() {
		// Arrow room is taken from the default left side bar, even for rows that have their own
		// arrows.
		return defaultSideBarL == null ? 0 : defaultSideBarL.getWidth() + GAP;
	}

	private int captionHeight() {
		if (captionSprite != null)
			return captionSprite.getHeight() + GAP;
		if (captionImage != null)
			return captionImage.getHeight() + GAP;
		// captionLines is only set by measure, so before the first layout a text caption counts as
		// zero height.
		return captionLines == null || captionLines.length == 0 ? 0 : captionLines.length * titleFont.getHeight() + GAP;
	}

	public final int getPreferredWidth(int maxW) {
		int w = caption == null ? 0 : widest(titleFont, caption);
		if (captionImage != null)
			w = Math.max(w, captionImage.getWidth());
		for (int i = 0; i < kinds.length; i++) {
			// Text and text-block rows measure in the text font, the other kinds in the item font.
			int rw = Math.max(gfxWidth(i), widest(kinds[i] == LABEL || kinds[i] == TEXT ? textFont : itemFont, texts[i]));
			if (kinds[i] == CHOICE)
				for (int c = 0; c < choices[i].length; c++)
					rw = Math.max(rw, widest(itemFont, choices[i][c]) + 2 * arrowWidth());
			if (kinds[i] == TEXT)
				rw = Math.max(rw, widest(defaultSmallFont, details[i]));
			// Grid width is the running sum of sizes and gaps, its last gap included.
			if (kinds[i] == GRID)
				for (int c = 0, x = 0; c < cells[i].length; c += 2)
					rw = Math.max(rw, x += cells[i][c] + cells[i][c + 1]);
			w = Math.max(w, rw);
		}
		// Example: a widest row of 100 pixels gives 100 + 8 + 2 = 110, capped at maxW.
		return Math.min(maxW, w + 2 * MARGIN + GAP);
	}

	// wraps every text at width w and returns the height of the rows
	private int measure(int w) {
		// Example: a width of 110 wraps text at 100 pixels.
		int tw = w - 2 * MARGIN - GAP;
		// A picture caption replaces the text caption, so no lines are kept for it.
		captionLines = captionImage != null || captionSprite != null ? null : wrap(titleFont, caption, tw);
		int total = 0;
		for (int i = 0; i < kinds.length; i++) {
			int h = 0;
			// Choice and gauge rows have their label lines plus one line for the value or the
			// gauge bar.
			if (kinds[i] == CHOICE || kinds[i] == GAUGE) {
				lines[i] = wrap(itemFont, texts[i], tw);
				h = (lines[i].length + 1) * itemFont.getHeight();
			} else if (kinds[i] == GRID) {
				for (int c = 0; c < cells[i].length; c += 2)
					h = Math.max(h, cells[i][c]);
			} else if (kinds[i] != -1) {
				lines[i] = wrap(kinds[i] == BUTTON ? itemFont : textFont, texts[i], tw);
				h = gfxHeight(i) + lines[i].length * (kinds[i] == BUTTON ? itemFont : textFont).getHeight();
				if (kinds[i] == TEXT) {
					detailLines[i] = wrap(defaultSmallFont, details[i], tw);
					h += detailLines[i].length * defaultSmallFont.getHeight();
					// A fixed height overrides the measured one, even when the text needs more.
					if (maxes[i] != -1)
						h = maxes[i];
				}
			}
			// Example: a button with a 16-pixel picture and two 12-pixel lines is 16 + 24 = 40, so
			// its row takes 42.
			rowHeights[i] = h == 0 ? 0 : h + GAP;
			total += rowHeights[i];
		}
		return total;
	}

	public final int getPreferredHeight(int w, int maxH) {
		// captionHeight runs after measure(w), so the caption is counted as wrapped at w.
		int h = measure(w) + captionHeight() + 2 * MARGIN;
		// Once laid out, the rows are measured again at the real width, because paint uses these
		// cached lines and heights.
		if (lines != null && width > 0)
			measure(width);
		return Math.min(maxH, h);
	}

	public final void setBounds(int x, int y, int w, int h) {
		paintX = x;
		paintY = y;
		width = w;
		height = h;
		contentHeight = measure(w);
		// Rescrolling by zero clamps an offset that a shorter content would leave past the end.
		scroll(0);
		showCursor();
	}

	/** Fills a w x h form at the top left of the screen, above the soft-key bar. */
	public final void layout(int w, int h, boolean unused) {
		setBounds(0, 0, w, h - Resources.getBottomBarHeight());
	}

	public final void refreshLayout() {
		setBounds(paintX, paintY, width, height);
	}

	// ---------------------------------------------------------------- painting

	public final void paint(Graphics g) {
		paintAt(g, paintX, paintY);
	}

	public final void paintAt(Graphics g, int x, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Intersects with the caller's clip; the saved clip is restored at the end.
		g.clipRect(x, y, width, height);
		if (style != 0) {
			g.setColor(0x730F22);
			g.fillRect(x, y, width, height);
			g.setColor(0xFFFFFF);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
		int top = y + MARGIN;
		// When scrollable, room is kept on the right for the 4-pixel scroll bar and a gap.
		int inner = width - 2 * MARGIN - (isScrollable() ? GAP + 4 : 0);
		if (captionSprite != null) {
			captionSprite.paint(g, align(x + MARGIN, inner, captionSprite.getWidth(), captionAlign), top);
		} else if (captionImage != null) {
			g.drawImage(captionImage, align(x + MARGIN, inner, captionImage.getWidth(), captionAlign), top, 20);
		} else if (captionLines != null) {
			for (int i = 0; i < captionLines.length; i++)
				titleFont.drawString(g, captionLines[i], align(x + MARGIN, inner, titleFont.stringWidth(captionLines[i]), captionAlign), top + i * titleFont.getHeight(), 20);
		}
		top += captionHeight();
		int view = viewHeight();
		// A short content is centred down the view when the vertical flag is set.
		if (centreV && contentHeight < view)
			top += (view - contentHeight) >> 1;
		g.clipRect(x, top, width, view);
		int ry = top - scrollOffset;
		for (int i = 0; i < kinds.length; i++) {
			// Rows wholly above or below the view are skipped.
			if (rowHeights[i] > 0 && ry + rowHeights[i] > top && ry < top + view)
				paintRow(g, i, x + MARGIN, ry, inner);
			ry += rowHeights[i];
		}
		if (isScrollable() && defaultScrollBarV != null)
			paintBar(g, defaultScrollBarV, x + width - MARGIN - 4, top, view, scrollOffset, contentHeight - view, false);
		g.setClip(cx, cy, cw, ch);
	}

	private int align(int x, int w, int itemW, int how) {
		// Example: x 4, width 100, item 40 centred gives 34; align 2 gives 64.
		return how == 1 || how == -1 && centreH ? x + ((w - itemW) >> 1) : how == 2 ? x + w - itemW : x;
	}

	// a bar: sequence 0 its start, 1 its end, 2 the thumb at value of max
	private static void paintBar(Graphics g, Sprite bar, int x, int y, int len, int value, int max, boolean across) {
		// The bar's start piece is drawn at the origin and its end piece at the far end of len.
		bar.setSequence(0, -1, false);
		bar.paint(g, x, y);
		bar.setSequence(1, -1, false);
		int end = len - (across ? bar.getWidth() : bar.getHeight());
		bar.paint(g, across ? x + end : x, across ? y : y + end);
		bar.setSequence(2, -1, false);
		// The thumb moves over the length left between its start and the end piece.
		int room = end - (across ? bar.getWidth() : bar.getHeight());
		// Example: len 100 with 8-pixel pieces gives end 92 and room 84, so value 30 of 60 puts
		// the thumb at 42; a max of 0 or less keeps it at the start.
		int at = max <= 0 ? 0 : room * value / max;
		bar.paint(g, across ? x + at : x, across ? y : y + at);
	}

	private void paintRow(Graphics g, int i, int x, int y, int w) {
		boolean sel = i == cursor && selectable(i);
		// The highlight reaches 2 pixels past each side and leaves out the row's trailing gap.
		if (sel) {
			g.setColor(0xFC3754);
			g.fillRect(x - 2, y, w + 4, rowHeights[i] - GAP);
		}
		int kind = kinds[i];
		BitmapFont font = kind == BUTTON || kind == CHOICE || kind == GAUGE ? itemFont : textFont;
		int just = aligns[i];
		if (kind == GRID) {
			int cx = x;
			for (int c = 0; c < cells[i].length; c += 2) {
				int s = cells[i][c];
				// Cell c >> 1 is icon number c / 2; a sprite is centred by its own size, an image
				// by its centre anchor in the square cell.
				Sprite spr = gridSprites[i] == null ? null : gridSprites[i][c >> 1];
				Image img = images[i] == null ? null : images[i][c >> 1];
				if (spr != null)
					spr.paint(g, cx + ((s - spr.getWidth()) >> 1), y + ((s - spr.getHeight()) >> 1));
				else if (img != null)
					g.drawImage(img, cx + (s >> 1), y + (s >> 1), Graphics.HCENTER | Graphics.VCENTER);
				cx += s + cells[i][c + 1];
			}
			return;
		}
		if (kind != CHOICE && kind != GAUGE) {
			if (sprites[i] != null) {
				sprites[i].paint(g, align(x, w, sprites[i].getWidth(), just), y);
			} else if (gfxHeight(i) > 0) {
				// A second image, when present, replaces the first while the row is selected.
				Image img = images[i][sel && images[i].length > 1 && images[i][1] != null ? 1 : 0];
				g.drawImage(img, align(x, w, img.getWidth(), just), y, 20);
			}
			y += gfxHeight(i);
		}
		for (int l = 0; l < lines[i].length; l++, y += font.getHeight())
			font.drawString(g, lines[i][l], align(x, w, font.stringWidth(lines[i][l]), just), y, 20);
		if (kind == TEXT) {
			for (int l = 0; l < detailLines[i].length; l++, y += defaultSmallFont.getHeight())
				defaultSmallFont.drawString(g, detailLines[i][l], align(x, w, defaultSmallFont.stringWidth(detailLines[i][l]), just), y, 20);
		} else if (kind == CHOICE || kind == GAUGE) {
			// The value line sits under the label lines, with arrows at both ends.
			paintArrows(g, i, sel, x, y, w, font.getHeight());
			int aw = arrowWidth();
			if (kind == GAUGE) {
				if (defaultScrollBarH != null)
					paintBar(g, defaultScrollBarH, x + aw, y + ((font.getHeight() - defaultScrollBarH.getHeight()) >> 1), w - 2 * aw, selectedIdx[i], maxes[i], true);
			} else if (choiceSprites[i] != null) {
				// The sprite shows the chosen value as the sequence of that number.
				choiceSprites[i].setSequence(selectedIdx[i], -1, false);
				choiceSprites[i].paint(g, x + ((w - choiceSprites[i].getWidth()) >> 1), y);
			} else if (choiceImages[i] != null && choiceImages[i][selectedIdx[i]] != null) {
				g.drawImage(choiceImages[i][selectedIdx[i]], x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);
			} else {
				String s = choices[i][selectedIdx[i]];
				font.drawString(g, s, x + ((w - font.stringWidth(s)) >> 1), y, 20);
			}
		}
	}

	// the arrows beside a choice or a gauge: its own pictures (left, right, then highlighted), or the side bars
	private void paintArrows(Graphics g, int i, boolean sel, int x, int y, int w, int h) {
		for (int side = 0; side < 2; side++) {
			// A row's own sprite serves both sides; otherwise the default left or right side bar
			// is used.
			Sprite spr = sprites[i] != null ? sprites[i] : side == 0 ? defaultSideBarL : defaultSideBarR;
			// The row's images go left, right, then highlighted left and right; the highlighted
			// pair is used only when four are given.
			Image img = images[i] == null ? null : images[i][(sel && images[i].length > 3 ? 2 : 0) + side];
			if (img != null) {
				g.drawImage(img, side == 0 ? x : x + w - img.getWidth(), y + ((h - img.getHeight()) >> 1), 20);
			} else if (spr != null) {
				// Own sprites use sequences 0 and 1 on the left and 2 and 3 on the right, the odd
				// ones when selected; the index is clamped to the last sequence for sprites with
				// fewer.
				spr.setSequence(Math.min(spr.getSequenceCount() - 1, sprites[i] != null ? side * 2 + (sel ? 1 : 0) : sel ? 1 : 0), -1, false);
				spr.paint(g, side == 0 ? x : x + w - spr.getWidth(), y + ((h - spr.getHeight()) >> 1));
			}
		}
	}

	/** Fills a box shading from colour top to colour bottom; mode 2 leaves every other line. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int mode) {
		for (int i = 0; i < h; i++) {
			// Odd lines are left unpainted, so what lies beneath shows through.
			if (mode == 2 && (i & 1) != 0)
				continue;
			int c = 0;
			for (int s = 0; s < 24; s += 8)
				c |= ((top >> s & 0xFF) + ((bottom >> s & 0xFF) - (top >> s & 0xFF)) * i / Math.max(1, h - 1)) << s;
			g.setColor(c);
			g.fillRect(x, y + i, w, 1);
		}
	}
}
