/*
 * Draws an integer's decimal digits by setting a sprite's frame to each digit and stepping right
 * by the frame width plus one pixel. The digit array for the last value is cached, so repeated
 * draws of the same number skip string conversion.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberRenderer {
  Sprite font;
  
  private int cachedValue;
  
  byte[] cachedDigits;
  
  private int baseX;
  
  private int baseY;
  
  public NumberRenderer(Sprite font) {
    this.font = font;
    // The sprite's own position is added to each draw as a fixed offset.
    baseX = this.font.getX();
    baseY = this.font.getY();
  }
  
  public final void drawNumber(Graphics g, int x, int y, int value) {
    if (font == null)
      return; 
    byte[] digits = digitsOf(value);
    y += baseY;
    for (int i = 0; i < digits.length; i++) {
      font.setFrameIndex(digits[i]);
      font.paint(g, x + baseX, y);
      x += font.getWidth() + 1;
    } 
  }
  
  final byte[] digitsOf(int value) {
    // The null check forces a build on first use, even for value 0, which equals the initial cache
    // key.
    if (value != cachedValue || cachedDigits == null) {
      char[] chars = Integer.toString(value).toCharArray();
      byte[] bytes = new byte[chars.length];
      for (int i = 0; i < chars.length; i++)
        bytes[i] = (byte)Character.digit(chars[i], 10); 
      cachedValue = value;
      cachedDigits = bytes;
    } 
    return cachedDigits;
  }
}
