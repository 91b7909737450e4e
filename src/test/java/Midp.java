/*
 * Sets up MicroEmulator once per JVM as a MIDP implementation with no window, so tests can run
 * game code headless. The emulator context pairs a no-UI display component with J2SE input,
 * display and fonts. The record store is kept in memory. The game's shared canvas and fonts are
 * set up as the program would set them at startup.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator as the MIDP implementation of the tests (no window). */
public class Midp {

	/**
	 * Non-null once setup has run. Later calls see it and skip the work, so every test class can
	 * call init safely.
	 */
	static Common common;

	static synchronized void init() throws Exception {
		if (common != null)
			return;
		EmulatorContext ctx = new EmulatorContext() {
			DisplayComponent dc = new NoUiDisplayComponent();
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// A name without a leading slash resolves against this anonymous class's package,
			// which is the default package, so it is looked up from the classpath root.
			public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(ctx);
		// Loads the device description from DeviceImpl.DEFAULT_LOCATION through this class's
		// loader and builds it as a J2SEDevice.
		DeviceFactory.setDevice(DeviceImpl.create(ctx, Midp.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// Records live only in memory and are lost when the JVM ends, which is why StartupMenuTest
		// clears the "pc" record before each test instead of relying on a fresh run.
		rms.init(MIDletBridge.getMicroEmulator());
		common.setRecordStoreManager(rms);
		// what the program sets up as it starts: the canvas and the fonts
		Resources.canvas = new Canvas() {
			{
				// Runs in an instance initializer, so the canvas takes the whole display as soon
				// as it is built.
				setFullScreenMode(true);
			}
			// Draws nothing, because the tests check state rather than pixels.
			protected void paint(Graphics g) {
			}
		};
		Font f = Font.getDefaultFont();
		// A single BitmapFont wrapping the MIDP default font is shared by all three font fields.
		MenuItem.defaultFont = MenuItem.defaultTextFont = MenuItem.defaultSmallFont = new BitmapFont(null, null, f, 0, -1);
	}
}
