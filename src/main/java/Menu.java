import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Menu implements Runnable {

	static MenuItem[] mi;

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
		String ignore;
		ignore = Resources.getString(786446);
		for (c = 0; c < count; c++) {
			beg = split;
			if ((end = linksString.indexOf("!.!", beg)) == -1)
				end = linksString.length();
			if (beg < end) {
				array[c] = linksString.substring(beg, end);
				if ("none".equals(array[c]))
					array[c] = null;
				else if (!"nolink".equals(array[c]))

					array[c] += "&aid=YOUR_APP_ID&clk=0&car=" + Resources.getSetting(2) + "&lng="
							+ ignore;

			} else {
				array[c] = "nolink";
			}
			beg = end + 3;
			split = beg;
		}
		return array;
	}

	public static int[] getTableRow(int aRowIndex) {
		if (aRowRomDataTable == null) {
			byte[] resby = Resources.readBytes(4390915);
			ByteArrayInputStream bais = new ByteArrayInputStream(resby);
			DataInputStream dis = new DataInputStream(bais);
			int size;
			int dataIntY;
			try {
				dataIntY = dis.readByte();
				size = dataIntY;
				aRowRomDataTable = new int[4][size];
				for (int y = 0; y < size; y++)
					for (int x = 0; x < 4; x++) {
						dataIntY = dis.readInt();
						aRowRomDataTable[x][y] = dataIntY;
					}

				dis.close();
				bais.close();
			} catch (IOException e) {
			}
		}
		return (aRowRomDataTable[aRowIndex]);
	}

	private static int[][] aRowRomDataTable;

	public static void initLight(int[] abTmpSR, int[] abTmpIR, int[] abTmpSA,
			int[] abTmpIA, String[] abTmpNU, int i, int j) {
		String as1[] = new String[abTmpSR.length];
		Image aimage[] = new Image[abTmpSR.length];
		String as2[] = new String[abTmpSR.length];
		Image aimage1[] = new Image[abTmpSR.length];
		for (int i1 = 0; i1 < abTmpSR.length; i1++) {
			as1[i1] = Resources.getString(abTmpSR[i1]);
			aimage[i1] = Resources.getImage(abTmpIR[i1]);
			as2[i1] = Resources.getString(abTmpSA[i1]);
			aimage1[i1] = Resources.getImage(abTmpIA[i1]);
		}

		linkStrings = abTmpNU;

		sElementCount = 0;
		for (int i2 = 0; i2 < abTmpNU.length; i2++)
			if (abTmpNU[i2] != null)
				sElementCount++;

		lineHeight = 34;
		int k1 = 0;
		if (sElementCount > 1) {
			leftArrow = Resources.getImage(4390913);
			rightArrow = Resources.getImage(4390914);
			k1 = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		linkStrings = new String[sElementCount];
		mi = new MenuItem[sElementCount];
		for (int k2 = 0, l2 = 0; k2 < abTmpNU.length; k2++) {
			if (abTmpNU[k2] == null)
				continue;
			linkStrings[l2] = abTmpNU[k2];
			boolean bool = false;
			Image image = null;
			String as3 = null;
			Image aimage2[] = null;
			String as4 = null;
			if (aimage[k2] != null)
				image = aimage[k2];
			if (as1[k2] != null)
				as3 = as1[k2];
			if (aimage1[k2] != null) {
				aimage2 = (new Image[] { aimage1[k2] });
				bool = true;
			}
			if (as2[k2] != null) {
				as4 = as2[k2] + Resources.getSymbol(2);
			}

			MenuItem mi2 = new MenuItem();
			mi2.init(1, 2, bool ? 1 : 0);
			mi2.setCaption(as3, image, 1);
			if (aimage2 != null) {
				mi2.setItem(0, 1, null, aimage2, 0);
				mi2.setItem(1, 1, as4, (Image[]) null, 0);
			} else {
				mi2.setItem(0, 1, as4, (Image[]) null, 0);
			}
			mi2.softKeys[0] = 34;
			mi2.softKeys[1] = 5;
			mi2.layout(Resources.getScreenWidth() - k1, Resources.getScreenHeight(), false);
			mi[l2] = mi2;
			l2++;
		}
		String s2 = Resources.getString(327685);
		MenuItem_Exit = new MenuItem();
		MenuItem_Exit.init(1, 1, 0);
		MenuItem_Exit.setCaption(s2, (Image) null, 1);
		MenuItem_Exit.setItem(0, 1, Resources.getString(786447), (Image[]) null, 0);
		MenuItem_Exit.softKeys[0] = 1;
		MenuItem_Exit
				.layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
		MenuItem_Back = new MenuItem();
		MenuItem_Back.init(1, 1, 0);
		MenuItem_Back.setCaption(s2, (Image) null, 1);
		MenuItem_Back.setItem(0, 1, Resources.getString(786448), (Image[]) null, 0);
		MenuItem_Back.softKeys[0] = 1;
		MenuItem_Back
				.layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
	}

	static int lineHeight;

	static Image leftArrow;

	static Image rightArrow;
}
