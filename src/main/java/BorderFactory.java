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
    return null;
  }
  
  public final void paint(Graphics g, int x, int y, int width, int height) {
    int kind = this.kind, h = height, w = width, y1 = y, x1 = x;
    Graphics g1 = g;
    Resources.getScreenWidth();
    Resources.getScreenHeight();
    int oldClipX = g1.getClipX();
    int oldClipY = g1.getClipY();
    int oldClipW = g1.getClipWidth();
    int oldClipH = g1.getClipHeight();
    if (enabled && kind == 6)
      h += fonts[0].getHeight() + 6; 
    g1.setColor(0);
    g1.fillRect(x1, y1, w, h);
    g1.setColor(16777215);
    g1.fillRect(x1 + 1, y1 + 1, w - 2, h - 2);
    if (enabled && kind == 6) {
      g1.setClip(x1, y1, w, h);
      fonts[0].drawString(g1, CafeManager.getHotChocolateText(), scrollX >> 8, y1 + h - 3, 36);
    } 
    g1.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
  
  public final void paintOverlay(Graphics g, int x, int y, int width, int height) {
    g.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
    if (kind == 0 || kind == 6) {
      g.setColor(0);
      g.drawRect(x, y, width - 1, height);
      g.setColor(16439040);
      g.fillRect(x + 1, y + 1, width - 2, height - 1);
    } 
  }
  
  public final void update(int tick) {
    if (enabled && kind == 6) {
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
