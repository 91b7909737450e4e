import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

public class CookieHttpClientTest {

	// the Cafe's wire format: every kind of value it exchanges comes back
	@Test
	public void serializeThenDeserializeKeepsEveryKind() throws Exception {
		Hashtable nested = new Hashtable();
		nested.put("sc", new Integer(12));
		Hashtable member = new Hashtable();
		member.put("name", "Ann");
		Vector ava = new Vector();
		ava.addElement(member);
		ava.addElement(new Hashtable());
		Hashtable t = new Hashtable();
		t.put("retc", new Integer(-3));
		// A non-ASCII character checks that strings keep their encoding both ways.
		t.put("tok", "a\u00e9b");
		t.put("var", Boolean.TRUE);
		t.put("*chain*", new String[] {"/cafe/getCafe", "/misc/getHotChocolate"});
		// 70000 is more than 16 bits hold, so this checks that int arrays are not cut short.
		t.put("PT-SC", new Integer[] {new Integer(5), new Integer(70000)});
		t.put("pr", nested);
		t.put("ava", ava);

		Hashtable r = CookieHttpClient.deserialize(CookieHttpClient.serialize(t));

		// All seven keys come back, and none are added.
		assertEquals(7, r.size());
		assertEquals(new Integer(-3), r.get("retc"));
		assertEquals("a\u00e9b", r.get("tok"));
		assertEquals(Boolean.TRUE, r.get("var"));
		assertArrayEquals(new String[] {"/cafe/getCafe", "/misc/getHotChocolate"}, (String[]) r.get("*chain*"));
		assertArrayEquals(new Integer[] {new Integer(5), new Integer(70000)}, (Integer[]) r.get("PT-SC"));
		assertEquals(new Integer(12), ((Hashtable) r.get("pr")).get("sc"));
		Vector v = (Vector) r.get("ava");
		assertEquals(2, v.size());
		assertEquals("Ann", ((Hashtable) v.elementAt(0)).get("name"));
		assertTrue(((Hashtable) v.elementAt(1)).isEmpty());
	}

	// a value the serializer writes without payload (type 16) is skipped; the entries after it are kept
	@Test
	public void entriesAfterAValueWithoutPayloadAreKept() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Two entries: "other" of type 16 with no bytes after its type, then "retc" of type 2 with
		// the int 0.
		out.writeByte(1);
		out.writeInt(2);
		out.writeUTF("other");
		out.writeByte(16);
		out.writeUTF("retc");
		out.writeByte(2);
		out.writeInt(0);

		assertEquals(new Integer(0), CookieHttpClient.deserialize(bytes.toByteArray()).get("retc"));
	}

	/** The head of each request a loopback server got, its body's length last; it answers each with answer. */
	private static String serve(final byte[] answer, final Vector heads) throws IOException {
		// Listens on loopback only, with a backlog of 5.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = server.accept();
						DataInputStream in = new DataInputStream(s.getInputStream());
						String head = "";
						int length = 0;
						// readLine drops the line ends, and the empty line after the headers ends
						// the loop. "content-length:" is 15 characters, so the value starts at
						// index 15.
						for (String line; (line = in.readLine()).length() > 0; head += line + "\n")
							if (line.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(line.substring(15).trim());
						// The whole body is read before answering, so the recorded length is what
						// actually arrived.
						in.readFully(new byte[length]);
						// The body length goes last, so a test can check it with endsWith, for
						// example "\n0".
						heads.addElement(head + length);
						s.getOutputStream().write(answer);
						s.close();
					}
				} catch (IOException e) {
				}
			}
		};
		// A daemon thread, so this endless accept loop doesn't keep the JVM running after the
		// tests.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	private static byte[] answer(String headers, byte[] body) {
		// Every line in headers must end in "\r\n"; the final "\r\n" is the blank line before the
		// body.
		byte[] head = ("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n" + headers + "\r\n").getBytes();
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/** Waits until the request is done or failed (or 10 s passed); its state. */
	private static int finish(CookieHttpClient client) throws Exception {
		// States below 2 mean the request is still running. The tests expect 2 for done and 3 for
		// failed.
		for (long end = System.currentTimeMillis() + 10000; client.getState() < 2 && System.currentTimeMillis() < end; Thread.sleep(20))
			;
		return client.getState();
	}

	// each request has its client's language, its own post data (none: none) and only its host's cookies
	@Test
	public void aRequestSendsOnlyItsOwn() throws Exception {
		Hashtable ok = new Hashtable();
		ok.put("retc", new Integer(0));
		Vector heads = new Vector();
		String hostA = serve(answer("Set-Cookie: cafe=1; Path=/\r\n", CookieHttpClient.serialize(ok)), heads);
		String hostB = serve(answer("", CookieHttpClient.serialize(new Hashtable())), heads);
		CookieHttpClient client = new CookieHttpClient("en");
		// An unused client with another language shows that one client's language does not leak
		// into another's requests.
		new CookieHttpClient("fr");

		// A, A, B, A: the first answer from A sets the cookie, the second request to A must send
		// it, and the request to B must not.
		String[] hosts = {hostA, hostA, hostB, hostA};
		for (int i = 0; i < hosts.length; i++) {
			// Only the last request has no post data.
			client.startRequest(hosts[i], "/1078/cafe/getCafe", i < 3 ? ok : null);
			assertEquals(2, finish(client));
		}
		assertEquals(ok, client.getResponse());
		// the client's language; the cookie only to its host; no post data: a GET without body
		assertTrue(heads.toString(), ((String) heads.elementAt(0)).indexOf("Accept-Language: en\n") != -1);
		assertTrue(heads.toString(), ((String) heads.elementAt(1)).indexOf("Cookie: cafe=1") != -1);
		assertTrue(heads.toString(), ((String) heads.elementAt(2)).indexOf("Cookie") == -1);
		assertTrue(heads.toString(), ((String) heads.elementAt(3)).startsWith("GET ") && ((String) heads.elementAt(3)).endsWith("\n0"));
	}

	// an answer cut short is a failed request, not a done one
	@Test
	public void aShortAnswerFails() throws Exception {
		CookieHttpClient client = new CookieHttpClient("en");
		// A body of only three bytes, shorter than any complete table.
		client.startRequest(serve(answer("", new byte[] {1, 0, 0}), new Vector()), "/1078/cafe/getCafe", new Hashtable());

		assertEquals(3, finish(client));
		assertNull(client.getResponse());
	}
}
