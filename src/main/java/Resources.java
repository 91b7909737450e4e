import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform's resources and services.
 *
 * Resource id N (pack << 16 | entry; -1 is none) is read from the class path as
 * /res/xxxxxx.png (an image) or /res/xxxxxx.hex (binary data written as hex pairs),
 * xxxxxx being N in six hex digits. Strings are the lines xxxxxx=text of
 * /res/strings.txt. Settings are the MIDlet properties DCStrike-n.
 */
public final class Resources {

	/** The MIDlet, the canvas it is drawn on and the Graphics of the frame being drawn (set by Device). */
	static MIDlet midlet;
	static Canvas canvas;
	static Graphics graphics;

	private static Hashtable strings;

	/** Soft-key commands: command -> {label string id, kind}. */
	private static Hashtable commands = new Hashtable();

	/** The font of the soft-key labels. */
	static BitmapFont font;

	private static Player player;
	private static int volume = 2;

	private static String path(int id, String ext) {
		String s = Integer.toHexString(id);
		while (s.length() < 6)
			s = "0" + s;
		return "/res/" + s + ext;
	}

	private static byte[] readAll(String name) {
		try {
			InputStream in = Resources.class.getResourceAsStream(name);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The bytes of a resource; null when it is missing. */
	public static byte[] readBytes(int id) {
		if (id == -1)
			return null;
		byte[] text = readAll(path(id, ".hex"));
		if (text == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int digit = -1;
		for (int i = 0; i < text.length; i++) {
			char c = (char)text[i];
			if (c == '#') {
				while (i < text.length && text[i] != '\n')
					i++;
				continue;
			}
			int d = Character.digit(c, 16);
			if (d < 0)
				continue;
			if (digit < 0) {
				digit = d;
			} else {
				out.write(digit << 4 | d);
				digit = -1;
			}
		}
		return out.toByteArray();
	}

	public static DataInputStream openStream(int id) {
		byte[] data = readBytes(id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static Image getImage(int id) {
		byte[] png = id == -1 ? null : readAll(path(id, ".png"));
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(int id) {
		if (strings == null) {
			strings = new Hashtable();
			byte[] b = readAll("/res/strings.txt");
			String all = "";
			try {
				all = new String(b, "UTF-8");
			} catch (Exception e) {
			}
			for (int p = 0, end; p < all.length(); p = end + 1) {
				if ((end = all.indexOf('\n', p)) == -1)
					end = all.length();
				String line = all.substring(p, end);
				if (line.length() > 7 && line.charAt(6) == '=')
					strings.put(new Integer(Integer.parseInt(line.substring(0, 6), 16)), line.substring(7));
			}
		}
		return (String)strings.get(new Integer(id));
	}

	public static String getText(int id) {
		return getString(id);
	}

	/** Text that follows the upsell's message (n is its string entry in pack 0x0E). */
	public static String getAltText(int n) {
		return getString(0xE0000 | n);
	}

	/** A symbol appended to a label (n is its string entry in pack 0x0F). */
	public static String getSymbol(int n) {
		return getString(0xF0000 | n);
	}

	/** Replaces {0}, {1}... in fmt with the arguments. */
	public static String format(String fmt, String[] args) {
		if (fmt == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fmt.length(); i++) {
			char c = fmt.charAt(i);
			int close = fmt.indexOf('}', i);
			if (c == '{' && close > i + 1) {
				try {
					int n = Integer.parseInt(fmt.substring(i + 1, close));
					if (n < args.length) {
						sb.append(args[n]);
						i = close;
						continue;
					}
				} catch (NumberFormatException e) {
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String getSetting(int n) {
		return midlet == null ? null : midlet.getAppProperty("DCStrike-" + n);
	}

	/** The device's two-letter language, "xx" when unknown. */
	public static String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		return locale == null || locale.length() < 2 ? "xx" : locale.substring(0, 2).toLowerCase();
	}

	/** Reads record store name; null when it does not exist. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes record store name; null data deletes it. */
	public static void writeRecord(String name, byte[] data, int flag) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	/** The game's key: '2' up, '8' down, '4' left, '6' right, '5' fire; digits, '*' and '#' as they are. */
	public static int keyToAction(int key) {
		if (key >= '0' && key <= '9' || key == '*' || key == '#')
			return key;
		try {
			switch (canvas.getGameAction(key)) {
				case Canvas.UP:
					return '2';
				case Canvas.DOWN:
					return '8';
				case Canvas.LEFT:
					return '4';
				case Canvas.RIGHT:
					return '6';
				case Canvas.FIRE:
					return '5';
			}
		} catch (Exception e) {
		}
		return key;
	}

	public static int screenWidth() {
		return getScreenWidth();
	}

	public static int screenHeight() {
		return getScreenHeight();
	}

	/** Height of the soft-key bar at the bottom of the screen. */
	public static int getBottomBarHeight() {
		return (font == null ? Font.getDefaultFont().getHeight() : font.getHeight()) + 4;
	}

	public static void setFont(BitmapFont f) {
		font = f;
	}

	/** Registers soft-key command cmd with its label string and kind (2 is back). */
	public static void showOption(int cmd, int labelId, Image icon, int kind) {
		commands.put(new Integer(cmd), new int[] {labelId, kind});
	}

	/** The label of command cmd, or null. */
	public static String getLabel(int cmd) {
		int[] c = (int[])commands.get(new Integer(cmd));
		return c == null ? null : getString(c[0]);
	}

	public static int getKind(int cmd) {
		int[] c = (int[])commands.get(new Integer(cmd));
		return c == null ? -1 : c[1];
	}

	/** Plays sound resource id loops times (-1 for ever). */
	public static void playSound(int id, int loops) {
		stopSound();
		byte[] data = readBytes(id);
		if (data == null || volume == 0)
			return;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'M' ? "audio/midi" : "audio/x-wav");
			player.realize();
			player.setLoopCount(loops == 0 ? 1 : loops);
			setVolume(volume);
			player.start();
		} catch (Throwable t) {
			player = null;
		}
	}

	public static void stopSound() {
		try {
			if (player != null)
				player.close();
		} catch (Throwable t) {
		}
		player = null;
	}

	/** Volume level 0 (off) to 3. */
	public static void setVolume(int level) {
		volume = level;
		try {
			if (player != null)
				((VolumeControl)player.getControl("VolumeControl")).setLevel(level * 33);
		} catch (Throwable t) {
		}
	}

	public static int getVolume() {
		return volume;
	}

	/** The ball has stopped: a short rumble. */
	public static void onRollEnd() {
		Display.getDisplay(midlet).vibrate(200);
	}

	/** Drawing starts again from the screen's origin... */
	public static void resetDrawState() {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	/** ...over the whole screen. */
	public static void updateDrawState() {
		graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
	}
}
