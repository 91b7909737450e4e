import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

/** The Cafe, from the main menu, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeTest {

	/**
	 * The tests run by name, a_ to h_, and share these fields. Each test builds on the account,
	 * party, passcode and bob that the earlier tests left behind.
	 */
	static CafeServer server;
	static GameMenuController menu;
	static CafeManager cafe;
	static String passcode;
	static CafeManager bob;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = new CafeServer();
		server.start(port);
		// the settings of dcstrike.jad, with the Cafe's server on this port
		String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("dcstrike.jad")), "UTF-8");
		FileOutputStream out = new FileOutputStream("target/cafe.jad");
		// ".*" does not match a line break, so only the value of the DCStrike-13 line is replaced.
		out.write(jad.replaceAll("DCStrike-13: .*", "DCStrike-13: http://127.0.0.1:" + port).getBytes("UTF-8"));
		out.close();
		App.startToMainMenu("target/cafe.jad");
		menu = ResourceHelper.app;
		cafe = menu.cafe;
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** From the main menu to the Cafe's menu, then its row. */
	private static void cafeRow(int menuNode, int row) throws Exception {
		// Goes through the main menu (node 0, row 1) only when the Cafe's menu is not already
		// shown.
		if (!App.at(menuNode)) {
			App.waitFor(0);
			App.select(1);
			App.key(App.FIRE);
			App.waitFor(menuNode);
		}
		App.select(row);
		App.key(App.FIRE);
	}

	/** The text of the Cafe's shown screen. */
	private static String shown() throws Exception {
		App.waitFor(GameMenuController.INFO);
		return menu.info.texts[0];
	}

	/** Plays a second account's requests, as its CafeManager runs them. */
	private static void run(CafeManager other) throws Exception {
		// Polls the other account's manager every 20 ms until update reports 5, and fails after 10
		// s.
		for (long end = System.currentTimeMillis() + 10000; other.update(40) != 5; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}

	@Test
	public void a_demoPartyLeftForTheSignInMenu() throws Exception {
		// the demo party, its tour seen
		menu.tourDone = true;
		cafeRow(GameMenuController.CAFE_OUT, 2);
		for (long end = System.currentTimeMillis() + 20000; !App.at(GameMenuController.ROOM) || Device.softKeys[1] != 5; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		// "-" is the PIN while only the demo party is joined; b_ asserts it is replaced.
		assertEquals("-", cafe.getPin());
		// Back: the Cafe's menu offers Register and Log in again
		App.key(App.SOFT_RIGHT);
		App.waitFor(GameMenuController.CAFE_OUT);
		// a wrong name or PIN: its message waits for a key, then Register and Log in are still offered
		cafeRow(GameMenuController.CAFE_OUT, 1);
		App.type("nobody");
		App.type("1111");
		App.waitFor(GameMenuController.CAFE_WAIT);
		// FIRE is pressed again every 200 ms, because the message waits for a key and may not be
		// up when the first key arrives.
		for (long end = System.currentTimeMillis() + 20000; App.at(GameMenuController.CAFE_WAIT); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end);
			App.key(App.FIRE);
		}
		App.waitFor(GameMenuController.CAFE_OUT);
	}

	@Test
	public void b_registerThenLogInAgain() throws Exception {
		// the new account replaces the demo session
		cafeRow(GameMenuController.CAFE_OUT, 0);
		App.type("ann");
		String account = shown();
		String pin = cafe.getPin();
		assertNotEquals("-", pin);
		// "\\n" in these strings is a backslash followed by n, not a line break; the Cafe's texts
		// hold it in that form.
		assertTrue(account.startsWith("Name: ann\\nPIN: " + pin));
		assertTrue(cafe.isInParty());
		// the server's cookie goes back with the later requests
		assertTrue(server.lastCookie.startsWith("cafe="));
		App.key(App.SOFT_RIGHT);
		// a new install: the session is gone; name and PIN log in again
		App.serially(new Runnable() {
			public void run() {
				cafe.clearSession();
			}
		});
		App.key(App.SOFT_RIGHT);
		cafeRow(GameMenuController.CAFE_OUT, 1);
		App.type("ann");
		App.type(pin);
		App.waitFor(GameMenuController.CAFE_IN);
		assertEquals("ann", cafe.getPlayerAvatar().getName());
	}

	@Test
	public void c_partyCreatedJoinedByPasscodePublicAndRecent() throws Exception {
		cafeRow(GameMenuController.CAFE_IN, 6);
		App.type("Bowlers");
		assertTrue(shown().endsWith("Party: Bowlers\\nPasscode to share: " + cafe.getPasscode()));
		passcode = cafe.getPasscode();
		App.key(App.SOFT_RIGHT);
		// bob joins with the passcode
		bob = new CafeManager(menu);
		bob.createAccount("bob");
		run(bob);
		bob.joinParty(passcode);
		run(bob);
		assertEquals("Bowlers", bob.getCafeName());
		assertEquals("ann", bob.getAvatars()[0].getName());
		// ann's news after her next refresh: bob has joined
		cafeRow(GameMenuController.CAFE_IN, 1);
		App.waitFor(GameMenuController.CAFE_IN);
		cafeRow(GameMenuController.CAFE_IN, 4);
		assertTrue(shown().startsWith("bob joined the party.\\n"));
		App.key(App.SOFT_RIGHT);
		// ann goes to a public party, then back to her recent one
		cafeRow(GameMenuController.CAFE_IN, 8);
		App.waitFor(GameMenuController.CAFE_IN);
		assertTrue(cafe.getCafeName().startsWith("Public party"));
		cafeRow(GameMenuController.CAFE_IN, 9);
		App.waitFor(GameMenuController.INFO);
		App.select(1);
		App.key(App.FIRE);
		App.waitFor(GameMenuController.CAFE_IN);
		assertEquals("Bowlers", cafe.getCafeName());
		// goals: a party created and one rejoined
		assertEquals(1, cafe.getPlayerAvatar().getCreateFlag());
		assertEquals(1, cafe.getPlayerAvatar().getRejoinFlag());
	}

	@Test
	public void d_bowlingGameSyncedToTheParty() throws Exception {
		// what BowlingGame hands on at the end of a game: chips and a trophy; they are kept at once
		final int[] purse = new int[1];
		App.serially(new Runnable() {
			public void run() {
				ResourceHelper.app.addTrophy(21803);
				ResourceHelper.app.addChips(150);
				// and, as the shop does, a hat bought and worn
				cafe.getPlayerAvatar().tryPurchase(6, 1);
				cafe.getPlayerAvatar().setTopByte(6, 1);
				purse[0] = cafe.getPlayerAvatar().getPoints();
			}
		});
		// A fresh manager loading the "cafe" record shows the chips were stored before any sync.
		CafeManager kept = new CafeManager(menu);
		kept.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(Resources.readRecord("cafe"))));
		assertEquals(150, kept.getTotalChips());
		// the sync credits them to the score and the purse
		cafeRow(GameMenuController.CAFE_IN, 1);
		App.waitFor(GameMenuController.CAFE_IN);
		assertEquals(150, cafe.getPlayerAvatar().getScore());
		// The purse after buying the hat, plus the 150 chips.
		assertEquals(purse[0] + 150, cafe.getPlayerAvatar().getPoints());
		assertEquals(150, cafe.getPartyScore());
		assertEquals(21803, ((Attributes)cafe.getPlayerAvatar().listEntries().elementAt(0)).getTag());
		// bob sees them in the party
		bob.syncAllStats();
		run(bob);
		GameSave ann = bob.getAvatars()[0];
		assertEquals(150, ann.getScore());
		assertEquals(21803, ((Attributes)ann.listEntries().elementAt(0)).getTag());
		assertTrue(ann.isBitSet(6, 1));
		// and in bob's party news
		assertTrue(bob.getChangeLog().contains("ann got Hat 2."));
		assertTrue(bob.getChangeLog().contains("ann won the trophy 100 Club."));
		// the session is kept across restarts
		CafeManager again = new CafeManager(menu);
		again.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(Resources.readRecord("cafe"))));
		assertTrue(again.isInParty());
		assertEquals("Bowlers", again.getCafeName());
		assertEquals(150, again.getPlayerAvatar().getScore());
		// bob's second install: its reports count from 1 again, and are taken
		bob.addPendingChips(20);
		bob.syncAllStats();
		run(bob);
		String pin = bob.getPin();
		bob = new CafeManager(menu);
		bob.loginAccount("bob", pin);
		run(bob);
		bob.addPendingChips(30);
		bob.syncAllStats();
		run(bob);
		// 20 from the first install plus 30 from the second makes 50, so neither report was
		// dropped as a duplicate.
		assertEquals(50, bob.getPlayerAvatar().getScore());
	}

	@Test
	public void e_leaderboards() throws Exception {
		cafeRow(GameMenuController.CAFE_IN, 2);
		App.waitFor(GameMenuController.INFO);
		assertEquals("Lifetime chips", menu.info.texts[2]);
		App.select(2);
		App.key(App.FIRE);
		// Waits up to 5 s for the board's text to arrive.
		for (long end = System.currentTimeMillis() + 5000; menu.info.texts[0] == null; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		assertEquals("1 ann: 150 \\n2 bob: 50 \\n", menu.info.texts[0]);
		App.key(App.SOFT_RIGHT);
	}

	@Test
	public void f_hotChocolateAndPartyChat() throws Exception {
		// the ticker's text comes from the server, with its link
		assertEquals(CafeServer.HOT_TEXT, CafeManager.getHotChocolateText());
		cafeRow(GameMenuController.CAFE_IN, 10);
		assertEquals(CafeServer.HOT_TEXT, shown());
		assertEquals(CafeServer.HOT_LABEL, menu.info.texts[1]);
		App.key(App.SOFT_RIGHT);
		// bob says hi; ann writes, which syncs: both are in her chat
		bob.getPlayerAvatar().addChatMessage("hi ann");
		bob.syncAllStats();
		run(bob);
		cafeRow(GameMenuController.CAFE_IN, 5);
		App.waitFor(GameMenuController.INFO);
		App.key(App.SOFT_LEFT);
		MenuItem before = menu.info;
		App.type("hello");
		// the sync's wait screen, then the chat again
		for (long end = System.currentTimeMillis() + 20000; menu.info == before; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		String chat = shown();
		assertTrue(chat, chat.indexOf("bob: hi ann\\n") >= 0 && chat.endsWith("ann: hello\\n"));
		assertEquals(1, cafe.getPlayerAvatar().getChatFlag());
		App.key(App.SOFT_RIGHT);
		// in ann's new party, the chat has none of the Bowlers' lines
		cafeRow(GameMenuController.CAFE_IN, 6);
		App.type("Strikers");
		shown();
		App.key(App.SOFT_RIGHT);
		cafeRow(GameMenuController.CAFE_IN, 5);
		chat = shown();
		assertTrue(chat, chat == null || chat.length() == 0);
		App.key(App.SOFT_RIGHT);
	}

	@Test
	public void g_serverDownEndsInTheErrorPopup() throws Exception {
		// The server stays down for h_ as well, which runs after this test.
		server.stop();
		cafeRow(GameMenuController.CAFE_IN, 1);
		// The error popup is the wait node with left soft key 1.
		for (long end = System.currentTimeMillis() + 10000; !App.at(GameMenuController.CAFE_WAIT) || Device.softKeys[0] != 1; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		App.key(App.SOFT_LEFT);
		App.waitFor(GameMenuController.CAFE_IN);
	}

	@Test
	public void h_hotChocolateLinkOpens() throws Exception {
		cafeRow(GameMenuController.CAFE_IN, 10);
		App.waitFor(GameMenuController.INFO);
		App.select(1);
		App.key(App.FIRE);
		// the link opens and the game closes
		for (long end = System.currentTimeMillis() + 5000; !App.app.quitRequested; Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
	}
}
