/*
 * Loads a packed byte resource that describes numbered entries, and moves a cursor between them.
 * load parses a header of remap indices, one group byte and one byte offset per entry, then builds
 * the sequence and pair entries at once. Slot entries hold MenuItem objects, which stop and
 * releaseSlot dispose. jump turns a target into nextCursor through indexMap, keeps an optional
 * return stack, saves the row of the slot being left and reports each non-negative target to the
 * Widget listener. getProgress turns step counters into a percentage while running is set.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedMap {
      Widget listener;
      byte[] data;
      private short[] indexMap;
      short[] offsets;
      byte[] groups;
      int cursor;
      int nextCursor;
      MenuItem currentItem;
      short[] nextSeq;
      short[] childIndex;
      MenuItem[] slots;
      short[][] slotData;
      short[][] sequenceData;
      short[][] pairData;
      int slotCount;
      int slotStart;
      int sequenceCount;
      int pairStart;
      boolean forward;
      boolean recordStack;
      short[] stack;
      int stackSize;
      boolean running;
      int totalSteps;
      int doneSteps;
      int groupSteps;
      int nodeSteps;
      int linearPercent;
      boolean linear;
      short[] slotsToBuild;
      byte[] savedRows;

      /**
       * cursor and nextCursor start at -1, meaning no entry; load then sets nextCursor to the
       * start entry stored in the data.
       */
      public AnimatedMap(int resourceId, Widget owner) {
            this.cursor = -1;
            this.nextCursor = -1;
            this.load(resourceId, owner);
      }

      /**
       * Disposes every slot from the last index down. It keeps the entry being left as nextCursor
       * unless a jump has already set one, so a later start resumes there.
       */
      final void stop() {
            int k = this.slotCount;

            while (--k >= 0) {
                  this.releaseSlot(k);
            }

            if (this.nextCursor == -1) {
                  this.nextCursor = this.cursor;
            }

            this.cursor = -1;
            this.currentItem = null;
            this.running = false;
      }

      /**
       * All multi-byte values are big-endian. The layout is count, one skipped byte, count remap
       * shorts, one skipped byte, then the slot, sequence and pair counts, one group byte per
       * entry, one offset short per entry, and finally the start entry.
       */
      private void load(int resourceId, Widget owner) {
            this.listener = owner;
            byte[] buf = Resources.readBytes(resourceId);
            this.data = buf;
            int count = buf[0] & 255;
            int idx = 2;
            this.indexMap = new short[count];

            int j;
            for (j = 0; j < count; ++j) {
                  this.indexMap[j] = (short) ((buf[idx++] & 255) << 8 | buf[idx++] & 255);
            }

            ++idx;
            this.slotCount = buf[idx++] & 255;
            this.slotStart = this.slotCount;
            this.sequenceCount = buf[idx++] & 255;
            // All entries share one id space: slots run from 0 to slotCount-1, sequences start at
            // slotStart and pairs start at pairStart. With 3 slots and 2 sequences, pairs start at
            // id 5.
            this.pairStart = this.slotStart + this.sequenceCount;
            int pairCount = buf[idx++] & 255;
            int total = this.slotCount + this.sequenceCount + pairCount;
            this.groups = new byte[total];

            for (j = 0; j < total; ++j) {
                  this.groups[j] = buf[idx++];
            }

            this.offsets = new short[total];

            for (j = 0; j < total; ++j) {
                  this.offsets[j] = (short) ((buf[idx++] & 255) << 8 | buf[idx++] & 255);
            }

            this.nextCursor = buf[idx] & 255;
            this.slots = new MenuItem[this.slotCount];
            this.slotData = new short[this.slotCount][];
            this.sequenceData = new short[this.sequenceCount][];
            this.pairData = new short[pairCount][];
            this.savedRows = new byte[this.slotCount];
            // Sequences and pairs are built here, while slot entries stay null.
            j = this.slotCount;

            int i;
            for (i = 0; i < this.sequenceCount; ++i) {
                  this.loadSequence(j++);
            }

            for (i = 0; i < pairCount; ++i) {
                  this.loadPair(j++);
            }

            // The stack has one position per entry.
            this.stack = new short[this.slotCount + pairCount + this.sequenceCount];
            this.stackSize = 0;
            this.recordStack = false;
      }

      final boolean isSlot(int id) {
            return id >= 0 && id < this.slotCount;
      }

      /**
       * Reads count records, each a 4-byte big-endian image id plus a source byte, and returns the
       * offset just past them, so 2 records read from offset 10 return 20. Results come back
       * through the one-element arrays. Nothing is set if every id is -1. A single Sprite over all
       * ids is built if any source is 2 or 3. Otherwise each record gets an Image from Resources
       * (source 0) or ImageCache (source 1), and other sources are left null.
       */
      static int loadImages(byte[] data, int offset, int count, Image[][] images, Sprite[] sprite) {
            images[0] = null;
            sprite[0] = null;
            int[] imageIds = new int[count];
            byte[] sources = new byte[count];
            int hasSprite = 0;
            int hasImage = 0;

            int i;
            for (i = 0; i < count; ++i) {
                  imageIds[i] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
                  hasImage |= imageIds[i] != -1 ? 1 : 0;
                  sources[i] = data[offset++];
                  hasSprite |= sources[i] != 2 && sources[i] != 3 ? 0 : 1;
            }

            if (hasImage != 0) {
                  if (hasSprite != 0) {
                        sprite[0] = new Sprite(ImageCache.loadSequences(imageIds, false), true);
                  } else {
                        images[0] = new Image[count];

                        for (i = 0; i < count; ++i) {
                              Image img = null;
                              if (sources[i] == 0) {
                                    img = Resources.getImage(imageIds[i]);
                              } else if (sources[i] == 1) {
                                    img = ImageCache.loadImage(imageIds[i], 0, 65536);
                              }

                              images[0][i] = img;
                        }
                  }
            }

            return offset;
      }

      final void loadSequence(int id) {
            byte[] buf = this.data;
            int idx = this.offsets[this.slotCount + (id - this.slotStart)];
            short[] seq = new short[buf[idx++] & 255];

            for (int i = 0; i < seq.length; ++i) {
                  seq[i] = (short) (buf[idx++] & 255);
                  // A byte of 255 is read as -1, the no-entry marker; loadPair does the same for
                  // both of its values.
                  if (seq[i] == 255) {
                        seq[i] = -1;
                  }
            }

            this.sequenceData[id - this.slotStart] = seq;
      }

      final void loadPair(int id) {
            byte[] buf = this.data;
            int idx = this.offsets[this.slotCount + this.sequenceCount + (id - this.pairStart)];
            short[] pair = new short[2];
            pair[0] = (short) (buf[idx++] & 255);
            pair[1] = (short) (buf[idx] & 255);
            if (pair[0] == 255) {
                  pair[0] = -1;
            }

            if (pair[1] == 255) {
                  pair[1] = -1;
            }

            this.pairData[id - this.pairStart] = pair;
      }

      // -1 does nothing, -2 follows the next sequence, -3 pops the return stack
      final void jump(int target) {
            // Peeks at the return stack, giving -1 when it is empty.
            short top = -1;
            if (this.stackSize > 0) {
                  top = this.stack[this.stackSize - 1];
            }

            if (target != -1) {
                  if (target == -2) {
                        if (this.nextSeq != null && this.nextSeq.length > 0) {
                              this.jump(this.nextSeq[0]);
                        }
                  } else if (target == -3) {
                        this.forward = false;
                        this.nextCursor = top;
                        --this.stackSize;
                  } else if (target >= 0) {
                        short c;
                        if (target < this.indexMap.length && (c = this.indexMap[target]) != -1) {
                              this.forward = true;
                              this.nextCursor = c;
                              // Remembers which row the current slot's item was on before the
                              // cursor leaves it.
                              if (this.isSlot(this.cursor)) {
                                    this.savedRows[this.cursor] = (byte) this.currentItem.cursor;
                              }

                              // Jumping to the entry on top of the stack counts as going back, so
                              // it pops instead of pushing: going from A to B and back to A leaves
                              // the stack as it was.
                              if (top == c) {
                                    this.forward = false;
                                    --this.stackSize;
                              } else if (this.recordStack) {
                                    this.stack[this.stackSize++] = (short) this.cursor;
                              }
                        }

                        // The listener hears every non-negative target, even one whose remap is
                        // missing or -1 and so moved nothing.
                        this.listener.onJump(this.cursor, target);
                  }
            }

      }

      final void releaseSlot(int id) {
            if (this.slots[id] != null) {
                  this.slots[id].dispose();
                  this.slots[id] = null;
            }

      }

      /**
       * Returns -1 unless running. In linear mode, steps fill the last linearPercent on top of a
       * fixed base: linearPercent 40 with 3 of 6 steps done gives 60 + 20 = 80. Otherwise steps
       * fill only the first 100 - linearPercent, and 100 is reached only when all steps are done
       * and ImageCache reports no entries.
       */
      public final int getProgress() {
            int pct = -1;
            if (this.running) {
                  int extra = 100 - this.linearPercent;
                  if (this.linear) {
                        pct = extra + this.doneSteps * this.linearPercent / this.totalSteps;
                  } else {
                        pct = this.doneSteps * extra / this.totalSteps;
                        if (this.doneSteps == this.totalSteps && ImageCache.getEntryCount() == 0) {
                              pct = 100;
                        }
                  }
            }

            return pct;
      }
}
