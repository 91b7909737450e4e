/*
 * Hands out one shared background painter per kind, each created on first request: types 0, 1 and
 * 2 map to their own kind, and any other type maps to kind 3. Painting resets the clip to the full
 * screen and covers the screen width with copies of a tile sprite. Kind 3 then paints the type-2
 * border painter on top. When the extra feature is enabled, kind 1 also draws a scrolling text
 * line whose position lives in a static field shared by all instances. setFonts must run before
 * the first paint, because it loads the tile, and before update on kind 1.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundFactory implements Painter {
  private static Painter plainBackground;
  
  private static Painter tiledBackground;
  
  private static Painter sceneBackground;
  
  private static Painter otherBackground;
  
  private static Painter overlay;
  
  private int kind;
  
  private static BitmapFont[] fonts;
  
  private static Sprite tile;
  
  private static final boolean enabled = GameMenuController.extraFeatureEnabled;
  
  /**
   * Horizontal text position in fixed point with 8 fractional bits; shifting right by 8 gives
   * pixels.
   */
  private static int scrollX;
  
  public static Painter get(int type) {
    switch (type) {
      case 0:
        if (plainBackground == null)
          plainBackground = new BackgroundFactory(0); 
        return plainBackground;
      case 1:
        if (tiledBackground == null)
          tiledBackground = new BackgroundFactory(1); 
        return tiledBackground;
      case 2:
        if (sceneBackground == null)
          sceneBackground = new BackgroundFactory(2); 
        return sceneBackground;
    } 
    // The overlay border is fetched only together with the kind-3 instance, so only that instance
    // may use it.
    if (otherBackground == null) {
      otherBackground = new BackgroundFactory(3);
      overlay = BorderFactory.get(2);
    } 
    return otherBackground;
  }
  
  public static void setFonts(BitmapFont[] f) {
    if (enabled)
      fonts = f; 
    // The tile is loaded once, whether or not the feature is enabled.
    if (tile == null)
      tile = new Sprite(ImageCache.loadSequence(5046306, false)); 
  }
  
  public static void resetScroll() {
    if (enabled)
      scrollX = Resources.getScreenWidth() << 8; 
  }
  
  private BackgroundFactory(int kind) { this.kind = kind; }
  
  public final void update(int tick) {
    int width = Resources.getScreenWidth();
    if (enabled && kind == 1) {
      // Moves left by font height × tick / 2 fixed units; height 16 and tick 20 give 160 units,
      // that is 0.625 pixels.
      scrollX -= fonts[0].getHeight() * tick >> 1;
      // Once the whole string has left the left edge, it restarts at the right screen edge.
      if (scrollX >> 8 < -fonts[0].stringWidth(CafeManager.getHotChocolateText()))
        scrollX = width << 8; 
    } 
  }
  
  public final void paint(Graphics g, int x, int y, int width, int height) {
    int w = Resources.getScreenWidth();
    int h = Resources.getScreenHeight();
    // The clip always covers the full screen, whatever rectangle the caller passes.
    g.setClip(0, 0, w, h);
    int tileWidth = tile.getWidth();
    // Steps by the tile width until the screen width is covered, so the last copy may run past the
    // right edge.
    for (int ox = 0; ox < w; ox += tileWidth)
      tile.paint(g, ox, h); 
    if (enabled && kind == 1)
      fonts[0].drawString(g, CafeManager.getHotChocolateText(), scrollX >> 8, 1, 20); 
    if (kind == 3)
      overlay.paint(g, x, y, width, height); 
  }
  
  public final void paintOverlay(Graphics g, int x, int y, int width, int height) {}
}
