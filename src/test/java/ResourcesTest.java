import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class ResourcesTest {

	@BeforeClass
	public static void midp() throws Exception {
		Midp.init();
	}

	@Test
	public void formatFillsNumberedPlaceholders() {
		// {1} takes the second argument and {0} the first.
		assertEquals("Bo beat Al by 3", Resources.format("{1} beat {0} by {2}", new String[] {"Al", "Bo", "3"}));
		// no such argument, or not a number: left as it is
		assertEquals("{3} {x} {", Resources.format("{3} {x} {", new String[] {"a"}));
	}

	// StartupMenu's play counter rests on it
	@Test
	public void recordIsWrittenReadAndDeleted() {
		// A record that was never written reads as null.
		assertNull(Resources.readRecord("t1"));
		Resources.writeRecord("t1", new byte[] {1}, 1);
		// A second write replaces the record rather than appending to it.
		Resources.writeRecord("t1", new byte[] {2, 3}, 1);
		assertArrayEquals(new byte[] {2, 3}, Resources.readRecord("t1"));
		// Writing null with length 0 deletes the record.
		Resources.writeRecord("t1", null, 0);
		assertNull(Resources.readRecord("t1"));
	}

	@Test
	public void shippedSequenceIsDrawnFlippedAndDescribedImageIsBuilt() {
		ImageCache.initialize();
		Sprite left = new Sprite(ImageCache.loadSequences(new int[] {0x4C002D}), true);
		Sprite right = new Sprite(ImageCache.loadSequences(new int[] {0x4C002F}), true);
		// Images load one entry at a time, so the queue is drained before the sprites are drawn.
		while (ImageCache.getEntryCount() > 0)
			ImageCache.loadNextEntry();
		assertEquals(6, right.getWidth());
		// the left arrow's point is at the left, the right arrow's at the right
		assertArrayEquals(new int[] {0xFFFFFF, 0x730F22}, corners(left));
		assertArrayEquals(new int[] {0x730F22, 0xFFFFFF}, corners(right));
		// a described image: the main menu's title
		Image title = ImageCache.loadImage(0x350001, 0, 0x10000);
		assertEquals(120, title.getWidth());
		assertEquals(28, title.getHeight());
	}

	// 180 rows of 180 RGBA pixels fill exactly two stored deflate blocks
	@Test
	public void describedRawImageScaledToWholeBlocksIsBuilt() {
		Image img = ImageCache.loadImage(0x010000, 0, 180 << 16);
		int[] px = new int[1];
		// Reads the last pixel, (179, 179); the mask drops the alpha.
		img.getRGB(px, 0, 1, 179, 179, 1, 1);
		assertEquals(0x204060, px[0] & 0xFFFFFF);
	}

	@Test
	public void partIsFoundByItsType() {
		// one frame: a part of type 0 at 0,-32, one of type 1 at 7,-16, nothing drawn
		Sprite s = new Sprite(new short[] {0, 0, 16, 32, 1, 8, 0x7FFF, 255, 2, 0, 0, -32, 0, 0, 1, 7, -16, 0, 0, 0});
		// The entry after the index findPart gives is the part's y, -16.
		assertEquals(-16, s.getFrameData()[s.findPart(1) + 1]);
	}

	@Test
	public void imageAfterTheGamesOwnIsMeasured() {
		ResourceTable.init();
		GraphicsContext.init(176, 208);
		// 344 is an image id after the game's own.
		GraphicsContext.setImage(344, Image.createImage(7, 5));
		assertEquals(7, GraphicsContext.getImageWidth(344));
	}

	/** The pixels in the middle of the left and the right edge, drawn on white. */
	private static int[] corners(Sprite s) {
		// 6 by 9 pixels, so row 4 is the middle row and x 0 and 5 are the edges.
		Image img = Image.createImage(6, 9);
		Graphics g = img.getGraphics();
		s.paint(g, 0, 0);
		int[] px = new int[2];
		img.getRGB(px, 0, 1, 0, 4, 1, 1);
		img.getRGB(px, 1, 1, 5, 4, 1, 1);
		return new int[] {px[0] & 0xFFFFFF, px[1] & 0xFFFFFF};
	}
}
