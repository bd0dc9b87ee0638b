package Acme.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Acme Labs' GIF encoder (Acme.JPM.Encoders.GifEncoder), which no package registry
 * serves. It keeps only the members the tracker calls (Chart, MerckSeronoChart, ViewAttachment)
 * and hands the work to the JDK: encode() writes the image as GIF to the stream through the
 * javax.imageio GIF writer, which builds the colour table itself.
 */
public class GifEncoder {

	private Image image;
	private OutputStream out;

	public GifEncoder(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encode() throws IOException {
		BufferedImage buffered;
		if (image instanceof BufferedImage) {
			buffered = (BufferedImage) image;
		} else {
			// an image from an ImageProducer (e.g. a MemoryImageSource) is read pixel by pixel
			PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
			try {
				// grabPixels answers false when the grab was aborted or failed.
				if (!grabber.grabPixels())
					throw new IOException("GifEncoder: the image pixels could not be read");
			} catch (InterruptedException e) {
				throw new IOException("GifEncoder: interrupted while reading the image pixels");
			}
			int width = grabber.getWidth();
			int height = grabber.getHeight();
			buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			buffered.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
		}
		// ImageIO.write answers false when no writer takes the image. Checking it keeps the caller
		// from being left with an empty stream and no error.
		if (!ImageIO.write(buffered, "gif", out))
			throw new IOException("GifEncoder: no GIF writer takes this image");
	}
}
