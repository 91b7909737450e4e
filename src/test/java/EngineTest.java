import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The engine's helpers the screens draw with: MathUtil's easing and the party room's tile buffer. */
public class EngineTest {

	@BeforeClass
	public static void midp() throws Exception {
		Midp.init();
	}

	@Test
	public void moveTowardsStepsByTheFractionAndTheSpeedItIsGiven() {
		// 13 fraction bits: 10 << 13 is 81920, and 8192 is 1.
		int[] at = {0}, to = {10 << 13};
		// a quarter of the way (2048 is 1/4)
		MathUtil.moveTowards(at, to, 2048, 0);
		assertEquals(20480, at[0]);
		// a speed of 8 a step covers the 7.5 left: the target is reached
		MathUtil.moveTowards(at, to, 512, 8 << 13);
		assertEquals(10 << 13, at[0]);
	}

	@Test
	public void tilesLeftOfTheMapEdgeKeepTheBufferSlotsOfTheirColumns() {
		// a map of 2x1 tiles: tile 0 red, tile 1 blue; the buffer of 4x1 tiles, as the party room lays it out
		int[] rgb = new int[64 * 32];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = i % 64 < 32 ? 0xFF0000 : 0x0000FF;
		TileRenderer view = new TileRenderer();
		view.columns = 4;
		view.rows = 1;
		view.buffer = Image.createImage(128, 32);
		view.setMap(2, 1, new byte[] {0, 1}, Image.createRGBImage(rgb, 64, 32, false));
		// a view 64 pixels left of the map (a screen wider than the map): column -2 on
		view.drawTiles(-64, 0, -2, 0, 6, 1);
		int[] slots = new int[4];
		for (int i = 0; i < 4; i++)
			view.buffer.getRGB(slots, i, 1, i * 32 + 16, 16, 1, 1);
		assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF, 0xFFFFFFFF, 0xFFFFFFFF}, slots);
	}
}
