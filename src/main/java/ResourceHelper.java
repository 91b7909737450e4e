/**
 * Static helpers that go through the app object held in app, which must be set before use: font
 * lookup, one-argument string formatting and quitting.
 */
public final class ResourceHelper {
  static GameMenuController app;
  
  public static boolean leaveRequested;
  
  public static boolean gameEnded;
  
  public static BitmapFont getFont(int index) { return app.getFonts()[index]; }
  
  public static String formatString(String fmt, String v) {
    String[] args = new String[1];
    args[0] = v;
    return Resources.format(fmt, args);
  }
  
  public static void quit() {
    // Sets the app's selected index to −2 and raises leaveRequested for other code to poll.
    app.setSelectedIndex(-2);
    leaveRequested = true;
  }
}
