/*
 * Checks the menu panel's key and update rules on a five-row menu: a button, a text row, an empty
 * row, a three-option choice and a second button. keyPressed changes the cursor, choice index or
 * scroll offset. update then returns an int pair, or null when there is nothing to report. It also
 * checks keyToAction's key mapping and that an AnimatedMap takes a jump before any panel is shown.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The rules of the menu panel that every screen rests on. */
public class MenuItemTest {

	@BeforeClass
	public static void midp() throws Exception {
		Midp.init();
	}

	/**
	 * Digit characters, the same codes Resources.keyToAction gives for the direction and fire
	 * keys.
	 */
	private static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

	private static MenuItem menu() {
		MenuItem m = new MenuItem();
		m.init(1, 5, 1);
		m.setItem(0, 0, "Play", (Image[])null, 7);
		m.setItem(1, 1, "a text row", (Image[])null, -1);
		// row 2 is left empty
		m.setChoiceItem(3, "Sound", (Image[])null, new String[] {"Off", "Low", "High"}, null, 5);
		m.setItem(4, 0, "Quit", (Image[])null, 9);
		m.softKeys[0] = 1;
		m.softKeys[1] = 13;
		m.setBounds(0, 0, 176, 200);
		m.selectItem(0);
		m.prepare();
		return m;
	}

	@Test
	public void cursorSkipsEmptyAndTextRows() {
		MenuItem m = menu();
		// From row 0, DOWN passes the text row 1 and the empty row 2 and stops on the choice at
		// row 3.
		m.keyPressed(DOWN, 0);
		assertEquals(3, m.cursor);
		m.keyPressed(DOWN, 2);
		assertEquals(4, m.cursor);
		// At the last row DOWN does not wrap; the cursor stays on 4.
		m.keyPressed(DOWN, 0);
		assertEquals(4, m.cursor);
		m.keyPressed(UP, 0);
		m.keyPressed(UP, 0);
		assertEquals(0, m.cursor);
		m.keyPressed(FIRE, 0);
		// Fire on Play reports {1, 7}, type 1 with the row's target; the second update returns
		// null, so each event is reported once.
		assertArrayEquals(new int[] {1, 7}, m.update(20));
		assertNull(m.update(20));
	}

	@Test
	public void choiceCyclesAndReportsItsTarget() {
		MenuItem m = menu();
		m.selectItem(3);
		// LEFT from option 0 wraps to option 2 of three, and the change reports the choice's
		// target 5.
		m.keyPressed(LEFT, 0);
		assertEquals(2, m.selectedIdx[3]);
		assertArrayEquals(new int[] {1, 5}, m.update(20));
		m.keyPressed(RIGHT, 0);
		// RIGHT wraps 2 back to 0, and fire steps the choice on once more, to 1.
		m.keyPressed(FIRE, 0);
		assertEquals(1, m.selectedIdx[3]);
		// left and right change nothing on a button
		m.selectItem(4);
		m.keyPressed(RIGHT, 0);
		assertEquals(1, m.selectedIdx[3]);
	}

	@Test
	public void softKeyGivesItsCommandAndPrepareShowsThem() {
		MenuItem m = menu();
		assertSame(m.softKeys, Device.softKeys);
		m.keyPressed(13, 3);
		assertArrayEquals(new int[] {0, 13}, m.update(20));
		// fire on a text panel is its left soft key
		MenuItem t = new MenuItem();
		t.init(1, 1, 1);
		t.setItem(0, 1, "text", (Image[])null, 0);
		t.softKeys[0] = 1;
		t.keyPressed(FIRE, 0);
		assertArrayEquals(new int[] {0, 1}, t.update(20));
	}

	@Test
	public void longTextScrollsWithKeysAndByItself() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 40; i++)
			sb.append("line ").append(i).append("\\n");
		MenuItem m = new MenuItem();
		m.init(1, 1, 3);
		m.setItem(0, 1, sb.toString(), (Image[])null, 0);
		m.setBounds(0, 0, 100, 60);
		// Forty lines do not fit a 60-pixel-high panel, so it scrolls.
		assertTrue(m.isScrollable());
		m.keyPressed(DOWN, 0);
		assertTrue(m.scrollOffset > 0);
		m.keyPressed(UP, 0);
		// Two UP presses after one DOWN stop at offset 0, not below.
		m.keyPressed(UP, 0);
		assertEquals(0, m.scrollOffset);
		// by itself: it holds, scrolls to the end, holds and tells it has finished
		int[] r = null;
		int time = 0;
		// Polls in 50 ms steps for up to a minute until update reports {2, 0}.
		while (r == null && time < 60000) {
			r = m.update(50);
			time += 50;
		}
		assertArrayEquals(new int[] {2, 0}, r);
		assertEquals(0, m.scrollOffset);
	}

	@Test
	public void keysMapToTheGamesCodes() {
		assertEquals('2', Resources.keyToAction(-1));
		assertEquals('8', Resources.keyToAction(-2));
		assertEquals('4', Resources.keyToAction(-3));
		assertEquals('6', Resources.keyToAction(-4));
		assertEquals('5', Resources.keyToAction(-5));
		assertEquals('7', Resources.keyToAction('7'));
		assertEquals('#', Resources.keyToAction('#'));
	}

	// a menu map that shows no panel yet takes a jump: the main menu's target 1 is node 0
	@Test
	public void mapJumpsBeforeItShowsAPanel() {
		// Every Widget method returns null, so the map has no panel to show.
		Widget none = (Widget)Proxy.newProxyInstance(Widget.class.getClassLoader(), new Class[] {Widget.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		AnimatedMap map = new AnimatedMap(0x350000, none);
		map.jump(1);
		assertEquals(0, map.nextCursor);
	}
}
