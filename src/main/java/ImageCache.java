import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
    ImageCache:
   A static class for getting images.
   Images are decoded from resources and cached.
*/
public final class ImageCache {

    // Table of CRCs for all possible 8-bit messages
    private static int[] crcTable;

    // Lazy-image info
    private static int[] entryData;
    /**
     * entryCount is the number of queued records and entryIndex the next one loadNextEntry
     * decodes.
     */
    private static int entryCount;
    private static int entryIndex;

    // Array of Images and Image Indentifiers
    public static Vector cacheEntries = new Vector(567, 567);
    /**
     * useCounts, entryKeys and entryFlags are indexed like cacheEntries; a key of -1 marks a free
     * slot.
     */
    private static short[] useCounts = new short[567];
    private static int[] entryKeys = new int[567];
    private static short[] entryFlags = new short[567];

    // The color palettes
    private static int[][] palettes;

    //Scanline filling state
    private static int[] activeEdges = new int[32];  // Active edges
    private static int[] edgeTop = new int[32];      // Top Y coords
    private static int[] edgeBottom = new int[32];      // Bottom Y coords
    private static int[] edgeX = new int[32];        // Current X coords in 16.16 format
    private static int[] edgeSlope = new int[32];    // DeltaX per deltaY in 16.16 format
    private static int[] scanYs = new int[32];       // Array of Y coordinates to scan

    // Sequence used for a missing resource
    private static final short[] emptyShape = {
        0, 0, 0, 0, 1, 7, 0x7fff, 0, 0
    };

    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int[] bufferPixels;

    /*
        initialize:
       Initialize the static members of this class.
      */
    public static void initialize() {
        // Read the palettes into an array
        byte[] data = Resources.readBytes(8192001);
        // The index holds one big-endian four-byte resource ID per palette.
        palettes = new int[data.length >> 2][];

        byte[] colors;

        // Get each palette
        for (int i = 0, o = 0; i < palettes.length; i++) {
            // Get the resource of this palette
            int s = ((data[o++] << 24) | (data[o++] & 0xff) << 16
                    | (data[o++] & 0xff) << 8 | (data[o++] & 0xff));

            // Read it into a color array
            colors = Resources.readBytes(s);
            palettes[i] = new int[colors.length / 3];
            for (int j = palettes[i].length; --j >= 0;) {
                // RGB in the top three bytes, opaque alpha in the low byte
                palettes[i][j] = ((colors[j * 3] << 24)
                        | (colors[j * 3 + 1] & 0xff) << 16
                        | (colors[j * 3 + 2] & 0xff) << 8 | 0xff);
            }
        }
    }

