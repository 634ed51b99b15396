package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.sprite.FrameImage;

/**
 * Static helpers for resources, drawing, text, digits and audio. It holds at most one music player
 * and one effect player.
 */
public final class GameUtil {

	public static final int screenWidth = 240;

	public static final int screenHeight = 320;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final int fontHeight = font.getHeight();

	/**
	 * Set only by initAudio. Until then playSound plays nothing.
	 */
	public static boolean soundReady = false;

	/**
	 * Gates sound effects as well as music.
	 */
	public static boolean musicOn = false;

	/** Volume of the music, 0..100. */
	public static int volume = 50;

	/**
	 * The one track playing, or null.
	 */
	private static Player music;

	/** The sound effect last started: closed when the next one starts. */
	private static Player effect;

	/**
	 * Stops pauseAudio and resumeAudio from repeating a stop or a start.
	 */
	private static boolean musicPaused = false;

	public static byte readByte(DataInputStream din) throws IOException {
		return din.readByte();
	}

	public static short readShort(DataInputStream din) throws IOException {
		return din.readShort();
	}

	public static String readString(DataInputStream din) throws IOException {
		return din.readUTF();
	}

	/** Fills values with the big-endian ints of a resource, starting offset bytes in. */
	public static void readInts(String resource, int offset, int[] values) {
		DataInputStream din = null;
		try {
			din = new DataInputStream(GameUtil.class.getResourceAsStream(resource));
			din.skip(offset);
			for (int i = 0; i < values.length; i++) {
				values[i] = din.readInt();
			}
		} catch (Exception e) {
			System.out.println("[load " + resource + " error " + e + "]");
		} finally {
			try {
				if (din != null) {
					din.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** Loads a picture; null, printed, when it cannot be read. The caller keeps what it needs. */
	public static Image loadImage(String path, boolean keep) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("[load " + path + " error " + e + "]");
			return null;
		}
	}

	/** 0 image, 1 filled rectangle, 2 string (index - 6667 into the strings), 3 rectangle outline. */
	public static short getClipType(int imageIndexOrType) {
		if (imageIndexOrType >= 6667) {
			return 2;
		} else if (imageIndexOrType == 6666) {
			return 1;
		} else if (imageIndexOrType == 6409) {
			return 3;
		}
		return 0;
	}

	// Maps the point (x, y) by a MIDP sprite transform: 1 flips y, 2 flips x, then 4 swaps the axes.
	private static int[] transformPoint(int transform, int x, int y) {
		if ((transform & 1) != 0) {
			y = -y;
		}
		if ((transform & 2) != 0) {
			x = -x;
		}
		// The swap comes after both flips. Transform 5 maps (1, 2) to (-2, 1).
		if ((transform & 4) != 0) {
			return new int[] {y, x};
		}
		return new int[] {x, y};
	}

	/** The transform that draws like clipTransform followed by frameFlags. */
	public static byte combineTransform(byte clipTransform, byte frameFlags) {
		// (1, 2) has unequal, nonzero coordinates, so each of the eight transforms sends it to a
		// different point, and the match below is unique.
		int[] p = transformPoint(clipTransform, 1, 2);
		p = transformPoint(frameFlags, p[0], p[1]);
		for (int t = 0; t < 8; t++) {
			int[] q = transformPoint(t, 1, 2);
			if (q[0] == p[0] && q[1] == p[1]) {
				return (byte) t;
			}
		}
		// Never reached: transformPoint reads only bits 1, 2 and 4, so any result is one of the
		// eight points tested.
		return 0;
	}

	/** Draws a region of an image with a transform, its top-left corner at x, y. */
	public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		// An image that did not load, or an empty region, draws nothing.
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a region of a FrameImage held as pixels, with alpha. */
	public static void drawFrameImage(Graphics g, FrameImage img, int x, int y, int srcX, int srcY, int w, int h, int transform, int alpha) {
		// The region from srcX, srcY of size w by h must lie inside the image's pixels.
		int[] pixels = img.getPixels();
		if (pixels == null) {
			return;
		}
		int width = img.getWidth();
		int[] region = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int argb = pixels[(srcY + row) * width + srcX + col];
				// Scales each pixel's alpha by alpha / 255 and keeps its colour. Alpha 128 turns
				// 200 into 100, and alpha 255 keeps it unchanged; alpha must be 0..255.
				region[row * w + col] = ((((argb >>> 24) * alpha) / 255) << 24) | (argb & 0xFFFFFF);
			}
		}
		drawRegion(g, Image.createRGBImage(region, w, h, true), x, y, 0, 0, w, h, transform);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		// MIDP's drawRect covers one pixel more than its width and height, so this outline covers
		// exactly w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawString(Graphics g, String str, int x, int y, int color, int anchor) {
		g.setColor(color);
		g.drawString(str, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws text with a one-pixel outline. */
	public static void drawText(Graphics g, String str, int x, int y, int color, int outlineColor, int anchor) {
		// The outline is drawn first, so the text in color covers its middle.
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/** Draws a number from a strip of digit glyphs, with at least minDigits digits. */
	public static void drawDigits(Graphics g, int x, int y, Image strip, int glyphWidth, int value, int minDigits, int gap, int anchor) {
		// Only values of 0 or more map to glyphs 0..9. Value 7 with minDigits 2 becomes "07",
		// drawn as glyphs 0 and 7.
		String text = Integer.toString(value);
		while (text.length() < minDigits) {
			text = "0" + text;
		}
		int[] glyphs = new int[text.length()];
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = text.charAt(i) - '0';
		}
		drawDigits(g, x, y, strip, glyphWidth, glyphs, gap, anchor);
	}

	/** Draws the glyphs of a digit strip by index: 0..9, then the separators ':' '/' .. 'x' '='. */
	public static void drawDigits(Graphics g, int x, int y, Image strip, int glyphWidth, int[] glyphs, int gap, int anchor) {
		if (strip == null) {
			return;
		}
		// Gaps fall only between glyphs. Three glyphs 8 wide with a gap of 1 take 26 pixels.
		int width = glyphs.length * (glyphWidth + gap) - gap;
		int height = strip.getHeight();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		for (int i = 0; i < glyphs.length; i++) {
			drawRegion(g, strip, x + i * (glyphWidth + gap), y, glyphs[i] * glyphWidth, 0, glyphWidth, height, 0);
		}
	}

	/** A time in ms as minutes, seconds and hundredths, each kept to the given number of digits. */
	public static int[] toDigits(long millis, int digits) {
		// limit is 10 to the power digits. With digits 2, 125430 ms gives {2, 5, 43}, and 100
		// minutes would wrap to 0.
		int limit = 1;
		for (int i = 0; i < digits; i++) {
			limit *= 10;
		}
		return new int[] {(int) (millis / 60000 % limit), (int) (millis / 1000 % 60 % limit), (int) (millis % 1000 / 10 % limit)};
	}

	/** Replaces the first n keys by their rank: 0 for the largest, ties by order. */
	public static void toRanks(int[] keys, int n) {
		// Keys {5, 9, 5} become {1, 0, 2}. Keys past n are neither counted nor changed.
		int[] ranks = new int[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (keys[j] > keys[i] || (keys[j] == keys[i] && j < i)) {
					ranks[i]++;
				}
			}
		}
		System.arraycopy(ranks, 0, keys, 0, n);
	}

	public static void initAudio(byte mode) {
		music = null;
		musicPaused = false;
		soundReady = true;
	}

	private static Player startPlayer(String name, int loops) {
		try {
			// The leading "/" looks the name up from the root of the resources.
			InputStream in = GameUtil.class.getResourceAsStream("/" + name);
			if (in == null) {
				throw new IOException("no resource");
			}
			Player player = Manager.createPlayer(in, "audio/x-wav");
			// setLoopCount must come before start, as a started player does not accept it.
			player.realize();
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Exception e) {
			System.out.println("[play " + name + " error " + e + "]");
			return null;
		}
	}

	/** Plays a music track, loops times (-1 forever), when music is on. */
	public static void playTrack(String name, int loops) {
		// Stops the old track first, so a call with music off still ends it.
		stopAudio();
		if (musicOn) {
			music = startPlayer(name, loops);
			// Gives the new player the volume right away.
			update();
		}
	}

	public static void stopAudio() {
		if (music != null) {
			music.close();
			music = null;
		}
		// Cleared so that a later track does not count as paused.
		musicPaused = false;
	}

	public static void pauseAudio() {
		if (music != null && !musicPaused) {
			try {
				music.stop();
			} catch (Exception e) {
				System.out.println("[pause music error " + e + "]");
			}
			// Set even when stop failed, so resumeAudio still tries to start it.
			musicPaused = true;
		}
	}

	public static void resumeAudio() {
		if (music != null && musicPaused) {
			musicPaused = false;
			try {
				music.start();
			} catch (Exception e) {
				System.out.println("[resume music error " + e + "]");
			}
		}
	}

	/** Plays a sound effect of a sprite frame, type times. */
	public static void playSound(String name, int type) {
		if (soundReady && musicOn) {
			if (effect != null) {
				// Only one effect plays at a time: a new one cuts the last.
				effect.close();
			}
			// A type of 0 or less plays once.
			effect = startPlayer(name, type > 0 ? type : 1);
		}
	}

	/** Once a step: gives the playing track the volume. */
	public static void update() {
		if (music != null) {
			// A player may have no volume control; it then plays at its own level.
			VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
