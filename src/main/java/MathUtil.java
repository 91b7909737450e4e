/**
 * Static helpers used across the program: bit sets packed into int arrays, two clip-based image
 * drawing routines, RGB blending, key-to-direction mapping, an in-place quicksort of parallel
 * arrays, two-element vector math, and fixed-point arithmetic and trigonometry with 13 fractional
 * bits. The vector, movement, square-root and angle methods are built on fixedMultiply and
 * fixedDivide, and cos and angleBetween are built on sin and sqrt. The two drawing methods share
 * one static scratch array. It holds the caller's clip while they draw and is used to restore that
 * clip afterwards. Apart from that array the class keeps no state.
 */
public final class MathUtil {

    /**
     * Holds the x, y, width and height filled in by getClipRect, in the order setClip takes them
     * back. Both drawing methods overwrite it on each call.
     */
    private static int[] clipScratch = new int[4];

    // Bit sets: element 0 holds the bit count, the following ints hold the bits.
    public static int countBits(int[] bs) {
        int size = bs[0];
        int n = 0;
        // The word count is ceil(size/32), taken from the stored bit count. For example, size 40
        // gives (39>>5)+1 = 2 words at bs[1] and bs[2], while size 0 gives 0 words and a count of
        // 0.
        int words = (size - 1 >> 5) + 1;
        for (int w = 1; w <= words; w++) {
            int v = bs[w];
            if (v != 0) {
                int bits = 0;
                // The unsigned shift lets a word with bit 31 set, which is negative, still drain
                // to zero and end the loop.
                for (int b = v; b != 0; b >>>= 1) {
                    if ((b & 1) != 0) {
                        bits++;
                    }
                }

                n += bits;
            }
        }

        return n;
    }

    public static int testBit(int[] bs, int i) {
        // Bit i lives in word (i>>5)+1 at position i&31, where the +1 skips the size slot. For
        // example, i = 33 reads bit 1 of bs[2]. The result is 0 or 1, and i must fall inside the
        // allocated words.
        return (bs[(i >> 5) + 1] >> (i & 31)) & 1;
    }

    public static int[] createBitSet(int size) {
        // Allocates one slot for the size plus ceil(size/32) words, so size 40 gives 3 ints and
        // size 32 gives 2. The new words start at zero.
        int[] bs = new int[((size - 1) >> 5) + 2];
        bs[0] = size;
        return bs;
    }

    /**
     * Returns the index of the lowest set bit in the whole set, or -1 when every word is zero. The
     * bit it finds is left set.
     */
    public static int nextSetBit(int[] bs) {
        int size = bs[0];
        int words = (size - 1 >> 5) + 1;
        for (int w = 0; w < words; w++) {
            if (bs[w + 1] != 0) {
                // w<<5 leaves the low five bits zero, so OR-ing in the position within the word
                // (0..31) gives the global index. For example, bit 2 set in bs[2] yields 32 | 2 =
                // 34.
                int v = (w << 5);
                int b = bs[w + 1];
                int bits = 0;
                while (true) {
                    if (b != 0) {
                        if ((b & 1) == 0) {
                            b >>>= 1;
                            bits++;
                        } else {
                            v |= bits;
                            break;
                        }
                    } else {
                        v |= -1;
                        break;
                    }
                }

                return v;
            }
        }

        return -1;
    }

    public static void clearBit(int[] bs, int i) {
        bs[(i >> 5) + 1] &= ~(1 << (i & 31));
    }

    public static void setBitRange(int[] bs, int start, int len) {
        // Sets bits start through start+len-1 one at a time, using the same word addressing as
        // testBit. A len of 0 or less changes nothing.
        for (int i = 0; i < len; i++) {
            int bit = start + i;
            bs[(bit >> 5) + 1] |= 1 << (bit & 31);
        }

    }

    public static void clearAllBits(int[] bs) {
        int size = bs[0];
        int words = (size - 1 >> 5) + 1;
        // Zeroes only the bit words and leaves bs[0] holding the size, so the set can be reused.
        for (int w = 1; w <= words; w++) {
            bs[w] = 0;
        }

    }