    /*
        loadSequence:
       Read a sequence from the data and return its array.
      */
    public static short[] loadSequence(int resourceID, boolean lazy) {
        // Ignore if a dummy sequence
        if (resourceID == -1) {
            // Every missing resource returns this same array, so callers must not modify it. Its
            // one frame's data starts at index 7, where the opacity slot doubles as a zero command
            // count, followed by a zero layer count.
            return emptyShape;
        }

        // Start over if not lazy mode
        if (!lazy) {
            // loadNextEntry restarts from the start of the queue; slots already decoded are
            // skipped there.
            entryIndex = 0;
        }

        byte[] data;
        short[] sequence;
        boolean imageNeedsBuffer = false;
        boolean coords8 = false;
        boolean durations8 = false;
        int frameCount;

        // Read bytes from resource
        data = Resources.readBytes(resourceID);
        sequence = new short[(((data[0] & 0xff) << 8) | (data[1] & 0xff))];

        // The first two bytes are for sequence size
        int i = 2;

        // A flag byte, the frame count, then four values; the last two are width and height
        coords8 = (data[i] & 1) == 0;
        // Flag bit 0 clear means 8-bit coordinates and bit 1 clear means 8-bit durations. With
        // 8-bit coordinates the first two values are signed and width and height unsigned.
        durations8 = (data[i++] & 2) == 0;
        frameCount = data[i++] & 0xff;
        if (coords8) {
            sequence[0] = data[i++];
            sequence[1] = data[i++];
            sequence[2] = (short) (data[i++] & 0xff);
            sequence[3] = (short) (data[i++] & 0xff);
        } else {
            sequence[0] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
            sequence[1] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
            sequence[2] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
            sequence[3] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
        }
        // Three values for each frame
        if (frameCount != 0) {
            for (int p = 0; p < frameCount; p++) {
                sequence[5 + (p * 3)] = (short) (data[i++] & 0xff);
            }
            for (int p = 0; p < frameCount; p++) {
                if (durations8) {
                    sequence[6 + (p * 3)] = (short) (data[i++] & 0xff);
                } else {
                    sequence[6 + (p * 3)] = (short) (((data[i++] << 8) | (data[i++] & 0xff)));
                }
            }
            for (int p = 0; p < frameCount; p++) {
                sequence[7 + (p * 3)] = (short) ((data[i++] & 0xff));
                // Any frame opacity other than 0xff needs the offscreen buffer.
                imageNeedsBuffer |= ((data[i - 1] & 0xff) != 0xff);
            }
        } else {
            // Without a frame table there is one frame with its own data, the longest duration and
            // full opacity.
            frameCount = 1;
            sequence[5] = 0xff;
            sequence[6] = 0x7fff;
            sequence[7] = 0xff; // Default opacity
        }

        sequence[4] = (short) frameCount;
        // Frame data starts after the five header values and three values per frame; with two
        // frames it starts at 11.
        int s = 5 + (frameCount * 3);
        // Read the parts and layers of each frame; a frame may refer to another one
        for (int p = 0; p < frameCount; p++) {
            int o0 = s;
            int ref = sequence[5 + (3 * p)];
            // 255 means the frame has its own data; its slot is overwritten with that data's
            // offset below.
            if (ref == 255) {
                int k0 = 0;
                int countIndex = s;
                s++;
                // Get commands
                int k = data[i++] & 0xff;
                // A zero byte ends the commands. Stored IDs are one less than in the data, and
                // each ID is followed by four values.
                while (k != 0) {
                    sequence[s++] = (short) (k - 1);
                    //Get parameters
                    if (coords8) {
                        sequence[s++] = data[i++];
                        sequence[s++] = data[i++];
                        sequence[s++] = (short) (data[i++] & 0xff);
                        sequence[s++] = (short) (data[i++] & 0xff);
                    } else {
                        sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                        sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                        sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                        sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                    }
                    k = data[i++] & 0xff;
                    k0++;
                }
                sequence[countIndex] = (short) k0;
                // Scripts follow if there is data left
                k0 = 0;
                countIndex = s;
                if (i < data.length) {
                    s++;
                    for (k = data[i++]; k != 0; k = data[i++]) {
                        // Commands, the first byte is the ID
                        sequence[s++] = (short) k;
                        if (k == 1) {
                            // Image layer, the position size depends on the flag
                            if (coords8) {
                                sequence[s++] = data[i++];
                                sequence[s++] = data[i++];
                            } else {
                                sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                                sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                            }
                            int scaleAndFlip = (data[i++] & 0xff);
                            int scale = (scaleAndFlip >> 4) + 1;
                            int flip = scaleAndFlip & 0xf;
                            int key = ((data[i++] << 24) | (data[i++] & 0xff) << 16
                                    | (data[i++] & 0xff) << 8 | (data[i++] & 0xff));
                            int format = data[i++] & 0xff;
                            // fIndex holds the cache index, tagged with the flip from bit 13
                            // unless format 255 bakes the flip into the image. ageEntries reads
                            // only the low 11 bits, so the index must stay below 2048.
                            int fIndex = s++;
                            // With 255 the low nibble goes to the image, else it tags the index
                            boolean tagFlip = true;
                            int imageFlags = 0;
                            if (format == 255) {
                                imageFlags = flip;
                                tagFlip = false;
                            }
                            // The key packs the format in the low 11 bits, scale - 1 from bit 11
                            // and the baked-in flip from bit 13. The same resource at another
                            // format, scale or flip therefore gets its own entry.
                            int flags = format | imageFlags << 13 | (scale - 1) << 11;
                            int o = findEntry(key, flags);
                            if (o == -1) {
                                // With no match, reuse a slot freed by removeUnused if one exists,
                                // else append at the end.
                                if ((o = findEntry(-1, 0)) != -1) {
                                    entryKeys[o] = key;
                                    entryFlags[o] = (short) flags;
                                } else {
                                    o = cacheEntries.size();
                                    // The parallel arrays double once the cache reaches their
                                    // length; the Vector grows on its own.
                                    if (o == entryKeys.length) {
                                        int[] kT = new int[o << 1];
                                        short[] fT = new short[o << 1];
                                        short[] uT = new short[o << 1];
                                        System.arraycopy(entryKeys, 0, kT, 0, o);
                                        System.arraycopy(entryFlags, 0, fT, 0, o);
                                        System.arraycopy(useCounts, 0, uT, 0, o);
                                        entryKeys = kT;
                                        entryFlags = fT;
                                        useCounts = uT;
                                    }
                                    entryKeys[o] = key;
                                    entryFlags[o] = (short) flags;
                                    useCounts[o] = 0;
                                }
                                // A reused slot already exists in the Vector; only a new slot at
                                // the end needs adding.
                                if (o == cacheEntries.size()) {
                                    // Image isn't stored, create a reference for it
                                    cacheEntries.addElement(null);
                                }
                                // With lazy set the image is decoded now; otherwise it is queued
                                // in entryData for loadNextEntry.
                                if (lazy) {
                                    cacheEntries.setElementAt(decodeImage(key,
                                            flags & 0x7ff, imageFlags, scale << 16), o);
                                } else {
                                    if (ImageCache.entryData == null) {
                                        // 2835 ints is 567 records of five ints each: slot, key,
                                        // format, flip and scale.
                                        ImageCache.entryData = new int[2835];
                                    }
                                    int eD = entryCount * 5;
                                    if (eD == ImageCache.entryData.length) {
                                        int[] aEntryData = new int[ImageCache.entryData.length << 1];
                                        System.arraycopy(ImageCache.entryData, 0, aEntryData, 0, eD);
                                        ImageCache.entryData = aEntryData;
                                    }
                                    ImageCache.entryData[eD] = o;
                                    ImageCache.entryData[eD + 1] = key;
                                    ImageCache.entryData[eD + 2] = flags & 0x7ff;
                                    ImageCache.entryData[eD + 3] = imageFlags;
                                    ImageCache.entryData[eD + 4] = scale;
                                    entryCount++;
                                    // Keep the queue sorted by resource
                                    while (eD > 0
                                            && ImageCache.entryData[eD + 1] < ImageCache.entryData[eD + 1 - 5]) {
                                        // Moves the new record up one place, keeping the queue in
                                        // ascending key order so loadNextEntry reads resources in
                                        // order.
                                        int[] table = ImageCache.entryData;
                                        int pg = 5, b0 = eD, b1 = eD - 5;
                                        while (--pg >= 0) {
                                            int t = table[b0];
                                            table[b0++] = table[b1];
                                            table[b1++] = t;
                                        }
                                        eD -= 5;
                                    }
                                }
                                // Parameter to index
                                sequence[fIndex] = (short) (tagFlip ? (o
                                        | (flip << 13)) : o);
                            } else {
                                // Store just the reference data
                                sequence[fIndex] = (short) (tagFlip ? (o
                                        | (flip << 13)) : o);
                            }
                        } else {
                            // Other layers: a byte, then a 16-bit value
                            sequence[s++] = (short) data[i++];
                            sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                            if (coords8) {
                                if (k == 6) {
                                    sequence[s++] = (short) (data[i++] & 0xff);
                                    // A point list has a count, then twice that many signed bytes,
                                    // an x and y per point.
                                    int n = sequence[s - 1] << 1;
                                    while (--n >= 0) {
                                        sequence[s++] = (short) (data[i++]);
                                    }
                                } else {
                                    sequence[s++] = (short) (data[i++]);
                                    sequence[s++] = (short) (data[i++]);
                                    if (k == 4) {
                                        sequence[s++] = (short) data[i++];
                                        sequence[s++] = (short) data[i++];
                                    } else {
                                        sequence[s++] = (short) (data[i++] & 0xff);
                                        sequence[s++] = (short) (data[i++] & 0xff);
                                    }
                                }
                            } else {
                                int i0 = 4;
                                if (k == 6) {
                                    sequence[s++] = (short) (data[i++] & 0xff);
                                    i0 = sequence[s - 1] << 1;
                                }
                                while (--i0 >= 0) {
                                    sequence[s++] = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                                }
                            }
                        }
                        k0++;
                        // The last frame's layer list may end with the data instead of a zero
                        // byte.
                        if (i == data.length) {
                            break;
                        }
                    }
                }
                sequence[countIndex] = (short) k0;
            } else {
                // A shared frame takes the data offset already stored for frame ref, so ref must
                // name an earlier frame. Bit 15 marks it as shared, which makes ageEntries skip it
                // so its images are counted only once.
                o0 = sequence[5 + (3 * ref)] | 0x8000;
            }
            sequence[5 + (3 * p)] = (short) o0;
        }
        if (imageNeedsBuffer) {
            ensureBuffer(sequence[2], sequence[3]);
        }
        return sequence;
    }

