package com.other;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes the images of attachments (used to shrink attached
 * pictures): decodes any format javax.imageio knows and encodes as JPEG.
 */
public class ImageCodec
{
	/**
	 * @return the decoded image
	 * @throws IOException when the bytes are no image javax.imageio can read
	 */
	public static BufferedImage decode(byte[] data) throws IOException
	{
		// ImageIO.read returns null instead of throwing when no reader knows the format, so that
		// case is turned into an IOException here.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null)
			throw new IOException("Unknown image format");
		return img;
	}

	/**
	 * Encodes the image as JPEG.
	 *
	 * @param quality the JPEG quality, 0.0 to 1.0
	 * @return the JPEG bytes
	 */
	public static byte[] encode(BufferedImage img, float quality) throws IOException
	{
		// JPEG has no alpha channel: draw the image onto an RGB one first.
		if (img.getType() != BufferedImage.TYPE_INT_RGB)
		{
			// Filling white first makes transparent pixels white rather than black in the JPEG.
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = rgb;
		}
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("No JPEG writer");
		ImageWriter writer = (ImageWriter) writers.next();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		try
		{
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// setCompressionQuality is allowed only in MODE_EXPLICIT and throws otherwise.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(img, null, null), param);
		}
		finally
		{
			// Closing the stream flushes the encoded bytes into bos before toByteArray reads them.
			ios.close();
			writer.dispose();
		}
		return bos.toByteArray();
	}
}
