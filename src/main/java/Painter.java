/*
 * Contract for objects that are ticked, painted and overlaid within a rectangle.
 */
import javax.microedition.lcdui.Graphics;

public interface Painter {

    void update(int ticks);

    void paint(Graphics g, int x, int y, int w, int h);

    void paintOverlay(Graphics g, int x, int y, int w, int h);
}