    public static void ensureBuffer(int w, int h) {
        // Make sure the buffer is ready to handle a sequence of this size
        if (ImageCache.bufferImage == null
                || w > ImageCache.bufferImage.getWidth()
                || h > ImageCache.bufferImage.getHeight()) {
            // Allocate buffer image
            w = (w * 120) / 100;
            h = (h * 120) / 100;
            ImageCache.bufferImage = Image.createImage(w, h);
            ImageCache.bufferGraphics = ImageCache.bufferImage.getGraphics();
            ImageCache.bufferPixels = new int[w * h];
        }
    }

    /*
        loadSequences:
       Read several sequences from the data and return their arrays.
      */
    public static short[][] loadSequences(int[] resourceIDs, boolean lazy) {
        // One array for each sequence
        short[][] sequences = new short[(resourceIDs.length)][];

        // Load each sequence
        for (int i = 0; i < resourceIDs.length; i++) {
            sequences[i] = loadSequence(resourceIDs[i], lazy);
        }
        return sequences;
    }
    

    public static short[][] loadSequences(int[] resourceIDs) {
        return loadSequences(resourceIDs, false);
    }
    
    public static Image loadImage(int rID, int p, int scale)
    {
        Image img = null;
        if(rID != -1)
        {
            byte[] data = Resources.readBytes(rID);
            // The high nibble of the first byte is the resource's own scale minus 1. scale must
            // already be 16.16, since decodeImage receives it unshifted.
            int factor = (data[0] >> 4) + 1;
            img = ImageCache.decodeImage(((data[1] << 24) | (data[2] & 0xff) << 16
                    | (data[3] & 0xff) << 8 | (data[4] & 0xff)), (data[5] & 0xff), 0, scale * factor);
        }
        return img;
    }

