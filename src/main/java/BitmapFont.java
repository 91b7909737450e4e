/*
 * Draws text in one of two modes: from a glyph sheet image whose layout is read from a binary
 * stream, or, when no image is given, through a system Font with an optional one-pixel outline
 * shadow. In image mode the constructor fills parallel per-glyph metric arrays and indexes them by
 * character in an open-addressing table, which findIndex queries for every measured or drawn
 * character. The measuring methods report sizes in the same mode the drawing methods use, so
 * layout done with stringWidth and getHeight matches what drawString paints. Image drawing narrows
 * the clip to each glyph's cell and afterwards restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    // Glyph-mapped font
    private Image glyphImage;
    /**
     * Column of each glyph within the sheet; it is read back unsigned through & 0xFF, so it covers
     * columns 0 to 255.
     */
    private byte[] xOffsets;
    /**
     * Row of each glyph within the sheet.
     */
    private short[] yOffsets;
    /**
     * Pen advance of each glyph, not counting spacing.
     */
    private byte[] advances;
    private byte[] heights;
    /**
     * Distance from the baseline up to the top of each glyph cell; the cell spans y - top to y -
     * top + height.
     */
    private byte[] tops;
    /**
     * Extra pixels added after each glyph; may be negative to pull glyphs together.
     */
    private int spacing;
    /**
     * Line height in image mode is ascent + descent.
     */
    private byte ascent;
    private byte descent;

    // Hash table
    private int[] charTable;

    // System font
    private int color;
    private int shadowColor;
        // -1 for no shadow
    private boolean shadowed;

    /**
     * Set only in system-font mode; image mode leaves it null.
     */
    private Font font;


    // Falls back to the space glyph for unknown chars
    private int findIndex (char ch)
    {
        // Returns the glyph's index into the metric arrays, using the space glyph's index when the
        // character is not in the table.
        int index;
        if ((index = lookupChar (ch)) == -1)
            index = lookupChar (' ');
        return index;
    }


    /**
     * In image mode, sums advance + spacing per character and removes the trailing spacing only
     * when it is negative. Example: advances 5 and 6 with spacing -1 give 4 + 5 = 9, then 9 + 1 =
     * 10; with spacing 2 the result stays 7 + 8 = 15. System mode adds 2 for the shadow, which
     * reaches one pixel past each side.
     */
    public final int stringWidth (String str)
    {
        if (glyphImage != null)
        {
            int width;
            for (int i = width = 0; i < str.length(); ++i)
            {
                int index = findIndex (str.charAt (i));
                width += advances [index] + spacing;
            }
            if (spacing < 0)
                width -= spacing;
            return width;
        }
        else
            return font.stringWidth (str) + (shadowed ? 2 : 0);
    }


    /**
     * Stream layout: a short glyph count, bytes for spacing, ascent and descent, then runs of an
     * unsigned-byte length and a starting char, each followed by five metric fields per glyph. The
     * image is used only when img is non-null; otherwise the stream is not read at all.
     */
    public BitmapFont (
        Image img, DataInputStream dis, Font _font, int color, int shadowColor)
        throws IOException
    {
        if (img != null)
        {
            glyphImage = img;

            // Read header
            int numChars = dis.readShort();
            
            spacing = dis.readByte();
            ascent = dis.readByte();
            descent = dis.readByte();

            // Create hash tables
            // opt: open addressing
            int arraySize;
            // Smallest power of two that is at least 4/3 of the glyph count, keeping the table at
            // most 75% full and letting probes mask with length - 1. Example: 96 glyphs stop the
            // loop at 128, giving 75% load.
            for (arraySize = 1; arraySize < (numChars << 2) / 3; arraySize <<= 1);
            charTable = new int [arraySize];
            xOffsets = new byte [numChars];
            yOffsets = new short [numChars];
            advances = new byte [numChars];
            heights = new byte [numChars];
            tops = new byte [numChars];

            while (numChars > 0)
            {
                // read() yields one unsigned byte, so a single run holds at most 255 consecutive
                // characters.
                int numInRange   =          dis.read ();
                char startRange  =          dis.readChar ();

                while (numInRange-- > 0)
                {
                    // Decrementing before storing assigns indexes from numChars - 1 down to 0, so
                    // the first glyph in the stream gets the highest index.
                    -- numChars;
                    xOffsets [numChars] = dis.readByte ();
                    yOffsets [numChars] = dis.readShort ();
                    advances [numChars] = dis.readByte ();
                    heights [numChars] = dis.readByte ();
                    tops [numChars] = dis.readByte ();
                    // Consecutive glyphs in a run map to consecutive characters starting at
                    // startRange.
                    insertChar (startRange++, (short)numChars);
                }
            }
        }
        else
        {
            // System-font mode: the glyph arrays stay null, which is why every method tests
            // glyphImage first.
            font = _font;
            this.color = color;
            this.shadowColor = shadowColor;
            // A shadowColor of -1 turns the outline off.
            this.shadowed = shadowColor != -1;
        }
    }


    public final int charWidth (char ch)
    {
        if (glyphImage != null)
        {
            // Unlike stringWidth, this always includes spacing and in system mode adds nothing for
            // the shadow.
            int index = findIndex (ch);
            return advances [index] + spacing;
        }
        else    return font.charWidth (ch);
    }
    
    /**
     * 2 matches the width and height the outline adds in system mode; image mode never draws a
     * shadow.
     */
    public final int getShadowOffset()
    {
    	if (glyphImage != null)
    	{
    		return 0;
    	}
    	else
    	{
    		if (shadowed)
    		{
    			return 2;
    		}
    		
    		return 0;
    	}
    }


    public final int getHeight()
    {
        if (glyphImage != null)
            return ascent + descent;
        else    return font.getHeight() + (shadowed ? 2 : 0);
    }


    public final void drawString (Graphics g, String str, int x, int y, int anchor)
    {
    	// A null string draws nothing in either mode.
    	if( str == null )
    	{
    		return;
    	}
    	
        if (glyphImage != null)
        {
            // LEFT needs no shift; HCENTER moves the start left by half the width, RIGHT by the
            // full width.
            if ((anchor & Graphics.HCENTER) != 0)
                x -= stringWidth (str) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                x -= stringWidth (str);

            // Converts y to the baseline: TOP adds ascent, BOTTOM subtracts descent, BASELINE
            // leaves it unchanged.
            if ((anchor & Graphics.TOP) != 0)
                y += ascent;
            else if ((anchor & Graphics.BOTTOM) != 0)
                y -= descent;

            // In image mode a VCENTER anchor draws nothing.
            if ((anchor & Graphics.VCENTER) != 0)
                return;

            // The caller's clip is saved so that each glyph clip is computed from it and the
            // original is restored at the end.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Draw chars
            // Clip rect is reset for every char
            for (int i = 0; i < str.length(); i++)
            {
                char ch = str.charAt (i);
                int index = findIndex (ch);
                int width = advances [index];

                // Spaces only move the pen and are never drawn.
                if (ch != ' ')
                {
                    int top = tops [index];
                    int height = heights [index];
                    int right = clipX + clipWidth;
                    int bottom = clipY + clipHeight;

                    // Intersects the glyph cell with the saved clip; the outer Math.max keeps
                    // width and height at zero rather than negative when they do not overlap.
                    // Example: clip x 0 to 100 and a glyph at x 98 with advance 6 give ulx 98 and
                    // lrx min(100, 104) = 100, a 2-pixel-wide clip.
                    int ulx = Math.max (clipX, x);
                    int uly = Math.max (clipY, (y - top));
                    int lrx = Math.max (ulx, Math.min (right, x + width));
                    int lry = Math.max (uly, Math.min (bottom, y - top + height));

                    g.setClip (ulx, uly, lrx - ulx, lry - uly);
                    // Offsets the whole sheet so the glyph's sheet position lands on (x, y - top);
                    // the clip then hides every other glyph.
                    g.drawImage (
                        glyphImage, x - (xOffsets [index] & 0xFF), (y - yOffsets [index]) - top,
                        Graphics.TOP | Graphics.LEFT);
                }

                x += width + spacing;
            }
            // Puts back the clip the caller had before drawing.
            g.setClip (clipX, clipY, clipWidth, clipHeight);
        }
        else
        {
            g.setFont (font);

            int oldc = g.getColor();

            // Draw shadow
            if (shadowed)
            {
                // Only the LEFT, RIGHT, TOP and BOTTOM edges are moved one pixel inward, so the
                // outline drawn around the text begins at the anchor. Example: LEFT|TOP at (10,
                // 20) draws the text at (11, 21) with shadow pixels reaching x 10 to 12.
                if ((anchor & Graphics.LEFT) != 0)
                    x += 1;
                else if ((anchor & Graphics.RIGHT) != 0)
                    x -= 1;
                if ((anchor & Graphics.TOP) != 0)
                    y += 1;
                else if ((anchor & Graphics.BOTTOM) != 0)
                    y -= 1;

                g.setColor (shadowColor);

                // Four copies shifted one pixel up, left, right and down form the outline under
                // the main text.
                g.drawString (str, x, y - 1, anchor);
                g.drawString (str, x - 1, y, anchor);
                g.drawString (str, x + 1, y, anchor);
                g.drawString (str, x, y + 1, anchor);
            }

            // Draw string
            g.setColor (this.color);
            g.drawString (str, x, y, anchor);

            // Only the colour is restored; the font set on the Graphics stays changed.
            g.setColor (oldc);
        }
    }


    public final void drawChar (Graphics g, char ch, int x, int y, int anchor)
    // Ignores anchor; always draws with TOP | LEFT
    {
        if (glyphImage != null)
        {
            // y is taken as the top of the line and moved down to the baseline.
            y += ascent;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Draw char
            int index = findIndex (ch);
            int width = advances [index];

            if (ch != ' ')
            {
                int top = tops [index];
                int height = heights [index];
                int right = clipX + clipWidth;
                int bottom = clipY + clipHeight;

                int ulx = Math.max (clipX, x);
                int uly = Math.max (clipY, (y - top));
                int lrx = Math.max (ulx, Math.min (right, x + width));
                int lry = Math.max (uly, Math.min (bottom, y - top + height));

                g.setClip (ulx, uly, lrx - ulx, lry - uly);
                g.drawImage(
                    glyphImage, x - (xOffsets [index] & 0xFF), (y - yOffsets [index]) - top,
                    Graphics.TOP | Graphics.LEFT);
            }
            // Restores the caller's clip, including for a space, which changes nothing.
            g.setClip (clipX, clipY, clipWidth, clipHeight);
        }
        else
        {
            g.setFont(font);

            int oldc = g.getColor();
            // Draw shadow
            if (shadowed)
            {
                // Shifts by one pixel in both axes, as drawString does for a TOP|LEFT anchor, so
                // the outline starts at (x, y).
                x += 1;
                y += 1;
                g.setColor(shadowColor);
                g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);

            }

            // Draw char
            g.setColor(this.color);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldc);
        }
    }


    /**
     * Each entry packs the character into the high 16 bits and the glyph index into the low 16
     * bits; a zero entry marks an empty slot. Example: 'A' with index 3 is stored as 0x00410003.
     */
    private void insertChar (char ch, short value)
    {
        // Linear probing; gives up when the table is full
        int hash = hashChar (ch);
        // At most one pass over the table, so insertion stops once every slot has been tried.
        for (int tableIndex = 0; tableIndex < charTable.length; tableIndex++)
        {
            int entryIndex = hash & (charTable.length - 1);
            if (charTable [entryIndex] == 0)
            {
                charTable [entryIndex] = ((int)ch << 16) | (((int)value) & 0x0000FFFF);
                return;
            }
            // The next probe masks the incremented hash again, wrapping to slot 0 after the last
            // slot.
            hash++;
        }
    }


    /**
     * Probes from the same start slot as insertChar. It stops with -1 at the first empty slot,
     * since insertion would have used that slot, and otherwise returns the low 16 bits of the
     * entry whose high bits match the character.
     */
    private int lookupChar(char ch)
    {
        int hash = hashChar(ch);
        for(int i = 0; i < charTable.length; i++)
        {
            int entry = charTable[(hash + i) & (charTable.length - 1)];
            if(entry == 0)
                return -1;
            else if(entry >>> 16 == ch)
                return entry & 0x0000FFFF;
        }
        return -1;
    }


    private static int hashChar (char ch)
    {
        // The product may overflow and come out negative; only its low bits are used, through the
        // length - 1 mask.
        return ((int)ch + 0x1234) * ((int)ch + 0x4321);
    }
}
