/*
 * Plays and draws frame animations stored as short arrays, with one array per sequence. Each
 * sequence starts with anchor x, y, width, height and frame count. Three shorts per frame follow
 * from index 5: the offset of the frame's data, its wait time and its alpha. update advances
 * frames by elapsed time, and paint draws the current frame's command list, blending alpha between
 * adjacent frames through an off-screen buffer. Constructors and release adjust ImageCache
 * reference ages for the images the sequences use.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private short[][] sequences;

	private short[] sequence;

	private int frameIndex;

	private int elapsedTime;

	private boolean holdFrame;

	/**
	 * -1 means loop forever, because repeatsLeft is only decremented while positive and so never
	 * reaches 0. Any positive value plays that many passes and then holds the last frame.
	 */
	private int repeatCount;

	private int repeatsLeft;

	private static Hashtable graphicsCache = new Hashtable();

	/**
	 * Set while paint draws into the buffer, so the nested paint call skips the alpha path and
	 * draws directly.
	 */
	private static boolean drawingToBuffer;

	public Sprite(short[][] data, boolean loop) {
		sequences = data;
		int i = data.length;
		while (--i >= 0) {
			ImageCache.ageEntries(data[i], 1);
		}
		setSequence(0, loop ? -1 : 1, false);
	}

	public Sprite(short[] data) {
		this(new short[][]{data}, true);
	}

	/**
	 * The copy shares the same sequence arrays and adds its own cache references, and it keeps
	 * only loop versus play-once.
	 */
	public final Sprite copy() {
		return new Sprite(sequences, repeatCount == -1);
	}

	public final short[] getFrameData() {
		return sequence;
	}

	public final int getFrameOffset() {
		return sequence[5 + frameIndex * 3] & 32767;
	}

	/**
	 * Frame data starts with a part count followed by five shorts per part, the first of which is
	 * the type. Returns the index after the matching type, or -1 if none matches.
	 */
	public final int findPart(int type) {
		int i = getFrameOffset() + 1;
		int count = sequence[i - 1];
		while (--count >= 0) {
			if (sequence[i] == type) {
				return i + 1;
			}
			i = i + 5;
		}
		return -1;
	}

	public final void update(int delta) {
		short wait = sequence[6 + frameIndex * 3];
		// With waits of 100 and elapsedTime 30, a delta of 180 gives 210. That advances two frames
		// and leaves 10. With holdFrame, leftover time is dropped, so positive waits allow at most
		// one advance per call.
		for (elapsedTime += delta; elapsedTime >= wait; wait = sequence[6 + frameIndex * 3]) {
			elapsedTime -= wait;
			if (holdFrame) {
				elapsedTime = 0;
			}
			short frameCount = sequence[4];
			frameIndex++;
			if (frameIndex >= frameCount) {
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				frameIndex = 0;
				// Once the last pass ends, the frame stays at the final one on every later update.
				if (repeatsLeft == 0) {
					frameIndex = frameCount - 1;
				}
			}
		}
	}

	public final void paint(Graphics g, int x, int y) {
		short[] d = sequence;
		if (!drawingToBuffer) {
			int next = frameIndex + 1;
			if (next == sequence[4]) {
				next = 0;
				if (repeatsLeft == 0) {
					next = frameIndex;
				}
			}
			short fadeFrom = d[7 + frameIndex * 3];
			short fadeTo = d[7 + next * 3];
			short wait = d[6 + frameIndex * 3];
			// Example: alpha 255 fading to 0 over a wait of 100, at elapsed 25, gives (255*75 +
			// 0*25)/100 = 191. At 255 the frame is drawn directly, and at 0 nothing is drawn. Each
			// wait must be above zero because it is a divisor.
			int alpha = (fadeFrom * (wait - elapsedTime) + fadeTo * elapsedTime) / wait;
			if (alpha != 255) {
				if (alpha != 0) {
					// Render into the off-screen buffer over a magenta key colour, then apply the alpha
					int w = d[2];
					int h = d[3];
					ImageCache.ensureBuffer(w, h);
					Image img = ImageCache.bufferImage;
					int[] bdata = ImageCache.bufferPixels;
					drawingToBuffer = true;
					ImageCache.bufferGraphics.setColor(-65281);
					ImageCache.bufferGraphics.fillRect(0, 0, d[2], d[3]);
					paint(ImageCache.bufferGraphics, d[0], d[1]);
					drawingToBuffer = false;
					img.getRGB(bdata, 0, w, 0, 0, w, h);
					alpha <<= 24;
					int i = w * h;
					while (--i >= 0) {
						int p = bdata[i];
						// Pixels still holding the key colour become fully transparent, and all
						// others take the blended alpha.
						if (p == -65281) {
							bdata[i] = 0;
						} else {
							bdata[i] = alpha | (p & 16777215);
						}
					}
					g.drawRGB(bdata, 0, w, x - d[0], y - d[1], w, h, true);
				}
				return;
			}
		}
		x -= d[0];
		y -= d[1];
		DirectGraphics dg = null;
		int i = d[5 + frameIndex * 3] & 32767;
		// Skips the parts block to reach the draw-command count.
		int j = i + 1 + d[i] * 5;
		i = d[j++];
		while (--i >= 0) {
			int type;
			if ((type = d[j++]) == 1) {
				int dx = x + d[j++];
				int dy = y + d[j++];
				int index = d[j++];
				// The low 11 bits select the cached image, and the bits from 13 up hold the flips:
				// 1 for horizontal, 2 for vertical. Anchor 20 is TOP|LEFT.
				Image image = (Image) ImageCache.cacheEntries.elementAt(index & 2047);
				int flip;
				if ((flip = index >>> 13) != 0) {
					int manipulation = 0;
					if ((flip & 1) != 0) {
						manipulation = DirectGraphics.FLIP_HORIZONTAL;
					}
					if ((flip & 2) != 0) {
						manipulation |= DirectGraphics.FLIP_VERTICAL;
					}
					// The DirectGraphics wrapper is cached for each Graphics object, so it is
					// created once per target.
					if ((dg == null) && ((dg = (DirectGraphics) graphicsCache.get(g)) == null)) {
						dg = DirectUtils.getDirectGraphics(g);
						graphicsCache.put(g, dg);
					}
					dg.drawImage(image, dx, dy, 20, manipulation);
				} else {
					g.drawImage(image, dx, dy, 20);
				}
			} else {
				// A colour is split across two shorts: the high 16 bits come first, then the low
				// 16 bits.
				g.setColor(d[j++] << 16 | d[j++] & 65535);
				if (type == 4) {
					g.drawLine(x + d[j++], y + d[j++], x + d[j++], y + d[j++]);
				} else if (type == 3) {
					g.drawRect(x + d[j++], y + d[j++], d[j++], d[j++]);
				} else if (type == 2) {
					g.fillRect(x + d[j++], y + d[j++], d[j++], d[j++]);
				} else if (type == 5) {
					ImageCache.fillCircle(g, x + d[j++], y + d[j++], d[j++], d[j++]);
				} else {
					// A polygon holds len points of two shorts each, so the index then moves past
					// 2*len values.
					int len = d[j++];
					ImageCache.fillPolygon(g, x, y, d, j, len);
					j += (len << 1);
				}
			}
		}
	}

	public final void setSequence(int index, int count, boolean hold) {
		sequence = sequences[index];
		repeatCount = count;
		holdFrame = hold;
		setFrameIndex(0);
	}

	public final int getSequenceIndex() {
		int i = 0;
		// Compares by identity. The current sequence always comes from sequences, so the loop
		// finds it.
		while (sequence != sequences[i]) {
			i++;
		}
		return i;
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	public final void setFrameIndex(int frameNumber) {
		frameIndex = frameNumber;
		repeatsLeft = repeatCount;
		elapsedTime = 0;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final boolean isFinished() {
		if (repeatsLeft == 0) {
			return true;
		}
		return false;
	}

	public final int getX() {
		return sequence[0];
	}

	public final int getY() {
		return sequence[1];
	}

	public final int getWidth() {
		return sequence[2];
	}

	public final int getHeight() {
		return sequence[3];
	}

	public final void release() {
		if (sequences != null) {
			int i = sequences.length;
			while (--i >= 0) {
				ImageCache.ageEntries(sequences[i], -1);
			}
			ImageCache.removeUnused();
			sequences = null;
		}
	}

	public final void seekTo(int duration) {
		int i = 0;
		int elapsed = 0;
		// Picks the frame that contains the given time, clamped to the last frame. Waits of 100,
		// 100, 100 and a duration of 150 give frame 1. The time inside that frame is reset to 0.
		while ((i < (sequence[4] - 1)) && ((elapsed += sequence[6 + i * 3]) <= duration)) {
			i++;
		}
		setFrameIndex(i);
	}

	public final int getDuration() {
		int duration = 0;
		int i = 0;
		while (i < sequence[4]) {
			duration += sequence[6 + i * 3];
			i++;
		}
		return duration;
	}
}
