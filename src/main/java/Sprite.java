import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private short[][] frames;

	private short[] frame;

	private int frameIndex;

	private int elapsedTime;

	private boolean holdFrame;

	private int repeatCount;

	private int repeatsLeft;

	private static Hashtable graphicsCache = new Hashtable();

	private static boolean drawingToBuffer;

	public Sprite(short[][] data, boolean pingPong) {
		frames = data;
		int i = data.length;
		while (--i >= 0) {
			ImageCache.ageEntries(data[i], 1);
		}
		setSequence(0, pingPong ? -1 : 1, false);
	}

	public Sprite(short[] data) {
		this(new short[][]{data}, true);
	}

	public final Sprite copy() {
		return new Sprite(frames, repeatCount == -1);
	}

	public final short[] getFrameData() {
		return frame;
	}

	public final int getFrameOffset() {
		return frame[5 + frameIndex * 3] & 32767;
	}

	public final int findPart(int type) {
		int i = getFrameOffset() + 1;
		int count = frame[i - 1];
		while (--count >= 0) {
			if (frame[i] == type) {
				return i + 1;
			}
			i = i + 5;
		}
		return -1;
	}

	public final void update(int delta) {
		short wait = frame[6 + frameIndex * 3];
		for (elapsedTime += delta; elapsedTime >= wait; wait = frame[6 + frameIndex * 3]) {
			elapsedTime -= wait;
			if (holdFrame) {
				elapsedTime = 0;
			}
			short frameCount = frame[4];
			frameIndex++;
			if (frameIndex >= frameCount) {
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				frameIndex = 0;
				if (repeatsLeft == 0) {
					frameIndex = frameCount - 1;
				}
			}
		}
	}

	public final void paint(Graphics g, int x, int y) {
		short[] d = frame;
		if (!drawingToBuffer) {
			int next = frameIndex + 1;
			if (next == frame[4]) {
				next = 0;
				if (repeatsLeft == 0) {
					next = frameIndex;
				}
			}
			short fadeFrom = d[7 + frameIndex * 3];
			short fadeTo = d[7 + next * 3];
			short wait = d[6 + frameIndex * 3];
			int alpha = (fadeFrom * (wait - elapsedTime) + fadeTo * elapsedTime) / wait;
			if (alpha != 255) {
				if (alpha != 0) {
					// Render into the off-screen buffer over a magenta key colour, then apply the alpha
					d = frame;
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
		int j = i + 1 + d[i] * 5;
		i = d[j++];
		while (--i >= 0) {
			int fp;
			if ((fp = d[j++]) == 1) {
				int dx = x + d[j++];
				int dy = y + d[j++];
				int index = d[j++];
				Image image = (Image) ImageCache.cacheEntries.elementAt(index & 2047);
				int f;
				if ((f = index >>> 13) != 0) {
					int yFlip = 0;
					if ((f & 1) != 0) {
						yFlip = 8192;
					}
					if ((f & 2) != 0) {
						yFlip |= 16384;
					}
					if ((dg == null) && ((dg = (DirectGraphics) graphicsCache.get(g)) == null)) {
						dg = DirectUtils.getDirectGraphics(g);
						graphicsCache.put(g, dg);
					}
					dg.drawImage(image, dx, dy, 20, yFlip);
				} else {
					g.drawImage(image, dx, dy, 20);
				}
			} else {
				g.setColor(d[j++] << 16 | d[j++] & 65535);
				if (fp == 4) {
					g.drawLine(x + d[j++], y + d[j++], x + d[j++], y + d[j++]);
				} else if (fp == 3) {
					g.drawRect(x + d[j++], y + d[j++], d[j++], d[j++]);
				} else if (fp == 2) {
					g.fillRect(x + d[j++], y + d[j++], d[j++], d[j++]);
				} else if (fp == 5) {
					ImageCache.fillCircle(g, x + d[j++], y + d[j++], d[j++], d[j++]);
				} else {
					int len = d[j++];
					ImageCache.fillPolygon(g, x, y, d, j, len);
					j += (len << 1);
				}
			}
		}
	}

	public final void setSequence(int index, int count, boolean hold) {
		frame = frames[index];
		repeatCount = count;
		holdFrame = hold;
		setFrameIndex(0);
	}

	public final int getSequenceIndex() {
		int i = 0;
		while (frame != frames[i]) {
			i++;
		}
		return i;
	}

	public final int getSequenceCount() {
		return frames.length;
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
		return frame[0];
	}

	public final int getY() {
		return frame[1];
	}

	public final int getWidth() {
		return frame[2];
	}

	public final int getHeight() {
		return frame[3];
	}

	public final void release() {
		if (frames != null) {
			int i = frames.length;
			while (--i >= 0) {
				ImageCache.ageEntries(frames[i], -1);
			}
			ImageCache.removeUnused();
			frames = null;
		}
	}

	public final void seekTo(int duration) {
		int i = 0;
		int elapsed = 0;
		while ((i < (frame[4] - 1)) && ((elapsed += frame[6 + i * 3]) <= duration)) {
			i++;
		}
		setFrameIndex(i);
	}

	public final int getDuration() {
		int duration = 0;
		int i = 0;
		while (i < frame[4]) {
			duration += frame[6 + i * 3];
			i++;
		}
		return duration;
	}
}
