/*
 * Wraps one loaded image. Modes 0 and 1 keep the Image as it is, while mode 2 and above copy its
 * ARGB pixels, rewrite their alpha and do not store the Image. getWidth reads whichever form the
 * mode keeps.
 */
package app.sprite;

import javax.microedition.lcdui.Image;

import util.GameUtil;

public final class FrameImage {
	private int width;
	private int height;
	private byte mode = 0;

	private Image image;
	private int[] pixels;

	private void loadPixels(Image image1, int alpha) {
		width = image1.getWidth();
		height = image1.getHeight();
		pixels = new int[width * height];

		if (image1 != null)
			image1.getRGB(pixels, 0, width, 0, 0, width, height);

		applyAlpha(alpha);
	}

	public static FrameImage load(String res, int alpha, byte mode, boolean keepPixelsInMemory) {
		Image img = GameUtil.loadImage(res, keepPixelsInMemory);

		return new FrameImage(img, alpha, mode);
	}

	private FrameImage(Image image1, int alpha, byte mode) {

		release();

		this.mode = mode;

		// modes from 2 on keep the pixel data instead of the image
		if (this.mode >= 2) {
			if (image1 != null)
				loadPixels(image1, alpha);
		} else {
			image = image1;
			width = image1.getWidth();
			height = image1.getHeight();
		}

	}

	public final byte getMode() {
		return mode;
	}

	public final Image getImage() {
		return image;
	}

	public final int[] getPixels() {
		return pixels;
	}

	public final int getWidth() {
		if ((mode == 0) || (mode == 1)) {
			if (image != null) {
				return image.getWidth();
			} else {
				return -1;
			}
		}

		return width;
	}

	public final void release() {
		image = null;
		pixels = null;
		System.gc();
	}

	/**
	 * Each pixel whose alpha byte is non-zero gets the given alpha, so 0x80FF0000 with alpha 255
	 * becomes 0xFFFF0000, and fully transparent pixels keep alpha 0. alpha is shifted into the top
	 * byte, so it is meant as 0..255.
	 */
	private void applyAlpha(int alpha) {
		if (pixels != null) {
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xFF000000) != 0) {
					pixels[i] = (alpha << 0x18) | (pixels[i] & 0xFFFFFF);
				}
			}
		}
	}
	
}
