/*
 * Draws a byte map of 32-pixel tiles, each byte a cell index into a tileset image, into a
 * back-buffer image that wraps on a grid of columns by rows cells. The viewport is kept inside the
 * map. setMap sets the map and marks it dirty, and drawTiles copies a block of map cells into the
 * matching buffer cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
      int viewX;
      int viewY;
      Image buffer;
      int columns;
      int rows;
      int viewWidth;
      int viewHeight;
      private byte[] tiles;
      int mapWidth;
      int mapHeight;
      int drawnColumn;
      int drawnRow;
      private Image tileset;
      boolean dirty = true;

      public final void setMap(int width, int height, byte[] tiles, Image tileset) {
            this.mapWidth = width;
            this.mapHeight = height;
            this.tiles = tiles;
            this.tileset = tileset;
            this.dirty = true;
      }

      /**
       * Clamps the view to the map's pixel size, mapWidth * 32: a map 20 tiles wide with a
       * 240-pixel view caps viewX at 400.
       */
      public final void setViewport(int x, int y) {
            this.viewX = x;
            this.viewY = y;
            if (this.viewX < 0) {
                  this.viewX = 0;
            } else if (this.viewX + this.viewWidth > this.mapWidth << 5) {
                  this.viewX = (this.mapWidth << 5) - this.viewWidth;
            }

            if (this.viewY < 0) {
                  this.viewY = 0;
            } else if (this.viewY + this.viewHeight > this.mapHeight << 5) {
                  this.viewY = (this.mapHeight << 5) - this.viewHeight;
            }

      }

      // Draws a block of map tiles into the back buffer, which wraps around in both directions
      final void drawTiles(int pixelX, int pixelY, int tileX, int tileY, int tileCols, int tileRows) {
            int startCol = pixelX / 32;
            int startRow = pixelY / 32;
            // Clipping a negative tile start also moves the buffer start by the same count, so
            // tile cells and buffer cells stay paired.
            if (tileX < 0) {
                  startCol -= tileX;
                  tileCols += tileX;
                  tileX = 0;
            }

            if (tileY < 0) {
                  startRow -= tileY;
                  tileRows += tileY;
                  tileY = 0;
            }

            if (tileX + tileCols > this.mapWidth) {
                  tileCols = this.mapWidth - tileX;
            }

            if (tileY + tileRows > this.mapHeight) {
                  tileRows = this.mapHeight - tileY;
            }

            int rowStart = tileX + tileY * this.mapWidth;
            int tilesPerRow = this.tileset.getWidth() / 32;
            int bufferRow = startRow;
            Graphics graphics = this.buffer.getGraphics();

            for (int row = 0; row < tileRows; ++row) {
                  int bufferCol = startCol;
                  int index = rowStart;

                  for (int col = 0; col < tileCols; ++col) {
                        // Buffer cells wrap modulo columns and rows.
                        int destX = bufferCol % this.columns << 5;
                        int destY = bufferRow % this.rows << 5;
                        int tile = this.tiles[index] & 255;
                        // Tiles are read row by row across the tileset: with 8 tiles per row, tile
                        // 13 comes from (160, 32).
                        int srcX = tile % tilesPerRow << 5;
                        int srcY = tile / tilesPerRow << 5;
                        // The clip limits drawImage to one cell, and the offset places the wanted
                        // tile inside it.
                        graphics.setClip(destX, destY, 32, 32);
                        graphics.drawImage(this.tileset, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
                        ++index;
                        ++bufferCol;
                  }

                  ++bufferRow;
                  rowStart += this.mapWidth;
            }

      }
}
