package com.peltanor.rchart.render;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates an AWT bitmap that can have different sources:<bl> <li> Drawing area that creates own
 * bitmap</li> <li> File name that loads the file as an image</li> <li> InputStream that loads the stream as an
 * image</li> <li> And image that have already been loaded. This canbe used for preloaded images from an applet</li>
 */
public class ComponentBitmap extends ChartImage {
    // Shared frame used to create images

    public static Component sharedComponent = null;

    // Bitmap representation
    private Image image = null;
    
    // Fill color used when creating the image
    protected Color fillColor=null;


    /**
     * Creates a bitmap accepting a source object the cosntructor accepts: <blockquote><pre> Image
     * InputStream File Name loaded as image </pre></blockquote> If the source is not recognized, the
     * image stays null
     */
    public ComponentBitmap(Object o) {
    	// Strings are loaded through the cache, so bitmaps built from the same name share one
    	// Image.
    	if(o instanceof String) image=ImageLoader.loadCached((String)o);
    	else if(o instanceof InputStream) image=ImageLoader.loadFromStream((InputStream)o);
    	else if(o instanceof Image) image=(Image)o;
    }
    
    
    /**
     * Creates a new image with the capacity width x height, filling with specified color.
     */
    public ComponentBitmap(int width, int height, ChartColor fillColor) {
        
        // Only AwtColor is accepted for the fill color.
        this.fillColor=((AwtColor) fillColor).getColor();
        // The shared frame is created once and kept visible
        if (sharedComponent == null) {
            // The frame is kept as a static and shown because an AWT component needs a native peer
            // before createImage returns an image.
            sharedComponent = new Frame();
            sharedComponent.setVisible(true);
        }
        
        // createImage may return null when no peer is available, which makes getGraphics below
        // throw.
        image = sharedComponent.createImage(width, height);
        
        Graphics graphics = image.getGraphics();
        
        graphics.setColor(this.fillColor);
        
        // Without this fill the new image holds undefined content.
        graphics.fillRect(0,0,width,height);
        
        // Disposed here since this graphics is used only for the initial fill.
        graphics.dispose();
        graphics = null;
    }
    
    /**
     * Creates a new image with the specified capacity
     */
    public ComponentBitmap(int width, int height) {
        
        // Same lazy shared frame as the other constructor; it is not synchronized, so concurrent
        // first calls may create two frames.
        if (sharedComponent == null) {
            sharedComponent = new Frame();
            sharedComponent.setVisible(true);
        }
        
        image = sharedComponent.createImage(width, height);
        
    }

    /**
     * Create a new graphics object representing the image graphic area
     */
    @Override
    public ChartGraphics getPainter() {
        if (image == null) return null;

        // Wraps the image's graphics in ImageGraphics rather than AwtGraphics.
        return new ImageGraphics(image.getGraphics());
    }

    /**
     * Gets the image width
     */
    @Override
    public int getWidth() {
        // A missing image reports size 1 so callers never divide by zero or allocate an empty
        // area.
        if (image == null) return 1;

        return image.getWidth(null);
    }

    /**
     * Gets the image height
     */
    @Override
    public int getHeight() {
        if (image == null) return 1;

        return image.getHeight(null);
    }

    public Image getImage() {
        return image;
    }

    /**
     * Saves the image to an output stream in the specified format (GIF JPG PNG)
     */
    @Override
    public boolean saveToStream(String format, OutputStream stream) {
        if (image == null) return false;

        try {
            // Like BufferedBitmap this delegates to ImageEncoder; any failure is printed and
            // reported as false.
            ImageEncoder.encode(format, image, stream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
