/*
 * Drives the offline demo party from the main menu through the café into the party room, pressing
 * keys and checking game state through fields. The tests run in name order and share static state.
 * `a_` records the player's avatar in `me`, and later tests use it. Each test ends back in room
 * state 0, which the next test expects. Because the app runs by itself, every wait polls against a
 * deadline.
 */
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

/** The party room of the offline demo party, from the main menu, as a user drives it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyRoomTest {

	/**
	 * Static fields persist from one test method to the next. This only works because of the fixed
	 * method order.
	 */
	static GameMenuController menu;
	static PartyGameEngine room;
	static GameSave me;

	@BeforeClass
	public static void start() throws Exception {
		App.startToMainMenu("dcstrike.jad");
		menu = ResourceHelper.app;
		room = menu.party;
	}

	/** Waits until the room is shown in state. */
	private static void roomIn(int state) throws Exception {
		// Polls every 20 ms for up to 20 s. Both the screen (ROOM) and roomState must match. On
		// timeout, the error reports the state actually reached.
		for (long end = System.currentTimeMillis() + 20000; !App.at(GameMenuController.ROOM) || menu.roomState != state; Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not in the room's state " + state + " but " + menu.roomState);
	}

	/** Moves the room's cursor to the middle of the place at tile (x, y). */
	private static void pointAt(int x, int y) throws Exception {
		// The scroll fields are private, so they are set by reflection. They hold pixels shifted
		// left by 8 bits. For example, tile 9,3 gives x = (9*32+24)<<8 = 312<<8 = 79872 and y =
		// (3*32+8)<<8 = 104<<8 = 26624.
		Field sx = PartyGameEngine.class.getDeclaredField("scrollX"), sy = PartyGameEngine.class.getDeclaredField("scrollY");
		sx.setAccessible(true);
		sy.setAccessible(true);
		sx.setInt(room, (x * 32 + 24) << 8);
		sy.setInt(room, (y * 32 + 8) << 8);
		Thread.sleep(300);
	}

	/** Browses the members until the focused one is who, and chooses it. */
	private static void choose(GameSave who) throws Exception {
		// `#` opens member browsing, which is state 6. Each step right then moves the focus to the
		// next member. The test fails if the member is not focused within 30 steps.
		App.key('#');
		roomIn(6);
		for (int i = 0; room.getFocusAvatar() != who; i++) {
			assertTrue(i < 30);
			App.key(App.RIGHT);
			Thread.sleep(300);
		}
		App.key(App.FIRE);
	}

	@Test
	public void a_firstVisitTourAndSkippingIt() throws Exception {
		// Main-menu item 1 leads to the café, and café item 2 leads into the room in its tour
		// state, 4. The café is expected to hold 15 avatars.
		App.select(1);
		App.key(App.FIRE);
		App.waitFor(GameMenuController.CAFE_OUT);
		App.select(2);
		App.key(App.FIRE);
		roomIn(4);
		me = menu.cafe.getPlayerAvatar();
		assertEquals(15, menu.cafe.getAvatarCount());
		// Skip goes to the tour's turn to make the avatar
		App.key(App.SOFT_LEFT);
		// Skip leads through several steps. Whenever the left soft key shows command 1, it is
		// pressed again, until the INFO screen appears or 20 s pass.
		for (long end = System.currentTimeMillis() + 20000; !App.at(GameMenuController.INFO); Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end);
			if (Device.softKeys[0] == 1)
				App.key(App.SOFT_LEFT);
		}
		assertTrue(menu.info.texts[1].startsWith("Gender"));
		// Leaving the avatar-making screen returns to the tour, which is pressed through the same
		// way until tourDone. The room then settles in state 0.
		App.key(App.SOFT_RIGHT);
		roomIn(4);
		for (long end = System.currentTimeMillis() + 30000; !menu.tourDone; Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end);
			if (Device.softKeys[0] == 1)
				App.key(App.SOFT_LEFT);
		}
		roomIn(0);
		assertEquals(1, me.getTourFlag());
	}

	@Test
	public void b_placeChosenOpensItsMenuGoalsOnTheHud() throws Exception {
		// the host, at tile 9,3
		pointAt(9, 3);
		// The host's menu shows "Goals" as its second text. The goals text arrives later in
		// texts[0], so the test polls for it for up to 5 s.
		App.key(App.FIRE);
		App.waitFor(GameMenuController.INFO);
		assertEquals("Goals", menu.info.texts[1]);
		App.select(1);
		App.key(App.FIRE);
		for (long end = System.currentTimeMillis() + 5000; menu.info.texts[0] == null; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		// chapter 1: the tour is taken
		assertTrue(menu.info.texts[0], menu.info.texts[0].startsWith("Chapter 1\\n[x] Take the tour\\n"));
		App.key(App.SOFT_RIGHT);
		roomIn(0);
	}

	@Test
	public void c_membersBrowsedAndAProfileCardOpened() throws Exception {
		// This is the fourth café avatar. Choosing it shows its profile card (state 3) with
		// partner set. Two presses of SOFT_RIGHT back out: 3 goes to 6, then 6 goes to 0.
		GameSave member = menu.cafe.getAvatars()[3];
		choose(member);
		roomIn(3);
		assertSame(member, menu.partner);
		App.key(App.SOFT_RIGHT);
		roomIn(6);
		App.key(App.SOFT_RIGHT);
		roomIn(0);
	}

	@Test
	public void d_quizWithAnotherMember() throws Exception {
		choose(menu.cafe.getAvatars()[0]);
		roomIn(3);
		App.key(App.SOFT_LEFT);
		App.waitFor(GameMenuController.INFO);
		// Each question shows more than one text. FIRE answers it, and the test then waits up to 2
		// s for texts[0] to become a different string object (compared with ==). The loop ends
		// once only the result text is left.
		for (long end = System.currentTimeMillis() + 20000; menu.info.texts.length > 1; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			String question = menu.info.texts[0];
			App.key(App.FIRE);
			for (long wait = System.currentTimeMillis() + 2000; question == menu.info.texts[0] && System.currentTimeMillis() < wait; )
				Thread.sleep(20);
		}
		assertTrue(menu.info.texts[0].indexOf("Your score: ") >= 0);
		assertEquals(1, me.getQuizzesPlayed());
		App.key(App.SOFT_RIGHT);
		roomIn(0);
	}

	@Test
	public void e_avatarEditedAndAHatBoughtAndWorn() throws Exception {
		choose(me);
		App.waitFor(GameMenuController.INFO);
		// My avatar: the gender
		App.select(1);
		App.key(App.FIRE);
		App.waitFor(GameMenuController.INFO);
		// FIRE toggles the gender between 0 and 1, which is why the expected value is 1 - gender.
		int gender = me.getGender();
		App.key(App.FIRE);
		assertEquals(1 - gender, me.getGender());
		App.key(App.SOFT_RIGHT);
		roomIn(0);
		// the shop: hats, the second one (35 chips)
		choose(me);
		App.waitFor(GameMenuController.INFO);
		// Shop is item 2 and hats are item 5. Item 2 of the hat list is the 35-chip hat. Buying it
		// should cut the chips by 35, set bit 1 and top byte 1 of save slot 6, and label the item
		// as worn.
		App.select(2);
		App.key(App.FIRE);
		App.waitFor(GameMenuController.INFO);
		App.select(5);
		App.key(App.FIRE);
		Thread.sleep(300);
		App.select(2);
		int chips = me.getPoints();
		App.key(App.FIRE);
		assertEquals(chips - 35, me.getPoints());
		assertTrue(me.isBitSet(6, 1));
		assertEquals(1, me.getTopByte(6));
		assertEquals("Hat 2 (worn)", menu.info.texts[2]);
		App.key(App.SOFT_RIGHT);
		roomIn(0);
	}

	@Test
	public void f_vipSeatInTheSecondChapter() throws Exception {
		// The chapter is changed through App.serially rather than directly from the test thread.
		App.serially(new Runnable() {
			public void run() {
				me.setForcedChapter(1);
			}
		});
		choose(me);
		App.waitFor(GameMenuController.INFO);
		// With chapter index 1 forced, the player's own menu offers "VIP seat" as its sixth text.
		// Choosing it returns to the room with the seat in place.
		assertEquals("VIP seat", menu.info.texts[5]);
		App.select(5);
		App.key(App.FIRE);
		roomIn(0);
		assertTrue(room.hasVipSeat());
	}
}