    public static int getEntryCount() {
        return entryCount;
    }

    public static void loadNextEntry() {
        int eD = entryIndex * 5;
        int index = entryData[eD++], key = entryData[eD++];
        int format = entryData[eD++], flip = entryData[eD++];
        int scale = entryData[eD];

        // A slot queued twice, or already decoded, is not decoded again.
        if (ImageCache.cacheEntries.elementAt(index) == null) {
            ImageCache.cacheEntries.setElementAt(decodeImage(key, format, flip, scale << 16), index);
        }
        ++entryIndex;
        // After the last record the queue is dropped and entryData is null, so nothing may be
        // loaded until more is queued.
        if (entryIndex == entryCount) {
            ImageCache.entryData = null;
            entryIndex = 0;
            entryCount = 0;
        }
    }

    private static Image decodeImage(int rID, int format, int flip, int scale) {
        // Decode the compressed image resource
        Image img = null;
        // Index 253 is a plain image resource
        if (format == 253) {
            img = Resources.getImage(rID);
        } else {
            byte[] data = Resources.readBytes(rID);
            byte[] png;
            int s = (data[0] << 8) | (data[1] & 0xff);
            if (format < 254) {
                // Indexed pixels follow a 10-byte header
                png = ImageCache.encodePNG(palettes[format], data, s, (data.length - 10) / s, -1, 10, flip, scale);
            } else {
                // rows counts bytes per column, so it is divided by 3 for RGB or 4 for RGBA. A 10
                // by 5 RGB image has 150 pixel bytes, rows 15 and height 5.
                int rows = (data.length - 2) / s;
                png = ImageCache.encodePNG(null, data, s,
                        (format == 254 ? rows / 3 : rows >> 2),
                        format, 2, flip, scale);
            }
            img = Image.createImage(png, 0, png.length);
        }
        return img;
    }

