/*
 * Stand-in for the Cafe's server, which can't be had: a plain server on loopback that answers
 * every request DCStrike's CafeManager makes, from state it keeps in memory (accounts and their
 * tokens, parties and their members, profiles, chips, trophies, leaderboards). Requests and
 * answers are Hashtables in the game's binary format (CookieHttpClient.serialize).
 *
 * Start it (after mvn test-compile):
 *   java -cp target/classes:target/test-classes:target/microemulator-2.0.4.jar CafeServer 8080
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CafeServer implements HttpHandler {

	static final String BASE = "/services/adapter/1078";
	static final int MAX_MEMBERS = 30;

	private final Hashtable accounts = new Hashtable();	// name -> Account
	private final Hashtable tokens = new Hashtable();	// token -> Account
	private final Vector parties = new Vector();		// Party
	private final Random random = new Random();
	private HttpServer server;

	/** The Cookie header of the last request, and the cookie this server hands out. */
	String lastCookie;
	private final String cookie = "cafe=" + Integer.toHexString(new Random().nextInt() & 0xFFFF);

	/** The trophy catalogue: tag, "Title=Description", image index. */
	static final Object[][] TROPHIES = {
		{new Integer(21803), "100 Club=Score over 100 points.", "7"},
		{new Integer(21804), "Turkey=Three strikes in a row.", "11"},
		{new Integer(21805), "Local Hero=All five challenges of a location.", "6"},
		{new Integer(21806), "200 Club=Score 200 points.", "14"},
		{new Integer(21807), "Score Master=The score challenge of every location.", "19"},
		{new Integer(21808), "Regular=Eight hours of bowling.", "17"},
		{new Integer(21809), "Perfect Game=Score 300 points.", "21"},
		{new Integer(30001), "Party Animal=Joined a party.", "1"},
	};

	static final String HOT_TEXT = "Hot Chocolate: the Cafe's bowling night is on Friday!";
	static final String HOT_LABEL = "Cafe news";
	static final String HOT_LINK = "http://localhost:8080/news";

	static class Account {
		String name, pin, token;
		Hashtable profile;	// name, props, inv
		Party party;
		int lastReport;		// the last update counter reported with its token
		int chips;			// chips reported in all
	}

	static class Party {
		int id, score;
		String name, passcode;
		boolean open;		// a public party anybody may join
		Vector members = new Vector();	// Account
	}

	public static void main(String[] args) throws Exception {
		new CafeServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Cafe stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
	}

	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange x) {
		try {
			lastCookie = x.getRequestHeaders().getFirst("Cookie");
			InputStream in = x.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				body.write(buf, 0, n);
			String path = x.getRequestURI().getPath();
			Hashtable answer;
			if (!path.startsWith(BASE) || body.size() < 5) {
				answer = error(1, "Bad request");
			} else {
				Hashtable request = CookieHttpClient.deserialize(body.toByteArray());
				synchronized (this) {
					answer = answer(path.substring(BASE.length()), request);
				}
			}
			byte[] out = CookieHttpClient.serialize(answer);
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			x.getResponseHeaders().set("Set-Cookie", cookie + "; Path=/");
			x.sendResponseHeaders(200, out.length);
			OutputStream os = x.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	/** One request, or a chain of them (a "*chain*" of paths, sent to /account/login). */
	Hashtable answer(String path, Hashtable request) {
		String[] chain = (String[])request.get("*chain*");
		if (chain == null)
			return serve(path, request);
		Hashtable all = ok();
		for (int i = 0; i < chain.length; i++)
			all.put(chain[i], serve(chain[i], request));
		return all;
	}

	Hashtable serve(String path, Hashtable q) {
		if (path.equals("/reg/newAccount"))
			return newAccount(q);
		if (path.equals("/account/login"))
			return login(q);
		if (path.equals("/misc/getHotChocolate"))
			return hotChocolate(ok());
		if (path.equals("/cafe/getTrophyNames"))
			return trophyNames();
		Account a = (Account)tokens.get(q.get("tok") == null ? "" : q.get("tok"));
		if (a == null)
			return error(3, "Please log in again");
		if (path.equals("/avatar/createAvatar")) {
			a.profile = withScore(copy((Hashtable)q.get("prof")), 0);
			Hashtable r = ok();
			r.put("prof", profileOf(a));
			r.put("name", a.name);
			return r;
		}
		if (path.equals("/avatar/getAvatar")) {
			Hashtable r = ok();
			r.put("prof", profileOf(a));
			return r;
		}
		if (path.equals("/avatar/updateAvatar")) {
			Hashtable change = (Hashtable)((Hashtable)q.get("prof")).get("change");
			int score = scoreOf(a);
			a.profile = withScore(copy(change), score);
			return ok();
		}
		if (path.equals("/cafe/createCafe")) {
			Party p = newParty((String)q.get("name"), false);
			join(a, p);
			return cafe(a);
		}
		if (path.equals("/cafe/joinCafe")) {
			String code = (String)q.get("passcode");
			Party p = null;
			for (int i = 0; i < parties.size(); i++) {
				Party o = (Party)parties.elementAt(i);
				if (code != null ? code.equalsIgnoreCase(o.passcode) : o.open && o.members.size() < MAX_MEMBERS)
					p = o;
			}
			if (p == null && code != null)
				return error(5, "There is no party with the passcode " + code);
			if (p == null)
				p = newParty("Public party " + (parties.size() + 1), true);
			if (p.members.size() >= MAX_MEMBERS && !p.members.contains(a))
				return error(6, "The party is full");
			join(a, p);
			return cafe(a);
		}
		if (path.equals("/cafe/getCafe")) {
			if (a.party == null)
				return error(4, "You are not in a party");
			return cafe(a);
		}
		if (path.equals("/stats/reportStats"))
			return report(a, q);
		if (path.equals("/stats/getLeaderBoardList")) {
			Hashtable r = ok();
			Vector lb = new Vector();
			lb.addElement(board("PT", "Party chips"));
			lb.addElement(board("LT", "Lifetime chips"));
			r.put("lb", lb);
			return r;
		}
		if (path.equals("/stats/getLeaderBoard"))
			return leaderBoards(a, q);
		return error(1, "Unknown service " + path);
	}

	private Hashtable newAccount(Hashtable q) {
		String name = (String)q.get("accountName");
		String unique = name;
		for (int n = 2; accounts.get(unique) != null; n++)
			unique = name + n;
		Account a = new Account();
		a.name = unique;
		a.pin = (String)q.get("pin");
		accounts.put(unique, a);
		Hashtable r = ok();
		r.put("tok", token(a));
		if (!unique.equals(name))
			r.put("un", unique);
		return r;
	}

	private Hashtable login(Hashtable q) {
		Account a = (Account)accounts.get(q.get("un") == null ? "" : q.get("un"));
		if (a == null || !a.pin.equals(q.get("pin")))
			return error(2, "Wrong name or PIN");
		Hashtable r = ok();
		r.put("tok", token(a));
		return r;
	}

	private String token(Account a) {
		if (a.token != null)
			tokens.remove(a.token);
		a.token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		// the client counts its reports from 1 at each log in
		a.lastReport = 0;
		tokens.put(a.token, a);
		return a.token;
	}

	private Party newParty(String name, boolean open) {
		Party p = new Party();
		p.id = parties.size() + 1;
		p.name = name == null || name.length() == 0 ? "Party " + p.id : name;
		p.open = open;
		do {
			p.passcode = Integer.toString(1000 + random.nextInt(9000));
		} while (partyOf(p.passcode) != null);
		parties.addElement(p);
		return p;
	}

	private Party partyOf(String passcode) {
		for (int i = 0; i < parties.size(); i++)
			if (((Party)parties.elementAt(i)).passcode.equals(passcode))
				return (Party)parties.elementAt(i);
		return null;
	}

	private void join(Account a, Party p) {
		if (a.party != null)
			a.party.members.removeElement(a);
		a.party = p;
		if (!p.members.contains(a))
			p.members.addElement(a);
	}

	/** The party record: id, passcode, name, properties and the other members' profiles. */
	private Hashtable cafe(Account a) {
		Party p = a.party;
		Hashtable r = ok();
		r.put("cafeid", new Integer(p.id));
		r.put("passcode", p.passcode);
		r.put("name", p.name);
		Hashtable pr = new Hashtable();
		pr.put("sc", new Integer(p.score));
		pr.put("nt", new Integer(1 + p.members.size() / 4));
		pr.put("le", new Integer(1 + p.score / 1000));
		r.put("pr", pr);
		Vector ava = new Vector();
		for (int i = 0; i < p.members.size(); i++) {
			Account m = (Account)p.members.elementAt(i);
			if (m != a && m.profile != null)
				ava.addElement(profileOf(m));
		}
		r.put("ava", ava);
		return r;
	}

	private Hashtable report(Account a, Hashtable q) {
		int count = ((Integer)q.get("ucnt")).intValue();
		if (count <= a.lastReport)
			return error(11, "These chips were reported already");
		a.lastReport = count;
		int chips = ((Integer)q.get("chips")).intValue();
		a.chips += chips;
		if (a.profile != null) {
			// the chips go to the score and the purse
			Hashtable props = (Hashtable)withScore(a.profile, scoreOf(a) + chips).get("props");
			props.put("sfg", new Integer(((Integer)props.get("sfg")).intValue() + chips));
		}
		if (a.party != null)
			a.party.score += chips;
		return ok();
	}

	/** The boards asked for: the top 5 and the 3 around the player, as columns rank, user, score. */
	private Hashtable leaderBoards(Account a, Hashtable q) {
		int top = ((Integer)q.get("maxtop")).intValue(), adj = ((Integer)q.get("maxadj")).intValue();
		Hashtable tables = new Hashtable();
		String csv = (String)q.get("table");
		for (int from = 0; csv != null && from < csv.length(); ) {
			int to = csv.indexOf(',', from);
			if (to < 0)
				to = csv.length();
			String nm = csv.substring(from, to);
			from = to + 1;
			Vector names = new Vector(), scores = new Vector();
			String me = nm.equals("PT") ? (a.party == null ? null : a.party.name) : a.name;
			if (nm.equals("PT")) {
				for (int i = 0; i < parties.size(); i++)
					rank(names, scores, ((Party)parties.elementAt(i)).name, ((Party)parties.elementAt(i)).score);
			} else {
				for (Enumeration e = accounts.elements(); e.hasMoreElements(); ) {
					Account o = (Account)e.nextElement();
					rank(names, scores, o.name, o.chips);
				}
			}
			int mine = names.indexOf(me);
			Vector rows = new Vector();
			for (int i = 0; i < names.size(); i++)
				if (i < top || mine >= 0 && Math.abs(i - mine) <= adj / 2)
					rows.addElement(new Integer(i));
			Integer[] rank = new Integer[rows.size()], score = new Integer[rows.size()];
			String[] user = new String[rows.size()];
			for (int r = 0; r < rows.size(); r++) {
				int i = ((Integer)rows.elementAt(r)).intValue();
				rank[r] = new Integer(i + 1);
				user[r] = (String)names.elementAt(i);
				score[r] = (Integer)scores.elementAt(i);
			}
			Vector columns = new Vector();
			columns.addElement(column("rank", rank));
			columns.addElement(column("user", user));
			columns.addElement(column(nm + "-SC", score));
			Hashtable t = new Hashtable();
			t.put("userrank", new Integer(mine + 1));
			t.put("table", columns);
			t.put("rows", new Integer(rows.size()));
			t.put("cols", new Integer(3));
			tables.put(nm, t);
		}
		Hashtable r = hotChocolate(ok());
		r.put("tables", tables);
		return r;
	}

	/** Inserts name with score into the lists kept highest first. */
	private static void rank(Vector names, Vector scores, String name, int score) {
		int i = 0;
		while (i < scores.size() && ((Integer)scores.elementAt(i)).intValue() >= score)
			i++;
		names.insertElementAt(name, i);
		scores.insertElementAt(new Integer(score), i);
	}

	private static Hashtable column(String key, Object values) {
		Hashtable c = new Hashtable();
		c.put(key, values);
		return c;
	}

	private static Hashtable board(String nm, String title) {
		Hashtable b = new Hashtable();
		b.put("nm", nm);
		b.put("tl", title);
		b.put("gid", new Integer(1));
		return b;
	}

	private Hashtable trophyNames() {
		Vector tro = new Vector();
		for (int i = 0; i < TROPHIES.length; i++) {
			Hashtable t = new Hashtable();
			t.put("tag", TROPHIES[i][0]);
			t.put("name", TROPHIES[i][1]);
			t.put("desc", TROPHIES[i][2]);
			tro.addElement(t);
		}
		Hashtable r = ok();
		r.put("tro", tro);
		return r;
	}

	private static Hashtable hotChocolate(Hashtable r) {
		r.put("hotc", HOT_TEXT);
		r.put("hclabel", HOT_LABEL);
		r.put("hclink", HOT_LINK);
		return r;
	}

	/** The profile with its name, as the client reads it. */
	private static Hashtable profileOf(Account a) {
		Hashtable p = copy(a.profile);
		p.put("name", a.name);
		Hashtable props = (Hashtable)p.get("props");
		if (props.get("ta") == null)
			props.put("ta", "0000000000000000000000000");
		if (props.get("gr") == null)
			props.put("gr", "");
		if (p.get("inv") == null)
			p.put("inv", new Vector());
		return p;
	}

	private static int scoreOf(Account a) {
		Hashtable props = a.profile == null ? null : (Hashtable)a.profile.get("props");
		return props == null || props.get("scr") == null ? a.chips : ((Integer)props.get("scr")).intValue();
	}

	/** The profile keeps its score (scr), which the client never uploads. */
	private static Hashtable withScore(Hashtable profile, int score) {
		Hashtable props = copy((Hashtable)profile.get("props"));
		props.put("scr", new Integer(score));
		profile.put("props", props);
		return profile;
	}

	private static Hashtable copy(Hashtable t) {
		Hashtable c = new Hashtable();
		for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
			Object k = e.nextElement();
			c.put(k, t.get(k));
		}
		return c;
	}

	private static Hashtable ok() {
		Hashtable r = new Hashtable();
		r.put("retc", new Integer(0));
		return r;
	}

	private static Hashtable error(int code, String msg) {
		Hashtable r = new Hashtable();
		r.put("retc", new Integer(code));
		r.put("msg", msg);
		return r;
	}
}