    // Stretches an image over the target area as a 4x4 grid of clipped copies.
    public static void drawScaledTiles(int image, int dx, int dy, int dw, int dh) {
        // Positions are kept in 13-bit fixed point so that quarter-sized tiles keep their
        // fractions. Each destination tile covers a quarter of the target, dw/4 by dh/4.
        int tileDstW = (dw << 13) / 4;
        int tileDstH = (dh << 13) / 4;
        // Subtraction binds tighter than the shift here. The source step is a third of the spare
        // room, so column 0 draws the image at dx and column 3 at dx+dw-imageWidth. For example,
        // dw 100 with a 40-wide image gives 25-pixel clips showing image columns 0-25, 5-30, 10-35
        // and 15-40, which keeps both image edges on the target edges.
        int tileSrcW = (dw - GraphicsContext.getImageWidth(image) << 13) / 3;
        int tileSrcH = (dh - GraphicsContext.getImageHeight(image) << 13) / 3;
        int ty = (dy << 13);
        int sy = (dy << 13);
        // Saves the caller's clip once, before any tile changes it.
        GraphicsContext.getClipRect(clipScratch);
        for (int r = 0; r < 4; r++) {
            int ox = (dx << 13);
            int sx = (dx << 13);
            for (int c = 0; c < 4; c++) {
                // Adding 4096, half of 1.0, before the shift rounds to the nearest pixel. Width
                // and height are the rounded far edge minus the rounded near edge, so neighbouring
                // tiles meet with no gap or overlap.
                int px = ox + 4096 >> 13;
                int py = ty + 4096 >> 13;
                int pw = (ox + tileDstW + 4096 >> 13) - px;
                int ph = (ty + tileDstH + 4096 >> 13) - py;
                GraphicsContext.clipRect(px, py, pw, ph);
                GraphicsContext.drawImage(image, sx + 4096 >> 13, sy + 4096 >> 13);
                // Restoring the saved clip before the next clipRect keeps one tile's clip from
                // carrying into the next tile.
                GraphicsContext.setClip(clipScratch[0], clipScratch[1], clipScratch[2], clipScratch[3]);
                ox += tileDstW;
                sx += tileSrcW;
            }

            ty += tileDstH;
            sy += tileSrcH;
        }

    }

    /**
     * Repeats the image at its natural size from (dx, dy), stepping by its width and height, and
     * clips to the target so the last row and column are cut at its edges. The image width and
     * height are the loop steps, so both must be above zero.
     */
    public static void fillTiles(int image, int dx, int dy, int dw, int dh) {
        int tw = GraphicsContext.getImageWidth(image);
        int th = GraphicsContext.getImageHeight(image);
        GraphicsContext.getClipRect(clipScratch);
        GraphicsContext.clipRect(dx, dy, dw, dh);
        for (int y = dy; y < dy + dh; y += th) {
            for (int x = dx; x < dx + dw; x += tw) {
                GraphicsContext.drawImage(image, x, y);
            }
        }

        GraphicsContext.setClip(clipScratch[0], clipScratch[1], clipScratch[2], clipScratch[3]);
    }

    // Blends two RGB colours; t is the weight of b in 0..256.
    public static int blendColor(int a, int b, int t) {
        int inv = 256 - t;
        int rbMask = 16711935;
        int gMask = 65280;
        // Red and blue are weighted together in one multiply and green in another. Each 8-bit
        // channel times a weight of at most 256 fits in 16 bits, so each sum lands 8 bits higher;
        // the masks keep those high bytes and the unsigned shift moves them back even when red
        // reaches bit 31. Alpha is dropped. For example, a = 0x000000, b = 0xFFFFFF and t = 128
        // give 0x7F007F00 | 0x7F0000, which shifts to 0x7F7F7F.
        return (((a & rbMask) * inv + (b & rbMask) * t & ~rbMask) | ((a & gMask) * inv + (b & gMask) * t & 16711680)) >>> 8;
    }

    public static int horizontalKeyDir(int key) {
        // Maps one key code to -1 and another to +1; every other code gives 0.
        if (key == 52) {
            return -1;
        } else if (key == 54) {
            return 1;
        }

        return 0;
    }

    public static int verticalKeyDir(int key) {
        // Maps one key code to -1 and another to +1; every other code gives 0.
        if (key == 50) {
            return -1;
        } else if (key == 56) {
            return 1;
        }

        return 0;
    }

    public static boolean isPressOrRepeat(int s) {
        return (s == 0) || (s == 2);
    }

