import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import static org.junit.Assert.*;

public class CookieHttpClientTest {

	// the Cafe's wire format: every kind of value it exchanges comes back
	@Test
	public void serializeThenDeserializeKeepsEveryKind() {
		Hashtable nested = new Hashtable();
		nested.put("sc", new Integer(12));
		Hashtable member = new Hashtable();
		member.put("name", "Ann");
		Vector ava = new Vector();
		ava.addElement(member);
		ava.addElement(new Hashtable());
		Hashtable t = new Hashtable();
		t.put("retc", new Integer(-3));
		t.put("tok", "a\u00e9b");
		t.put("var", Boolean.TRUE);
		t.put("*chain*", new String[] {"/cafe/getCafe", "/misc/getHotChocolate"});
		t.put("PT-SC", new Integer[] {new Integer(5), new Integer(70000)});
		t.put("pr", nested);
		t.put("ava", ava);

		Hashtable r = CookieHttpClient.deserialize(CookieHttpClient.serialize(t));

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
}
