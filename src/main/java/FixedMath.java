/*
 * Supplies table-based integer math and a translucent fill. init builds a square-root table and a
 * sine table, and sin and cos look angles up in the same sine table with wrap-around. nextRandom
 * draws from a lazily seeded Random, and fillBackground tiles a cached 32 by 32 ARGB block. init
 * must run before sin, cos or getScale.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FixedMath {
      private static int tableSize;
      private static int halfSize;
      private static short[] sine;
      private static short[] sqrtTable;
      private static Random random;
      private static int[] fillBuffer;
      private static int lastRgb = 0;
      private static int lastAlpha = 0;

      public static void init() {
            sqrtTable = new short[256];

            // Each entry is the integer square root of i * 256, found one bit at a time from the
            // top: i = 4 gives 32 and i = 255 gives 255.
            for (int i = 0; i < 256; ++i) {
                  int val = i << 8;
                  int root = 0;

                  for (int b = 256; b != 0; b >>= 1) {
                        root ^= b;
                        if (root * root > val) {
                              root ^= b;
                        }
                  }

                  sqrtTable[i] = (short) root;
            }

            setTableSize(256);
      }

      public static void setTableSize(int size) {
            tableSize = size;
            halfSize = size >> 1;
            sine = new short[tableSize];
            // This is integer division, so a 256-entry table gets a step of 25. value and slope
            // then advance together through the first quarter, starting from 0.
            int step = 64337920 / (tableSize * 10000);
            int value = 0;
            int slope = 1024;

            int i;
            for (i = 0; i < tableSize / 4; ++i) {
                  sine[i] = (short) value;
                  slope -= value * step >> 10;
                  value += slope * step >> 10;
            }

            // The remaining quadrants mirror the first one
            for (i = tableSize / 4; i < tableSize; ++i) {
                  if (i < tableSize / 2) {
                        sine[i] = sine[tableSize / 4 - 1 - (i - tableSize / 4)];
                  } else {
                        sine[i] = (short) (-sine[i - tableSize / 2]);
                  }
            }

      }

      public static final int sin(int index) {
            // The double modulo keeps negative angles in range, so sin(-1) reads entry 255 of a
            // 256-entry table.
            return sine[(index % tableSize + tableSize) % tableSize];
      }

      public static final int cos(int index) {
            // Looks a quarter turn ahead, which is 64 entries for a 256-entry table.
            return sin(index + (halfSize >> 1));
      }

      public static int nextRandom(int bound) {
            if (random == null) {
                  random = new Random(System.currentTimeMillis());
            }

            return Math.abs(random.nextInt()) % bound;
      }

      public static void fillBackground(Graphics g, int x, int y, int width, int height, int color, int alpha) {
            int rgb = color & 16777215;
            int a = alpha & 255;
            int v = a << 24 | rgb;
            if (fillBuffer == null) {
                  fillBuffer = new int[1024];
            }

            // The 1024-int block is refilled only when the color or alpha changes.
            if (rgb != lastRgb || a != lastAlpha) {
                  for (int i = 0; i < fillBuffer.length; ++i) {
                        fillBuffer[i] = v;
                  }

                  lastRgb = rgb;
                  lastAlpha = a;
            }

            // Steps of 32 run up to and including the width and height, so a width of 100 draws
            // blocks at 0, 32, 64 and 96 and reaches 128 pixels; a block can spill past the area.
            for (int i = 0; i <= height; i += 32) {
                  for (int j = 0; j <= width; j += 32) {
                        g.drawRGB(fillBuffer, 0, 32, x + j, y + i, 32, 32, true);
                  }
            }

      }

      /** A full turn in the sine table's angle units. */
      public static int getScale() {
            return tableSize;
      }

      /**
       * Always half of getScale.
       */
      public static int getHalfSize() {
            return halfSize;
      }
}
