/*
 * Lazily creates one shared border painter for each kind from 0 to 6. paint fills a black
 * rectangle with a white interior inset by one pixel, and restores the caller's clip afterwards.
 * paintOverlay resets the clip to the full screen and, for kinds 0 and 6, draws a black outline
 * filled with a solid colour. When the extra feature is enabled, kind 6 makes the box taller and
 * draws scrolling text clipped to it. The text position is a static 8-bit fixed-point value:
 * update advances it and resetScroll places it at the right screen edge. setFonts must run before
 * kind 6 paints or updates.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderFactory implements Painter {
  private int kind;
  
  private static Painter noneBorder;
  
  private static Painter plainBorder;
  
  private static Painter lineBorder;
  
  private static Painter beveledBorder;
  
  private static Painter shadowBorder;
  
  private static Painter roundBorder;
  
  private static Painter fancyBorder;
  
  private static final boolean enabled = GameMenuController.extraFeatureEnabled;
  
  /**
   * Text x position in fixed point with 8 fractional bits, shared by every border instance.
   */
  private static int scrollX;
  
  private static BitmapFont[] fonts;
  
  private BorderFactory(int kind) { this.kind = kind; }
  
  public static Painter get(int type) {
    switch (type) {
      case 0:
        if (noneBorder == null)
          noneBorder = new BorderFactory(0); 
        return noneBorder;
      case 1:
        if (plainBorder == null)
          plainBorder = new BorderFactory(1); 
        return plainBorder;
      case 2:
        if (lineBorder == null)
          lineBorder = new BorderFactory(2); 
        return lineBorder;
      case 3:
        if (beveledBorder == null)
          beveledBorder = new BorderFactory(3); 
        return beveledBorder;
      case 4:
        if (shadowBorder == null)
          shadowBorder = new BorderFactory(4); 
        return shadowBorder;
      case 5:
        if (roundBorder == null)
          roundBorder = new BorderFactory(5); 
        return roundBorder;
      case 6:
        if (fancyBorder == null)
          fancyBorder = new BorderFactory(6); 
        return fancyBorder;
    } 
    // Types outside 0–6 yield null, so callers must pass a valid kind.
    return null;
  }
  
  public final void paint(Graphics g, int x, int y, int width, int height) {
    int h = height;
    Resources.getScreenWidth();
    Resources.getScreenHeight();
    // The clip is saved so that the clip narrowed for the scrolling text can be undone at the end.
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();
    if (enabled && kind == 6)
      h += fonts[0].getHeight() + 6; 
    g.setColor(0);
    g.fillRect(x, y, width, h);
    g.setColor(16777215);
    g.fillRect(x + 1, y + 1, width - 2, h - 2);
    if (enabled && kind == 6) {
      g.setClip(x, y, width, h);
      // Anchor 36 is BOTTOM|LEFT in MIDP, so the text's bottom sits 3 pixels above the box's lower
      // edge.
      fonts[0].drawString(g, CafeManager.getHotChocolateText(), scrollX >> 8, y + h - 3, 36);
    } 
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
  
  public final void paintOverlay(Graphics g, int x, int y, int width, int height) {
    g.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
    if (kind == 0 || kind == 6) {
      g.setColor(0);
      // With width − 1 and height, the outline spans exactly width pixels across and height + 1
      // pixels down.
      g.drawRect(x, y, width - 1, height);
      g.setColor(16439040);
      g.fillRect(x + 1, y + 1, width - 2, height - 1);
    } 
  }
  
  public final void update(int tick) {
    if (enabled && kind == 6) {
      // Same fixed-point step as the backgrounds: font height × tick / 2, wrapping back to the
      // screen's right edge once fully off screen.
      scrollX -= fonts[0].getHeight() * tick >> 1;
      if (scrollX >> 8 < -fonts[0].stringWidth(CafeManager.getHotChocolateText()))
        scrollX = Resources.getScreenWidth() << 8; 
    } 
  }
  
  public static void resetScroll() {
    if (enabled)
      scrollX = Resources.getScreenWidth() << 8; 
  }
  
  public static void setFonts(BitmapFont[] f) {
    if (enabled)
      fonts = f; 
  }
}
