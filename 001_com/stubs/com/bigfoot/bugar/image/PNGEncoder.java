package com.bigfoot.bugar.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the PNG encoder com.bigfoot.bugar.image.PNGEncoder, which no package registry
 * serves. The chart library's ImageEncoder loads it by name for PNG export; it keeps only the
 * members called there (the (Image, OutputStream) constructor and encodeImage()) and hands the
 * work to the JDK's javax.imageio PNG writer.
 */
public class PNGEncoder {

	private Image image;
	private OutputStream out;

	public PNGEncoder(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encodeImage() throws IOException {
		BufferedImage buffered;
		if (image instanceof BufferedImage) {
			buffered = (BufferedImage) image;
		} else {
			// The image must already be loaded. Otherwise getWidth(null) answers -1, and the
			// BufferedImage constructor refuses that.
			buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			buffered.getGraphics().drawImage(image, 0, 0, null);
		}
		ImageIO.write(buffered, "png", out);
		// The stream is flushed but left open; closing it stays with the caller.
		out.flush();
	}
}
