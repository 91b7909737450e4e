/*
 * Checks that FixedMath's sine repeats once per getScale() turn, and that fillBackground paints
 * red near (50, 50) while a pixel at (5, 5) keeps the new image's white.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;
import static org.junit.Assert.*;

public class FixedMathTest {

	@Test
	public void negativeAngleIsTheSameAngleOneTurnOn() {
		FixedMath.init();
		int turn = FixedMath.getScale();
		assertEquals(FixedMath.sin(turn - 40), FixedMath.sin(-40));
	}

	@Test
	public void backgroundIsFilledAtItsPlace() throws Exception {
		Midp.init();
		Image img = Image.createImage(80, 80);
		FixedMath.fillBackground(img.getGraphics(), 40, 40, 8, 8, 0xFF0000, 255);
		int[] px = new int[2];
		img.getRGB(px, 0, 1, 5, 5, 1, 1);
		img.getRGB(px, 1, 1, 50, 50, 1, 1);
		// Alpha is masked off, so only the RGB of each pixel is compared.
		assertArrayEquals(new int[] {0xFFFFFF, 0xFF0000}, new int[] {px[0] & 0xFFFFFF, px[1] & 0xFFFFFF});
	}
}
