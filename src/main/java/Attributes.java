import java.util.Hashtable;

/**
 * A trophy of an avatar: an entry of the server's inventory, or one earned in
 * the bowling game, made from its tag.
 */
public final class Attributes {

	/** tag, used, count, name and desc. */
	Hashtable values;

	public Attributes(Hashtable entry) {
		values = entry;
	}

	public Attributes(int tag) {
		String name = EventHandler.getLabelText(tag);
		String desc = EventHandler.getDescText(tag);
		values = new Hashtable();
		values.put("tag", new Integer(tag));
		values.put("used", new Integer(0));
		values.put("count", new Integer(1));
		// A tag with no label text of its own takes its name and description from the Cafe's
		// trophies. A new trophy starts with used 0 and count 1.
		values.put("name", name != null ? name : CafeManager.getTrophyName(tag));
		values.put("desc", desc != null ? desc : CafeManager.getTrophyDescription(tag));
	}

	public final String getName() {
		return (String)values.get("name");
	}

	public final int getTag() {
		return ((Integer)values.get("tag")).intValue();
	}
}
