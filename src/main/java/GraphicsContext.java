/*
 * Static wrapper around one MIDP Graphics that games draw through by integer image ids and font
 * indexes. begin sets the target and the screen size and resets the tracked clip to the full
 * screen. init allocates the image tables and reads per-image metadata (draw offset, width,
 * height) for ids below 344. Ids from 344 up go to a separate array and never use metadata. The
 * clip is mirrored in clipRect, so clipRect() can intersect it and getClipRect can report it. init
 * must run before any image call, and setFonts before any text call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {
  public static Graphics screenGraphics;
  
  /**
   * Mirror of the last applied clip as x, y, width, height.
   */
  private static int[] clipRect = new int[4];
  
  private static int pendingWidth;
  
  private static int pendingHeight;
  
  private static int[] imageIndex;
  
  /**
   * Slot 0 is never written, because imageIndex value 0 means no metadata; entries start at 1.
   */
  private static short[] imageData;
  
  private static Image[] images;
  
  private static Image[] extraImages;
  
  private static BitmapFont[] fonts;
  
  private static Graphics currentGraphics;
  
  private static int screenWidth;
  
  private static int screenHeight;
  
  public static int getScreenWidth() { return screenWidth; }
  
  public static int getScreenHeight() { return screenHeight; }
  
  public static void setColor(int color) { currentGraphics.setColor(color); }
  
  public static void fillRect(int x, int y, int width, int height) { currentGraphics.fillRect(x, y, width, height); }
  
  /**
   * MIDP drawRect covers width + 1 pixels, so subtracting 1 makes the outline exactly width ×
   * height.
   */
  public static void drawRect(int x, int y, int width, int height) { currentGraphics.drawRect(x, y, width - 1, height - 1); }
  
  public static void drawLine(int x1, int y1, int x2, int y2) { currentGraphics.drawLine(x1, y1, x2, y2); }
  
  public static void drawHLine(int x, int y, int width) { currentGraphics.fillRect(x, y, width, 1); }
  
  public static void drawVLine(int x, int y, int height) { currentGraphics.fillRect(x, y, 1, height); }
  
  public static int getImageWidth(int imageId) {
    // Falls back to the loaded image's real size when the id has no metadata, so that image must
    // already be set.
    if (imageId >= 344 || imageIndex[imageId] <= 0) return getImage(imageId).getWidth();
    return imageData[imageIndex[imageId] + 2];
  }
  
  public static int getImageHeight(int imageId) {
    if (imageId >= 344 || imageIndex[imageId] <= 0) return getImage(imageId).getHeight();
    return imageData[imageIndex[imageId] + 3];
  }
  
  public static void drawImage(int imageId, int x, int y) {
    if (imageId < 344 && imageIndex[imageId] > 0) {
      // The metadata offset shifts the draw position before drawing.
      x += imageData[imageIndex[imageId]];
      y += imageData[imageIndex[imageId] + 1];
    } 
    // Anchor 0 is treated as TOP|LEFT by MIDP.
    currentGraphics.drawImage(getImage(imageId), x, y, 0);
  }
  
  public static void drawPanel(int x, int y, int width, int height, int type) { MathUtil.drawScaledTiles(x, y, width, height, type); }
  
  public static void releaseImage(int imageId) {
    if (imageId >= 344) {
      extraImages[imageId - 344] = null;
    } else {
      images[imageId] = null;
    } 
  }
  
  public static int getFontHeight(int fontId) { return fonts[fontId].getHeight(); }
  
  /**
   * Character widths always come from font 4.
   */
  public static int getCharWidth(char ch) { return fonts[4].charWidth(ch); }
  
  public static int getStringWidth(int fontId, String text) { return fonts[fontId].stringWidth(text); }
  
  public static void drawString(int fontId, String text, int x, int y) { fonts[fontId].drawString(currentGraphics, text, x, y, 20); }
  
  public static void getClipRect(int[] out) { System.arraycopy(clipRect, 0, out, 0, 4); }
  
  public static void setClip(int x, int y, int width, int height) {
    clipRect[0] = x;
    clipRect[1] = y;
    clipRect[2] = width;
    clipRect[3] = height;
    applyClip();
  }
  
  private static void applyClip() { currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]); }
  
  // Intersects the current clip with the given rectangle, one axis at a time.
  public static void clipRect(int x, int y, int width, int height) {
    // Per axis, trims the far edge, then the near edge. Clip x 0, w 100 against x 20, w 50: t = 30
    // gives w 70, then t = 20 gives x 20, w 50.
    for (int i = 0; i < 2; i++) {
      int c = (i == 0) ? x : y;
      int cs = (i == 0) ? width : height;
      int t;
      if ((t = clipRect[i] + clipRect[i + 2] - (c + cs)) > 0) clipRect[i + 2] -= t; 
      if ((t = c - clipRect[i]) > 0) {
        clipRect[i] = clipRect[i] + t;
        clipRect[i + 2] = clipRect[i + 2] - t;
      } 
    } 
    applyClip();
  }
  
  protected static Image getImage(int imageId) {
    return (imageId < 344) ? images[imageId] : extraImages[imageId - 344];
  }
  
  public static void init(int width, int height) {
    images = new Image[345];
    screenWidth = width;
    screenHeight = height;
    extraImages = new Image[1];
    int[] data = ResourceTable.readIntArray(0);
    // Metadata covers ids 0–343; 1377 shorts is 1 plus 4 for each of those ids.
    imageIndex = new int[344];
    imageData = new short[1377];
    // Each entry: image id followed by four values (offset x, offset y, width, height).
    int i = 0, j = 1;
    while (i < data.length) {
      imageIndex[data[i++]] = j;
      for (int k = 0; k < 4; k++)
        imageData[j++] = (short)data[i++]; 
    } 
  }
  
  public static void setImage(int imageId, Image image) {
    if (imageId >= 344) {
      extraImages[imageId - 344] = image;
    } else {
      images[imageId] = image;
    } 
  }
  
  public static void setFonts(BitmapFont[] values) { fonts = values; }
  
  public static void begin(Graphics g, int width, int height) {
    screenGraphics = g;
    pendingWidth = width;
    pendingHeight = height;
    currentGraphics = screenGraphics;
    screenWidth = pendingWidth;
    screenHeight = pendingHeight;
    clipRect[0] = 0;
    clipRect[1] = 0;
    clipRect[2] = screenWidth;
    clipRect[3] = screenHeight;
    // Each frame starts with the clip covering the whole screen.
    applyClip();
  }
}
