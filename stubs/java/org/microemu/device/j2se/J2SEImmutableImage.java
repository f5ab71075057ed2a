package org.microemu.device.j2se;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
 * Stand-in for MicroEmulator 2.0.4's immutable image, which differs in one place: the immutable
 * copy of a mutable image (Image.createImage(Image), the camera picture's thumbnail). The
 * emulator's own made that copy an AWT image fed by the mutable image's producer and read its
 * size with an observer that stops watching as soon as the size is known; AWT then drops the
 * producer's consumer in the middle of its work, and the JDK prints a NullPointerException to the
 * log for each copy. Here the copy is a picture of its own, whose size is known at once. Decoded
 * images wait for their size and give their pixels as the emulator's do.
 */
public class J2SEImmutableImage extends javax.microedition.lcdui.Image {

	private Image img;
	private int width = -1;
	private int height = -1;

	public J2SEImmutableImage(Image img) {
		this.img = img;
	}

	public J2SEImmutableImage(J2SEMutableImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
		img = copy;
		width = copy.getWidth();
		height = copy.getHeight();
	}

	public Image getImage() {
		return img;
	}

	public int getWidth() {
		waitForSize();
		return width;
	}

	public int getHeight() {
		waitForSize();
		return height;
	}

	/**
	 * A decoded image tells its size as its decoder gets to it: until then this waits.
	 */
	private void waitForSize() {
		ImageObserver observer = new ImageObserver() {
			public synchronized boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {
				if ((flags & WIDTH) != 0) {
					width = w;
				}
				if ((flags & HEIGHT) != 0) {
					height = h;
				}
				notify();
				return width == -1 || height == -1;
			}
		};
		synchronized (observer) {
			while (width == -1 || height == -1) {
				width = img.getWidth(observer);
				height = img.getHeight(observer);
				if (width == -1 || height == -1) {
					try {
						observer.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight()) {
			throw new IllegalArgumentException("Specified area exceeds bounds of image");
		}
		try {
			new PixelGrabber(img, x, y, width, height, argb, offset, scanlength).grabPixels();
		} catch (InterruptedException e) {
			// as the emulator's: the pixels grabbed so far stay
		}
	}
}