    public static final int abs(int v) {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
        return (v < 0) ? (-v) : v;
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    /**
     * Sorts key[left..right] ascending, with both ends inclusive, using key[left] as the pivot.
     * When value is non-null, every swap is repeated on it so the pairs stay together, which means
     * value must cover the same index range.
     */
    public static final void quickSortPairs(int[] key, int[] value, int left, int right) {
        if (left >= right) {
            return;
        }

        int lo = left + 1;
        int hi = right;
        int pivot = key[left];
        while (true) {
            // lo walks right past keys not above the pivot, so keys equal to the pivot end up on
            // its left.
            if ((lo <= right) && (key[lo] <= pivot)) {
                lo++;
            } else {
                // hi walks left past keys above the pivot. Once lo and hi cross, hi marks the last
                // slot of the low side.
                while ((hi > left) && (key[hi] > pivot)) {
                    hi--;
                }

                if (lo >= hi) {
                    break;
                }

                int tmp = key[lo];
                key[lo] = key[hi];
                key[hi] = tmp;
                if (value != null) {
                    tmp = value[lo];
                    value[lo] = value[hi];
                    value[hi] = tmp;
                }
            }

        }

        // Moves the pivot into slot hi, its final place, before sorting each side. For example,
        // keys {5, 8, 2} swap 8 and 2 to give {5, 2, 8}, then lo passes hi at index 1, and 5
        // trades with 2 to give {2, 5, 8}.
        key[left] = key[hi];
        key[hi] = pivot;
        if (value != null) {
            int tmp = value[left];
            value[left] = value[hi];
            value[hi] = tmp;
        }

        quickSortPairs(key, value, left, hi - 1);
        quickSortPairs(key, value, hi + 1, right);
    }

    public static int dotProduct(int[] a, int[] b) {
        // Vectors are two-element arrays in the same 13-bit fixed point.
        return fixedMultiply(a[0], b[0]) + fixedMultiply(a[1], b[1]);
    }

    public static int[] subtractVectors(int[] a, int[] b) {
        return new int[]{a[0] - b[0], a[1] - b[1]};
    }

    public static int[] scaleVector(int[] a, int scale) {
        return new int[]{fixedMultiply(a[0], scale), fixedMultiply(a[1], scale)};
    }

    public static int[] projectVector(int[] a, int[] b) {
        // Returns b scaled by (a·b)/(b·b). A zero b always yields the zero vector, because
        // whatever the divide returns only scales zeros.
        return scaleVector(b, fixedDivide(dotProduct(a, b), fixedMultiply(b[0], b[0]) + fixedMultiply(b[1], b[1])));
    }

    public static void rotate90(int[] v) {
        // Turns (x, y) into (y, -x) in place, so (1, 0) becomes (0, -1).
        int tmp = v[1];
        v[1] = -v[0];
        v[0] = tmp;
    }

    public static int vectorLength(int[] v) {
        return sqrt(fixedMultiply(v[0], v[0]) + fixedMultiply(v[1], v[1]));
    }

    public static void addVector(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    public static void rotateVector(int[] v, int r) {
        // Computes x' = x·cos r + y·sin r and y' = y·cos r − x·sin r from the old values before
        // storing either. With r = 12867 (a quarter turn), sin is about 1.0 and cos is 0, giving
        // the same (y, −x) as rotate90.
        int dx = fixedMultiply(sin(r), v[1]) + fixedMultiply(cos(r), v[0]);
        int dy = fixedMultiply(cos(r), v[1]) - fixedMultiply(sin(r), v[0]);
        v[0] = dx;
        v[1] = dy;
    }

    public static void normalizeVector(int[] v) {
        // A zero vector stays zero, because fixedDivide returns 0 for a zero numerator before it
        // checks the divisor.
        int len = vectorLength(v);
        v[0] = fixedDivide(v[0], len);
        v[1] = fixedDivide(v[1], len);
    }

    /**
     * Moves every component of current toward target by the same fraction t = dt + speed/maxDist,
     * where maxDist is the largest single-component gap. With dt 0, the component with the largest
     * gap moves by speed. For example, speed 10 and a gap of 40 give t = 2048 (0.25), so that gap
     * shrinks to 30. target needs at least current.length entries.
     */
    public static final void moveTowards(int[] current, int[] target, int dt, int speed) {
        int n = current.length;
        int maxDist = 0;
        for (int i = 0; i < n; i++) {
            int d = target[i] - current[i];
            int ad = abs(d);
            if (ad > maxDist) {
                maxDist = ad;
            }

        }

        int t = dt + fixedDivide(speed, maxDist);
        // Once t reaches 1.0 (8192), the next step would reach or pass the target, so the method
        // snaps to it. When current already equals target, every gap is 0 and current is left as
        // it is whichever branch runs.
        if (t >= 8192) {
            for (int i = 0; i < n; i++) {
                current[i] = target[i];
            }

            return;
        }

        for (int i = 0; i < n; i++) {
            int d = target[i] - current[i];
            current[i] += fixedMultiply(t, d);
        }

    }

    /**
     * The first half of pos holds starts and the second half the matching extents, and speeds[i]
     * is the extent an entry is given.
     */
    public static final void stepSprings(int[] pos, int[] refPos, int[] speeds, int count) {
        int half = pos.length >> 1;
        for (int i = 0; i < half; i++) {
            if (refPos == null) {
                // With no reference, the start shifts by half the change in extent, which keeps
                // the centre fixed. For example, start 10 and extent 40 with speeds 20 become
                // start 20 and extent 20, still centred on 30.
                pos[i] += pos[i + half] - speeds[i] >> 1;
                pos[i + half] = speeds[i];
            } else {
                // A zero extent is first placed at the centre of the reference range. An extent
                // that already reaches speeds[i] is left alone.
                if (pos[i + half] == 0) {
                    pos[i] = refPos[i] + (refPos[i + half] >> 1);
                } else if (pos[i + half] >= speeds[i]) {
                    continue;
                }

                // minR..maxR is the union of this range and the reference range padded by 20 on
                // each side.
                int minR = min(pos[i], refPos[i] - 20);
                int maxR = max(pos[i] + pos[i + half], refPos[i] + refPos[i + half] + 20);
                int range = maxR - minR;
                // If the union is wider than speeds[i], the range is recentred at that extent and
                // clamped inside the union. Otherwise it takes the whole union. For example,
                // extent 0 with a reference at 100 of extent 40 and speeds 200 starts at 120,
                // giving a union of 80..160, so the result is start 80 and extent 80.
                if (range > speeds[i]) {
                    pos[i] += pos[i + half] - speeds[i] >> 1;
                    pos[i + half] = speeds[i];
                    if (minR > pos[i]) {
                        pos[i] = minR;
                    } else if (maxR < pos[i] + pos[i + half]) {
                        pos[i] = maxR - pos[i + half];
                    }
                } else {
                    pos[i] = minR;
                    pos[i + half] = range;
                }
            }
        }

    }

    // Fixed-point values use 13 fractional bits (8192 == 1.0).
    public static final int fixedToInt(int n) {
        // Truncates toward zero by shifting the magnitude, so -1.5 (-12288) gives -1 where a plain
        // >>13 would give -2.
        if (n < 0) {
            return -(-n >> 13);
        }

        return n >> 13;
    }

    /**
     * Returns a/b in 13-bit fixed point. A zero a gives 0 even when b is 0; otherwise a zero b
     * saturates to ±2147483647 by the sign of a. The signs are stripped and reapplied so that the
     * shifts work on magnitudes.
     */
    public static final int fixedDivide(int a, int b) {
        int r;
        if (a == 0) {
            r = 0;
        } else if (b == 0) {
            if (a < 0) {
                r = -2147483647;
            } else {
                r = 2147483647;
            }
        } else {
            int sa = 0;
            int sb = 0;
            if (a < 0) {
                sa = 1;
                a = -a;
            }

            if (b < 0) {
                sb = 1;
                b = -b;
            }

            int i;
            // i counts the zero bits above a's top bit up to bit 30, so a << i moves that top bit
            // to bit 30 for the most quotient precision. j counts b's trailing zeros, which shift
            // off without loss.
            for (i = 0; (a & (1 << (30 - i))) == 0; i++) {
            }

            int j;
            for (j = 0; (b & (1 << j)) == 0; j++) {
            }

            // (a·2^i)/(b/2^j) equals a/b·2^(i+j), so shifting by 13−(i+j) leaves a/b·2^13. For
            // example, a 10 and b 40 give i 27 and j 3, and 1342177280/5 = 268435456 shifted right
            // by 17 gives 2048, which is 0.25.
            int d = 13 - (i + j);
            a <<= i;
            b >>= j;
            r = a / b;
            if (d > 0) {
                r <<= d;
            } else {
                r >>= -d;
            }

            if ((sa ^ sb) == 1) {
                r = -r;
            }

        }

        return r;
    }

    public static final int fixedMultiply(int a, int b) {
        // The 64-bit product keeps the intermediate from overflowing before the 13-bit shift. For
        // example, 1.5 × 2.0 is 12288 × 16384 >> 13 = 24576, which is 3.0. Negative results round
        // toward negative infinity.
        return (int) (((long) a * (long) b) >> 13);
    }

    public static final int intToFixed(int n) {
        if (n < 0) {
            return -(-n << 13);
        }

        return n << 13;
    }

    /**
     * Uses Newton's method from (v + 1.0)/2, running eight steps of r = (r + v/r)/2. For example,
     * v = 4.0 (32768) starts at 2.5 (20480), goes to about 2.05, and converges on 2.0 (16384).
     * Zero returns 0 at once, since the iteration alone would only halve toward 0.
     */
    public static final int sqrt(int v) {
        if (v == 0) {
            return 0;
        }

        int r = v + 8192 >> 1;

        for (int i = 0; i < 8; i++) {
            r = r + fixedDivide(v, r) >> 1;
        }

        return r;
    }

    // Angles are fixed-point radians: 25735 is pi, 51470 a full turn.
    public static final int sin(int theta) {
        int sign = 1;
        // Reduces the angle to one turn, [0, 51470). Java's % keeps the dividend's sign, which is
        // why negatives need the add.
        int absTheta = theta % 51470;
        if (absTheta < 0) {
            absTheta += 51470;
        }

        // Folds the angle into [0, 12867] with a sign. The second quarter turn mirrors about a
        // quarter turn (19301 becomes 6434), and the last two repeat the first two with the sign
        // flipped.
        if ((absTheta > 12867) && (absTheta <= 25735)) {
            absTheta = 25735 - absTheta;
        } else if ((absTheta > 25735) && (absTheta <= 25735 + 12867)) {
            absTheta -= 25735;
            sign = -1;
        } else if (absTheta > 25735 + 12867) {
            absTheta = 51470 - absTheta;
            sign = -1;
        }

        int v2 = fixedMultiply(absTheta, absTheta);
        // Evaluates x(1 − (1360/8192)x² + (62/8192)x⁴) on the folded angle, nested so that each
        // step is a single fixedMultiply.
        return sign * fixedMultiply(fixedMultiply(fixedMultiply(62, v2) - 1360, v2) + 8192, absTheta);
    }

    public static final int cos(int theta) {
        // Uses cos θ = sin(quarter turn − θ).
        return sin(12867 - theta);
    }

    /**
     * Returns the angle of (x_, y_) measured from the positive y axis, positive toward positive x,
     * within [−π, π]. Points on an axis return exact values, and (0, 0) returns 0.
     */
    public static final int angleBetween(int x_, int y_) {
        int angle;
        if (x_ == 0) {
            if (y_ >= 0) {
                return 0;
            }

            if (y_ < 0) {
                return 25735;
            }
        } else if (y_ == 0) {
            if (x_ > 0) {
                return 12867;
            }

            return -12867;
        }

        // For t = |x_/y_|, g = t/sqrt(1 + t²) is the sine of the angle whose tangent is t. Then
        // π/2 − sqrt(1 − g)·(a cubic in g) approximates the arcsine of g. For example, x_ = y_ =
        // 1.0 gives g of about 0.707 and an angle of about π/4 (6434).
        int inverse = fixedDivide(x_, y_);
        int absInverse = (inverse < 0) ? (-inverse) : inverse;
        int r = sqrt(8192 + fixedMultiply(absInverse, absInverse));
        int g = fixedDivide(absInverse, r);
        int gsign = 0;
        if (g < 0) {
            gsign = 1;
            g = -g;
        }

        int r2 = sqrt(8192 - g);
        int g2 = fixedMultiply(-154, g) + 608;
        g2 = fixedMultiply(g2, g) - 1737;
        g2 = fixedMultiply(g2, g) + 12867;
        angle = 12867 - fixedMultiply(r2, g2);
        if (gsign != 0) {
            angle = -angle;
        }

        // Picks the quadrant from the signs, so x_ = y_ = −1.0 gives π/4 − π, about −3π/4.
        if (y_ > 0) {
            if (x_ > 0) {
                return angle;
            } else {
                return -angle;
            }
        } else if (x_ > 0) {
            return 25735 - angle;
        } else {
            return angle - 25735;
        }
    }

    /**
     * Works in two passes, first counting the parts and then filling them, and resumes each search
     * after the match, so matches never overlap. Text without delim gives one part. Adjacent or
     * trailing delimiters give empty strings, so "a,,b" on "," gives {"a", "", "b"} and "aaa" on
     * "aa" gives {"", "a"}.
     */
    public static String[] split(String text, String delim) {
        int numParts = 1;
        int pos = 0;
        int t;

        do {
            t = text.indexOf(delim, pos);
            if (t != -1) {
                numParts++;
                pos = t + delim.length();
            }

        } while (t != -1);

        String[] parts = new String[numParts];
        int partIndex = 0;
        pos = 0;
        do {
            t = text.indexOf(delim, pos);
            if (t != -1) {
                parts[partIndex] = text.substring(pos, t);
                pos = t + delim.length();
                partIndex++;
            }

        } while (t != -1);

        // The text after the last delimiter, possibly empty, always becomes the final part.
        parts[partIndex] = text.substring(pos, text.length());
        return parts;
    }
}
