/*
 * Builds a set of link pages and holds the menu state they share in static fields. As a Runnable,
 * run opens labelUrl and sets state to -1 when GameMidlet.openUrl reports failure. getLinks turns
 * setting 5 into the link array that initLight takes. initLight keeps one MenuItem page per
 * non-null link and adds fixed Exit and Back items. getTableRow loads a four-field integer table
 * from a resource on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Menu implements Runnable {

	static MenuItem[] pages;

	static MenuItem focusedItem;

	static String labelUrl;

	static int state;

	static int menuItemFrameCount;

	static int scrollpos;

	public static int index;

	static MenuItem MenuItem_Back;

	static MenuItem MenuItem_Exit;

	static String[] linkStrings;

	public final void run() {
		if (!GameMidlet.openUrl(labelUrl))
			state = -1;
	}

	static int sElementCount;

	/**
	 * Splits setting 5 on "!.!" in two passes: the first counts segments, the second cuts them. A
	 * trailing separator adds no segment, but an empty segment becomes "nolink". For "!.!b", p
	 * reaches 3 before the second search fails, giving a count of two and the result {"nolink",
	 * "b"}. A missing setting yields {"none"}, and an empty string yields an empty array.
	 */
	public static String[] getLinks() {
		String linksString = Resources.getSetting(5);
		if (linksString == null)
			return new String[] { "none" };
		int count = 0, p = 0;
		while (p < linksString.length()) {
			count++;
			p = linksString.indexOf("!.!", p);
			if (p == -1)
				break;
			p += 3;
		}
		String[] array = new String[count];
		int split = 0;
		int beg, end, c;
		String language;
		language = Resources.getString(786446);
		for (c = 0; c < count; c++) {
			beg = split;
			if ((end = linksString.indexOf("!.!", beg)) == -1)
				end = linksString.length();
			if (beg < end) {
				array[c] = linksString.substring(beg, end);
				// "none" becomes null so initLight leaves that link out, and "nolink" stays as it
				// is. Every other entry gets query parameters with setting 2 and the language
				// string appended.
				if ("none".equals(array[c]))
					array[c] = null;
				else if (!"nolink".equals(array[c]))

					array[c] += "&aid=YOUR_APP_ID&clk=0&car=" + Resources.getSetting(2) + "&lng="
							+ language;

			} else {
				array[c] = "nolink";
			}
			beg = end + 3;
			split = beg;
		}
		return array;
	}

	/**
	 * Returns field number aRowIndex (0 to 3) of every entry, not a single entry. The table is
	 * read on the first call and kept for later ones.
	 */
	public static int[] getTableRow(int aRowIndex) {
		if (aRowRomDataTable == null) {
			byte[] resby = Resources.readBytes(4390915);
			ByteArrayInputStream bais = new ByteArrayInputStream(resby);
			DataInputStream dis = new DataInputStream(bais);
			int size;
			try {
				// The resource is a signed byte count followed by that many entries of four ints
				// each. They are stored transposed, so aRowRomDataTable[x] holds field x of all
				// entries. Read errors are swallowed, and entries not yet read stay zero.
				size = dis.readByte();
				aRowRomDataTable = new int[4][size];
				for (int y = 0; y < size; y++)
					for (int x = 0; x < 4; x++) {
						aRowRomDataTable[x][y] = dis.readInt();
					}

				dis.close();
				bais.close();
			} catch (IOException e) {
			}
		}
		return (aRowRomDataTable[aRowIndex]);
	}

	private static int[][] aRowRomDataTable;

	/**
	 * The four id arrays are read at every index below nameIds.length and then indexed by link
	 * position, so they must be at least as long as links. Pages are made only for non-null links,
	 * and linkStrings is rebuilt compacted so linkStrings[k] and pages[k] describe the same link.
	 * For example, links {a, null, b} give two pages, built from the ids at 0 and 2.
	 */
	public static void initLight(int[] nameIds, int[] imageIds, int[] textIds,
			int[] pictureIds, String[] links, int i, int j) {
		String names[] = new String[nameIds.length];
		Image images[] = new Image[nameIds.length];
		String texts[] = new String[nameIds.length];
		Image pictures[] = new Image[nameIds.length];
		for (int i1 = 0; i1 < nameIds.length; i1++) {
			names[i1] = Resources.getString(nameIds[i1]);
			images[i1] = Resources.getImage(imageIds[i1]);
			texts[i1] = Resources.getString(textIds[i1]);
			pictures[i1] = Resources.getImage(pictureIds[i1]);
		}

		linkStrings = links;

		sElementCount = 0;
		for (int i2 = 0; i2 < links.length; i2++)
			if (links[i2] != null)
				sElementCount++;

		lineHeight = 34;
		int arrowsWidth = 0;
		// The arrow images are loaded only when there is more than one page to switch between.
		// Their widths plus 10 pixels are then taken off every page's layout width.
		if (sElementCount > 1) {
			leftArrow = Resources.getImage(4390913);
			rightArrow = Resources.getImage(4390914);
			arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		linkStrings = new String[sElementCount];
		pages = new MenuItem[sElementCount];
		for (int k2 = 0, page = 0; k2 < links.length; k2++) {
			if (links[k2] == null)
				continue;
			linkStrings[page] = links[k2];
			boolean hasPicture = false;
			Image image = null;
			String name = null;
			Image picture[] = null;
			String text = null;
			if (images[k2] != null)
				image = images[k2];
			if (names[k2] != null)
				name = names[k2];
			if (pictures[k2] != null) {
				picture = (new Image[] { pictures[k2] });
				hasPicture = true;
			}
			if (texts[k2] != null) {
				text = texts[k2] + Resources.getSymbol(2);
			}

			MenuItem item = new MenuItem();
			item.init(1, 2, hasPicture ? 1 : 0);
			item.setCaption(name, image, 1);
			// With a picture, row 0 shows it and row 1 shows the text; without one, the text goes
			// on row 0.
			if (picture != null) {
				item.setItem(0, 1, null, picture, 0);
				item.setItem(1, 1, text, (Image[]) null, 0);
			} else {
				item.setItem(0, 1, text, (Image[]) null, 0);
			}
			item.softKeys[0] = 34;
			item.softKeys[1] = 5;
			item.layout(Resources.getScreenWidth() - arrowsWidth, Resources.getScreenHeight(), false);
			pages[page] = item;
			page++;
		}
		// Exit and Back share the caption and a single soft key, differing only in their body
		// string. Both are laid out at full screen width because they carry no arrows.
		String title = Resources.getString(327685);
		MenuItem_Exit = new MenuItem();
		MenuItem_Exit.init(1, 1, 0);
		MenuItem_Exit.setCaption(title, (Image) null, 1);
		MenuItem_Exit.setItem(0, 1, Resources.getString(786447), (Image[]) null, 0);
		MenuItem_Exit.softKeys[0] = 1;
		MenuItem_Exit
				.layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
		MenuItem_Back = new MenuItem();
		MenuItem_Back.init(1, 1, 0);
		MenuItem_Back.setCaption(title, (Image) null, 1);
		MenuItem_Back.setItem(0, 1, Resources.getString(786448), (Image[]) null, 0);
		MenuItem_Back.softKeys[0] = 1;
		MenuItem_Back
				.layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
	}

	static int lineHeight;

	static Image leftArrow;

	static Image rightArrow;
}
