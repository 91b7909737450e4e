/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
 * Its DirectGraphics draws the flips with MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// drawRegion transforms: 2 mirror, 1 mirror + rotate 180 (a vertical flip), 3 rotate 180 (both)
				int t = 0;
				if ((manipulation & FLIP_HORIZONTAL) != 0)
					t = 2;
				if ((manipulation & FLIP_VERTICAL) != 0)
					t = t == 2 ? 3 : 1;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
			}
		};
	}
}