    public static void ageEntries(short[] sequence, int delta) {
        // Ignore null sequence links
        if (sequence == null) {
            return;
        }
        for (int i = sequence[4]; --i >= 0;) {
            //This frame, unless it refers to another one
            if ((sequence[(5 + (3 * i))] & 0x8000) == 0) {
                int start = sequence[(5 + (i * 3))];
                // Skip the frame commands, five values each
                int o = start + (sequence[start] * 5 + 1);
                int f = sequence[o++];
                // For each layer
                while (--f >= 0) {
                    // These strides must match the layer layout written by loadSequence. An image
                    // layer is ID, x, y and cache index. A point list is ID, byte, value, count
                    // and twice count coordinates. Every other layer is seven shorts.
                    switch (sequence[o]) {
                        case 1:
                            // Image
                            o += 3;
                            int t = sequence[o++] & 0x7FF;
                            // A negative delta releases images. Counts are clamped at zero, and
                            // removeUnused then frees zero entries.
                            int count = ImageCache.useCounts[t] + delta;
                            if (count < 0) {
                                count = 0;
                            }
                            ImageCache.useCounts[t] = (short) count;
                            break;
                        case 6:
                            // Point list
                            o += 3;
                            int i0 = sequence[o++] << 1;
                            o += i0;
                            break;
                        default:
                            o += 7;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Searches from the end. With rID -1 the flags are ignored, which finds a free slot.
     */
    private static int findEntry(int rID, int flags) {
        // Find the specified entry in the cache, return if FOUND
        for (int i = ImageCache.cacheEntries.size(); --i >= 0;) {
            if (ImageCache.entryKeys[i] == rID
                    && (rID == -1 || flags == ImageCache.entryFlags[i])) {
                return i;
            }
        }
        return -1;
    }

    public static void fillCircle(Graphics g, int cX, int cY, int r, int rY) {
        // Filled ellipse, drawn row by row from the top and mirrored
        int rr = rY * rY;
        // squareRatio is (rY / r) squared in 16.16: r 10 and rY 5 give ss 128 and 16384, a
        // quarter.
        int ss = (rY << 8) / r;
        int squareRatio = ss * ss;
        // xx tracks x squared, advanced by the odd steps 1, 3, 5. x carries over between rows
        // since rows only widen toward the middle.
        int x = 0, xx = 0, dX = -1;

        for (int y = -rY; y <= 0; y++) {
            int c = rr - (y * y);
            while ((x <= r)) {
                if (((xx * squareRatio) >> 16) > c
                        || (x != r && (((xx + dX + 2) * squareRatio) >> 16) <= c)) {
                    // Step to the next column
                    dX += 2;
                    xx += dX;
                    x++;
                } else {
                    // Fill the row and its mirror
                    g.fillRect(cX - x - 1, cY + y,
                            (x << 1) + 1, 1);
                    if (y != 0) {
                        g.fillRect(cX - x - 1, cY - y,
                                (x << 1) + 1, 1);
                    }
                    break;
                }
            }
        }
    }

    // scale is a 16.16 fixed-point factor
    private static byte[] encodePNG(int[] palette, byte[] source,
            int w, int h, int pal, int offset, int flip, int scale) {
        // Set flip bools
        boolean flipH = (flip & 1) > 0;
        // Flip bit 0 mirrors horizontally and bit 1 vertically.
        boolean flipV = (flip & 2) > 0;
        // Indexed source that carries its own checksums
        boolean indexed = pal == -1 && offset != 0;
        // Output and source bytes per pixel, room for PLTE and tRNS
        int outBytes = 4;
        int srcBytes = 4;
        int extra = 0;
        if (pal == -1) {
            outBytes = 1;
            srcBytes = 1;
            extra = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (pal == 254) {
            srcBytes = 3;
        }
        // Scaled size
        int sw = (w * scale) >> 16;
        int outW = sw > 0 ? sw : 1;
        int sh = (h * scale) >> 16;
        int outH = sh > 0 ? sh : 1;
        // Largest stored deflate block holding whole rows
        int blockSize = 0xFFFB;
        // Stored deflate blocks hold at most 65535 bytes. Trimming 0xFFFB down to a whole number
        // of rows (filter byte plus pixels) keeps every row inside one block. For outW 10 at 4
        // bytes a row is 41 bytes, so the block becomes 65518 bytes, or 1598 rows.
        blockSize -= blockSize % (outW * outBytes + 1);
        // Raw image data, one filter byte per row
        int rawSize = outW * outH * outBytes + outH;
        int blocks = (rawSize - 1) / blockSize + 1;
        // IDAT length: zlib header, block headers and Adler-32 footer
        int idatLength = rawSize + 6 + blocks * 5;
        // The 57 fixed bytes are the 8-byte signature, the 25-byte IHDR chunk, 12 bytes of IDAT
        // length, type and CRC, and the 12-byte IEND chunk. extra adds PLTE (3 bytes per color
        // plus 12) and a one-entry tRNS (13). The array starts zeroed, and many bytes below rely
        // on that instead of being written.
        byte[] png = new byte[idatLength + 57 + extra];
        // PNG header
        png[0] = (byte) 137;
        png[1] = 'P';
        png[2] = 'N';
        png[3] = 'G';
        png[4] = 0x0D;
        png[5] = 0x0A;
        png[6] = 0x1A;
        png[7] = 0x0A;
        // IHDR
        png[8] = png[9] = png[10] = 0;
        png[11] = 13;
        png[12] = 'I';
        png[13] = 'H';
        png[14] = 'D';
        png[15] = 'R';
        png[16] = png[17] = 0; //Width (16 bits)
        png[18] = (byte) (outW >> 8);
        png[19] = (byte) outW;
        png[20] = png[21] = 0; //Height (16 bits)
        png[22] = (byte) (outH >> 8);
        png[23] = (byte) outH;
        png[24] = 8; //bits per sample
        //6 if full color with alpha, 3 if indexed
        png[25] = (byte) (pal == -1 ? 3 : 6);
        png[26] = png[27] = png[28] = 0;
        // The CRC covers the chunk type and its 13 data bytes, 17 in all.
        int crc = crc32(png, 12, 0x11);
        png[29] = (byte) (crc >> 24);
        png[30] = (byte) (crc >> 16);
        png[31] = (byte) (crc >> 8);
        png[32] = (byte) (crc & 0xff);
        int i = 33;
        if (pal == -1) {
            int k = palette.length * 3;
            // PLTE
            png[35] = (byte) (k >> 8);
            png[36] = (byte) k;
            png[37] = 'P';
            png[38] = 'L';
            png[39] = 'T';
            png[40] = 'E';
            i = 41;
            for (int j = 0; j < palette.length; j++) {
                png[i++] = (byte) (palette[j] >> 24);
                png[i++] = (byte) (palette[j] >> 16);
                png[i++] = (byte) (palette[j] >> 8);
            }
            crc = crc32(png, i - k - 4, k + 4);
            png[i++] = (byte) (crc >> 24);
            png[i++] = (byte) (crc >>> 16);
            png[i++] = (byte) (crc >>> 8);
            png[i++] = (byte) (crc);
            // tRNS, index 0 is transparent
            i += 3;
            png[i++] = 1;
            png[i++] = 't';
            png[i++] = 'R';
            png[i++] = 'N';
            png[i++] = 'S';
            // The single tRNS entry stays zero, so palette index 0 is fully transparent.
            i++;
            crc = crc32(png, i - 5, 5);
            png[i++] = (byte) (crc >> 24);
            png[i++] = (byte) (crc >>> 16);
            png[i++] = (byte) (crc >>> 8);
            png[i++] = (byte) (crc);
        }
        png[i++] = (byte) (idatLength >> 24);
        png[i++] = (byte) (idatLength >> 16);
        png[i++] = (byte) (idatLength >> 8);
        png[i++] = (byte) (idatLength);
        int idatStart = i;
        // IDAT
        png[i++] = 'I';
        png[i++] = 'D';
        png[i++] = 'A';
        png[i++] = 'T';
        png[i++] = 0x78;
        png[i++] = 0x01;
        int adler = 1;
        int blockLength = blockSize;
        int yy = 0;
        // The source checksums can be copied when the image is used unchanged
        boolean copyChecksums = scale == 65536 && flip == 0 && indexed;
        int rowBytes = outBytes * outW;
        for (int j = 0; j < blocks; j++) {
            // For each stored block
            if (j == blocks - 1) {
                // Only the last block sets BFINAL; the others keep the zero byte of a non-final
                // stored block.
                png[i] = 0x01;
                blockLength = rawSize - j * blockSize;
            }
            i++;
            png[i++] = (byte) (blockLength);
            png[i++] = (byte) ((blockLength) >> 8);
            // LEN is little-endian and NLEN is its one's complement, as stored deflate blocks
            // require.
            int nlen = ((blockLength) ^ 0xffff);
            png[i++] = (byte) nlen;
            png[i++] = (byte) (nlen >> 8);
            for (int k = 0; (yy < outH) && (k < blockLength); k += rowBytes, yy++) {
                // k counts the filter byte and row bytes of this block. Because blockSize is a
                // whole number of rows, a row never crosses into the next block.
                k++;
                // Filter byte stays 0
                i++;
                int y = (flipV ? outH - yy - 1 : yy);
                if (scale != 0x10000) {
                    // Scaling samples the nearest lower source pixel: with scale 0x20000, output
                    // row 5 reads source row 2.
                    y = (y << 16) / scale;
                }
                int row = y * w;
                //For each pixel in row
                for (int xx = 0; xx < outW; xx++) {
                    //Get pixel
                    int x = (flipH ? outW - xx - 1 : xx);
                    if (scale != 0x10000) {
                        x = (x << 16) / scale;
                    }
                    int src = offset + (row + x) * srcBytes;
                    png[i++] = source[src];
                    if (pal != -1) {
                        src++;
                        png[i++] = source[src];
                        src++;
                        png[i++] = source[src];
                        // Format 254 sources carry RGB only and get opaque alpha; format 255
                        // sources carry their own alpha byte.
                        png[i++] = (pal == 255 ? source[++src] : -1);
                    }
                }
            }
            // Adler-32 over the block
            if (!copyChecksums) {
                // The low half is the running byte sum and the high half the sum of those sums,
                // both modulo 65521. The block's data is the bytes just written, filter bytes
                // included.
                int s1 = adler >>> 16, s2 = adler & 0xFFFF;
                for (int k = i - blockLength; k < i; k++) {
                    s2 = (s2 + (png[k] & 0xff)) % 65521;
                    s1 = (s1 + s2) % 65521;
                }
                adler = (s1 << 16) + s2;
            }
        }
        // Write Adler32
        if (copyChecksums) {
            // Copy the Adler-32 and CRC stored with the source
            png[i++] = source[2];
            png[i++] = source[3];
            png[i++] = source[4];
            png[i++] = source[5];
            png[i++] = source[6];
            png[i++] = source[7];
            png[i++] = source[8];
            png[i] = source[9];
        } else {
            png[i++] = (byte) (adler >> 24);
            png[i++] = (byte) (adler >>> 16);
            png[i++] = (byte) (adler >>> 8);
            png[i++] = (byte) (adler & 0xff);
            // Write IDAT CRC
            crc = crc32(png, idatStart, i - idatStart);
            png[i++] = (byte) (crc >> 24);
            png[i++] = (byte) (crc >>> 16);
            png[i++] = (byte) (crc >>> 8);
            png[i] = (byte) (crc & 0xff);
        }
        // IEND
        i += 5;
        png[i++] = 'I';
        png[i++] = 'E';
        png[i++] = 'N';
        png[i++] = 'D';
        png[i++] = (byte) (0xae);
        png[i++] = (byte) 0x42;
        png[i++] = (byte) 0x60;
        png[i] = (byte) (0x82);
        return png;
    }

    private static int crc32(byte[] data, int start, int length) {
        // Generate a CRC-32
        int c, n, k, crc = 0xffffffff;

        // Set up the crc32 lookup table
        if (crcTable == null) {
            crcTable = new int[256];
            for (n = 0; n < 256; n++) {
                c = n;
                for (k = 0; k < 8; k++) {
                    // Reflected CRC-32 polynomial; the table is built once, on first use.
                    c = ((c & 1) != 0 ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1));
                    crcTable[n] = c;
                }
            }
        }

        for (n = start; n < start + length; n++) {
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ (crc >>> 8);
        }

        return crc ^= 0xffffffff;
    }

    public static void removeUnused() {
        for (int i = cacheEntries.size(); --i >= 0;) {
            //Remove all images that are no longer used
            if (ImageCache.useCounts[i] == 0 && ImageCache.cacheEntries.elementAt(i) != null) {
                // Only decoded entries are freed; a key of -1 lets findEntry hand the slot out
                // again.
                ImageCache.cacheEntries.setElementAt(null, i);
                entryKeys[i] = -1;
            }
        }
    }

    public static void fillPolygon(Graphics g, int x, int y,
            short[] points, int offset, int length) {
        int activeCount, scanCount, edge, aEdge, bEdge, nextEdge;
        int currY, endY, aX, bX, k, n, topFound, bottomFound;

        // Reset state
        activeCount = 0;
        scanCount = 0;

        // Make sure our arrays are big enough
        if (length > activeEdges.length) {
            activeEdges = new int[length];
            edgeTop = new int[length];
            edgeBottom = new int[length];
            edgeX = new int[length];
            edgeSlope = new int[length];
            scanYs = new int[length];
        }

        // Setup the edge array
        for (edge = 0; edge < length; edge++) {
            // Points are x, y pairs, and length counts points; X is kept in 16.16.
            edgeX[edge] = (((points[offset++] + x) << 16));
            edgeTop[edge] = points[offset++] + y;
        }

        // Each edge ends at the next point
        for (edge = 0; edge < length; edge++) {
            nextEdge = edge + 1;
            if (nextEdge == length) {
                nextEdge = 0;
            }
            edgeBottom[edge] = edgeTop[nextEdge];
            // edgeSlope holds the end X until it is turned into a slope below.
            edgeSlope[edge] = edgeX[nextEdge];
        }

        // Turn the edges downward, get their slopes and collect the scan Ys
        for (edge = 0; edge < length; edge++) {
            // Obtain the slope of the edge if it has a height
            if (edgeBottom[edge] != edgeTop[edge]) {
                // Make sure the edge points downward
                if (edgeBottom[edge] - edgeTop[edge] < 0) {
                    int temp = edgeTop[edge];
                    edgeTop[edge] = edgeBottom[edge];
                    edgeBottom[edge] = temp;
                    temp = edgeX[edge];
                    edgeX[edge] = edgeSlope[edge];
                    edgeSlope[edge] = temp;
                }

                // Slope is the X change per row in 16.16
                edgeSlope[edge] -= edgeX[edge];
                edgeSlope[edge] /= (edgeBottom[edge] - edgeTop[edge]);
            }
            aEdge = edgeTop[edge];
            bEdge = edgeBottom[edge];

            topFound = 0;
            bottomFound = 0;
            for (k = scanCount; --k >= 0;) {
                // Check the top scanpoint
                if (scanYs[k] == aEdge) {
                    topFound = 1;
                }
                // Check the bottom scanpoint
                if (scanYs[k] == bEdge) {
                    bottomFound = 1;
                }
            }
            // Set the top scanpoint
            if (topFound != 1) {
                // Every top and bottom is a vertex Y, so scanYs holds at most length distinct
                // values.
                scanYs[scanCount++] = aEdge;
            }
            // Set the bottom scanpoint
            if (bottomFound != 1) {
                scanYs[scanCount++] = bEdge;
            }
        }

        // Sort the scanY array with the selection algorithm
        for (k = 0; k < scanCount; k++) {
            for (n = k + 1; n < scanCount; n++) {
                if (scanYs[k] > scanYs[n]) {
                    int temp = scanYs[k];
                    scanYs[k] = scanYs[n];
                    scanYs[n] = temp;
                }
            }
        }

        // Fill scanlines
        currY = scanYs[0];
        k = 1;
        do {
            // Add edges to the active edge list if we're within their Y bounds
            activeCount = 0;
            for (edge = length; --edge >= 0;) {
                // The edge must span the current Y
                if (edgeTop[edge] <= currY && edgeBottom[edge] > currY) {
                    activeEdges[activeCount] = edge;
                    activeCount++;
                }
            }
            for (aEdge = 0; aEdge < activeCount; aEdge++) {
                for (bEdge = aEdge + 1; bEdge < activeCount; bEdge++) {
                    aX = edgeX[activeEdges[aEdge]];
                    bX = edgeX[activeEdges[bEdge]];
                    // Ties in X are ordered by slope, so the edge heading left comes first.
                    if (aX > bX || (aX == bX && edgeSlope[activeEdges[aEdge]] > edgeSlope[activeEdges[bEdge]])) {
                        edge = activeEdges[bEdge];
                        activeEdges[bEdge] = activeEdges[aEdge];
                        activeEdges[aEdge] = edge;
                    }
                }
            }
            endY = scanYs[k++];
            if (k == scanCount) {
                // The last band also fills its bottom row.
                endY++;
            }
            // Loop through and draw scanlines until we've finished the shape
            if (activeCount == 2) {
                // Draw a scanline for the first edge
                aEdge = activeEdges[0];
                bEdge = activeEdges[1];
                while (currY < endY) {
                    // Rounds 16.16 to nearest, so 0x28000 (2.5) becomes 3.
                    aX = (((edgeX[aEdge] >> 16)
                            + ((edgeX[aEdge] & 0xffff) >> 15)));
                    g.fillRect(aX, currY, (((edgeX[bEdge] >> 16)
                            + ((edgeX[bEdge] & 0xffff) >> 15)) - aX) + 1, 1);
                    // Get the next X
                    edgeX[aEdge] += edgeSlope[aEdge];
                    edgeX[bEdge] += edgeSlope[bEdge];
                    currY++;
                }
            } else {
                while (currY < endY) {
                    bX = Integer.MIN_VALUE;
                    edge = 0;
                    while (edge < activeCount) {
                        // Get the current left X
                        aEdge = activeEdges[edge++];
                        aX = (((edgeX[aEdge] >> 16) + ((edgeX[aEdge] & 0xffff) >> 15)));
                        // Don't overlap the previous span
                        if (aX < bX) {
                            // Edges pair up left to right, and a span starting before the previous
                            // span's end is clipped.
                            aX = bX;
                        }
                        bEdge = activeEdges[edge++];
                        bX = ((edgeX[bEdge] >> 16)
                                + ((edgeX[bEdge] & 0xffff) >> 15)) + 1;
                        // Now draw the scanline
                        g.fillRect(aX, currY, bX - aX, 1);
                        // Get the next X
                        edgeX[aEdge] += edgeSlope[aEdge];
                        edgeX[bEdge] += edgeSlope[bEdge];
                    }
                    // Loop to the next Y
                    currY++;
                }
            }
            // Go to the next Y
        } while (k < scanCount);
    }
}
