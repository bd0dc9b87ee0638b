package com.peltanor.rchart.render;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;

import java.awt.AlphaComposite;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents BufferedImage drawing graphics using java 1.2 and superior
 */
public class BufferedBitmap extends ChartImage {

    // The represented structure
    private Image image = null;


    /**
     * Creates the image based on a file or an image source. It accepts Image, InputStream, and String with the
     * file name.
     */
    public BufferedBitmap(Object source) {
        // Unrecognized source types leave the image null, and the size getters then report 1.
        if (source instanceof String) image = ImageLoader.loadCached((String) source);
        else if (source instanceof InputStream) image = ImageLoader.loadFromStream((InputStream) source);
        else if (source instanceof Image) {
            image = (Image) source;
        }
    }

    /**
     * Creates a new fully transparent image with the width x height capacity; the fill color is not used
     */
    public BufferedBitmap(int width, int height, ChartColor fillWith) {

        // ARGB is used so the image can be fully transparent.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = (Graphics2D) image.getGraphics();

        // CLEAR with alpha 0 erases every pixel to transparent black.
        AlphaComposite c = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0);

        graphics.setComposite(c);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Creates a new image with the width x height capacity, through a temporary frame on java 1.1
     */
    public BufferedBitmap(int width, int height) {

        // Any version string not starting with "1.1" uses a BufferedImage; only a version starting
        // with "1.1" takes the frame path.
        if (System.getProperty("java.version").indexOf("1.1") != 0) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        } else {
            Frame frame = new Frame();
            frame.setVisible(true);
            image = frame.createImage(width, height);
            // The frame is hidden after use but never disposed.
            frame.setVisible(false);
        }
    }


    /**
     * Create the graphics drawing area for the image
     */
    @Override
    public ChartGraphics getPainter() {
        if (image == null) return null;

        // Returns AwtGraphics, which depends on the image graphics being a Graphics2D.
        return new AwtGraphics(image.getGraphics());
    }

    /**
     * The image width
     */
    @Override
    public int getWidth() {
        if (image == null) return 1;

        return image.getWidth(null);
    }

    /**
     * The image height
     */
    @Override
    public int getHeight() {
        if (image == null) return 1;

        return image.getHeight(null);
    }

    /**
     * Underlying AWT image
     */
    public Image getImage() {
        return image;
    }

    /**
     * Saves the image into the outputstream in the specified format Format - GIF JPEG JPG PNG
     */
    @Override
    public boolean saveToStream(String format, OutputStream stream) {
        if (image == null) return false;

        try {
            // The encode result is ignored; success means only that no exception was thrown, and
            // an unknown format still returns true.
            ImageEncoder.encode(format, image, stream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
