/*
 * Wraps one SWT Image as a ChartImage. The image can be created blank, created blank and filled
 * with a background color that also becomes its transparent pixel, or loaded from a classpath
 * resource, file path, stream or existing Image. getPainter hands out an SwtRenderer over a new GC
 * on that image, and squareCopy uses it to pad the image to a square. saveToStream encodes the
 * image in the format named by a string, first reducing it to a 256-color palette when the format
 * is GIF, and flush disposes the image, after which the size getters report 0.
 */
package com.peltanor.rchart.drawing.swt;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class AlternateImageBuffer extends ChartImage {

    /**
     * This is null when loading failed or after flush; getWidth and getHeight check for that.
     */
    private Image image = null ;
    /**
     * Only the color constructor sets this, and squareCopy passes it on so the padded copy gets
     * the same fill and transparent pixel.
     */
    private ChartColor background = null ;
    
    public AlternateImageBuffer( int width, int height) {
    	image = new Image(SwtToolkit.getDisplay(), width, height) ;
        
    }

    public AlternateImageBuffer( int width, int height, ChartColor color) {
        background = color ;
        // The color must be an AlternateBitmap, because it is cast to one to get an SWT Color.
        Color transparent = ((AlternateBitmap)color).toColor() ;
        
        // A throwaway image is created only to obtain ImageData with the device's default depth
        // and palette, and it is disposed at once because only the data is kept.
        Image image1 = new Image(SwtToolkit.getDisplay(), width, height) ;
        
        ImageData source = image1.getImageData()  ;
        image1.dispose() ;

        // the background color becomes the transparent pixel of the new image
        source.transparentPixel = source.palette.getPixel(transparent.getRGB()) ;

    	// The real image is built from the modified data and then filled completely with the
    	// background color, so every pixel starts as the transparent one.
    	image = new Image(SwtToolkit.getDisplay(), source) ;
        GC gc1 = new GC(image) ;
        
        gc1.setForeground(transparent) ;
        gc1.setBackground(transparent) ;
        gc1.fillRectangle(0,  0, width, height) ;
        gc1.dispose() ;
        // The Color is disposed only after the GC that used it has been disposed.
        transparent.dispose() ;
    }
    
    /**
     * Pads the image to a square whose side is the longer dimension, drawing the current image at
     * the top-left, so 300×200 gives a 300×300 copy with 100 rows of background below. A square
     * image returns this itself rather than a copy, so flushing the result also flushes the
     * original.
     */
    protected AlternateImageBuffer squareCopy() {
    	 int h = getHeight() ;
    	 int w = getWidth() ;
    	 AlternateImageBuffer newImage = null ;
    	 if ( w > h ) {
    		 newImage = new AlternateImageBuffer(w, w, background) ;
    	 } 
    	 else if ( h > w) {
    		 newImage = new AlternateImageBuffer(h, h, background) ;
    	 }
    	 else {
    		 return this ;
    	 }
    	 ChartGraphics g = newImage.getPainter() ;
    	 g.drawImage(this, 0, 0) ;
    	 g.endDrawing() ;
    	 return newImage ;
    }
    
    /**
     * A String is first looked up as a classpath resource, and it is treated as a file path only
     * if that lookup returns null. An Image is adopted as it is, so flush disposes the caller's
     * Image too. On any failure, including an unsupported type, the stack trace is printed and
     * image stays null.
     */
    public AlternateImageBuffer(Object obj) {
        try {
        	if (obj instanceof String) {
        		InputStream in = AlternateImageBuffer.class.getClassLoader().getResourceAsStream((String)obj) ;
        		if (in != null) {
		            image = new Image(SwtToolkit.getDisplay(), in);
        		}
        		else {
        			image = new Image(SwtToolkit.getDisplay(), (String) obj);
        		}
        	}
        	else if (obj instanceof Image)
        	{
	           image = (Image)obj ;
        	}
        	else if (obj instanceof InputStream)
        	{	
	           image = new Image(SwtToolkit.getDisplay(), (InputStream)obj);
        	}
        	else throw new Exception("Class not supported") ;
        } catch (Exception iOException) {
            iOException.printStackTrace();
        }
    }

    @Override
    public ChartGraphics getPainter()
    {
    	// Each call opens a new GC on the image; squareCopy calls endDrawing on the returned
    	// painter once it has finished drawing.
    	GC gc = new GC(image);
    	SwtRenderer r = new SwtRenderer(gc) ;
    	r.image = image ;
    	return r ;
    }
    
    @Override
    public int getWidth() {
    	if (image == null) return 0 ;
        return image.getBounds().width ;
    }

    @Override
    public int getHeight() {
    	if (image == null) return 0 ;
        return image.getBounds().height ;
    }

    public Image getImage() {
        return image ;
    }

    
    private RGB pixelAt(ImageData data, int x, int y) {
    	// The pixel value is mapped through the palette, so both direct and indexed image data
    	// yield an RGB.
    	RGB c = data.palette.getRGB(data.getPixel(x, y)) ;
    	return c ;
    }
    
    private Integer colorKey(RGB c) {
    	// Packs the channels into one 0xRRGGBB key, so (255, 128, 0) gives 0xFF8000 and equal
    	// colors share one table entry.
    	return new Integer((c.red << 16) + (c.green << 8) + c.blue) ;
    }
        
    @Override
    public boolean saveToStream(String format, OutputStream stream) {
        try {
        	ImageLoader loader = new ImageLoader();
        	ImageData[] idata = new ImageData[1];

        	idata[0]= image.getImageData();
        	loader.data =idata ;

        	if (format.toUpperCase().compareTo("GIF") == 0) {
        	    // collect up to 256 distinct colors for the GIF palette
        	    Hashtable htable = new Hashtable() ;
        	    RGB[] palette = new RGB[256] ;
        	    int nextIndex = 0 ;
        	    RGB color ;
            	ImageData data = image.getImageData() ;
        	    // Scans column by column and stops once 256 distinct colors are collected, so
        	    // colors found later get no palette entry.
        	    for(int col = 0; col < image.getBounds().width && nextIndex < 256; col++) {
	        	    for(int r = 0; r < image.getBounds().height; r++) {
	        	        color = pixelAt(data, col, r) ;
	        	        Integer skey = colorKey(color) ;
	        	        if (!htable.containsKey(skey)) {
	        	            htable.put(skey, color) ;
	        	            palette[nextIndex++] = color ;
	        	        }
	        	        if (nextIndex >= 256) break ;
	        	    }
        	    }

        	    // Unused slots are filled with grays whose level equals the slot index, because
        	    // the index is taken before the increment and the value is computed after it minus
        	    // one. With 3 colors found, slots 3 to 255 get (3,3,3) up to (255,255,255).
        	    for ( int j = nextIndex ; j < 256; j++) {
        	         palette[nextIndex++] = new RGB(nextIndex - 1, nextIndex - 1, nextIndex - 1) ;
        	    }
                // The original is drawn onto an 8-bit indexed image with that palette, the GIF is
                // written from this copy, and the copy is disposed afterwards.
                ImageData ndata = new ImageData(image.getBounds().width, image.getBounds().height, 8, new PaletteData(palette)) ;
             	Image nimage = new Image(SwtToolkit.getDisplay(), ndata) ;
                GC gc1 = new GC(nimage) ;
               
                gc1.drawImage(image, 0, 0) ;
                gc1.dispose() ;

            	ImageData[] ndata1 = new ImageData[1];
            	ndata1[0]= nimage.getImageData();
            	ImageLoader loader1 = new ImageLoader();
            	loader1.data =ndata1 ;

                loader1.save(stream, 2) ;
                nimage.dispose() ;
        	}

            // Each format is tested separately and ignoring case, so a name that matches none
            // writes nothing yet still returns true.
            if (format.toUpperCase().compareTo("JPEG") == 0) {
                loader.save(stream, 4) ;
        	}
        	if (format.toUpperCase().compareTo("JPG") == 0) {
                loader.save(stream, 4) ;
        	}
        	if (format.toUpperCase().compareTo("PNG") == 0) {
                loader.save(stream, 5) ;
        	}
        	if (format.toUpperCase().compareTo("ICO") == 0) {
                loader.save(stream, 3) ;
        	}
        	if (format.toUpperCase().compareTo("BMP") == 0) {
                loader.save(stream, 0) ;
        	}
        	if (format.toUpperCase().compareTo("BMP_RLE") == 0) {
                loader.save(stream, 1) ;
        	}
        	return true ;
        }
        catch (Exception e) {
            // Any exception, including one from a null format, is printed and reported as false.
            e.printStackTrace() ;
            return false ;
        }
    }

    @Override
    public void flush() {
        // Checking isDisposed lets flush be called twice without error.
        if (image != null && image.isDisposed() == false) image.dispose();
        image = null ;
    }
}
