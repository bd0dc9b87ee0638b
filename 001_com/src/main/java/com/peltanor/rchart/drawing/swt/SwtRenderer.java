/*
 * Implements ChartGraphics drawing on an SWT GC passed to the constructor. The SWT Color and Font
 * it builds from chart colours and fonts are owned here: each is disposed when replaced and again
 * in endDrawing. Rotated text is drawn by painting it onto a square offscreen image whose key
 * background colour is marked as the transparent pixel. That image is then rotated pixel by pixel
 * in drawImageAt. Filled shapes go through createSurface and then flushLayer. When opacity is
 * below 1 and image is set, this pair draws on an offscreen layer and blends it in with per-pixel
 * alpha; otherwise it draws straight on the GC.
 */
package com.peltanor.rchart.drawing.swt;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class SwtRenderer extends ChartGraphics {

    /**
     * Every draw call lands here. endDrawing disposes it and sets it to null, so any draw call
     * after that throws NullPointerException.
     */
    private GC surface;
    private Font font;
    /**
     * Made by setColor and owned here until releaseColor disposes it. createSurface also reads it
     * to colour the opacity layer.
     */
    private Color color;
    // Opacity support
    protected float opacity = 1f;
    /**
     * Gives the size, depth and palette of the opacity layer in createSurface and flushLayer.
     * While it is null, createSurface draws straight on surface.
     */
    protected Image image;
    /**
     * A key colour created for each layer in createSurface and disposed again in flushLayer.
     */
    private Color transparentColor = null;
    // The current image we are drawing on
    protected Image cachedImage = null;

    /**
     * data must be a GC; any other type fails here with a ClassCastException.
     */
    public SwtRenderer(Object data) {
        surface = (GC) data;

    }

    @Override
    public void setColor(ChartColor color) {
        // Runs before the field is overwritten, so the previous value gets its isDisposed/dispose check instead
        // of being dropped.
        releaseColor();
        // The Color built by toColor becomes owned here and is disposed on the next setColor,
        // releaseColor or endDrawing.
        this.color = ((AlternateBitmap) color).toColor();
        // Foreground and background are both set, so line calls and fill calls use the same
        // colour.
        surface.setForeground(this.color);
        surface.setBackground(this.color);
    }

    /**
     * Always leaves color null; dispose is skipped when isDisposed already reports true, and a second call
     * finds null and does nothing.
     */
    private void releaseColor() {
        if (color != null && !color.isDisposed()) {
            color.dispose();
        }
        color = null;
    }

    /**
     * Follows the same rule as releaseColor, for the font field.
     */
    private void releaseFont() {
        if (font != null && !font.isDisposed()) {
            font.dispose();
        }
        font = null;
    }

    @Override
    public void setFont(FontStyleSpec font) {
        // Same release-then-replace order as setColor, so the font being replaced is disposed
        // rather than leaked.
        releaseFont();
        this.font = ((AlternateTextFont) font).toFont();
        surface.setFont(this.font);
    }

    @Override
    public ChartColor getColor() {
        // Wraps whatever the field holds, which is null before the first setColor and after
        // endDrawing.
        return new AlternateBitmap(color);
    }

    @Override
    public FontStyleSpec getFont() {
        return new AlternateTextFont(font);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        surface.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawSegment(int x1, int y1, int x2, int y2) {
        surface.drawLine(x1, y1, x2, y2);
    }

    @Override
    public int getFontHeight(FontStyleSpec font) {

        // Save currentFont
        Font previousFont = this.font;

        // Nulling the field first stops setFont's releaseFont from disposing the saved font, which
        // is still needed for the restore. When font is null, the GC's current font is measured
        // unchanged.
        this.font = null;
        if (font != null)
            setFont(font);

        int res = surface.getFontMetrics().getHeight();

        // Restore
        releaseFont();
        this.font = previousFont;
        // The GC font is reset only when setFont changed it.
        if (font != null)
            surface.setFont(previousFont);

        return res;
    }

    @Override
    public int getTextWidth(FontStyleSpec font, String text) {
        // Save currentFont
        Font previousFont = this.font;

        // Same save, measure and restore sequence as getFontHeight, here reading the x extent of
        // the text.
        this.font = null;
        if (font != null)
            setFont(font);

        int res = 0;
        org.eclipse.swt.graphics.Point extent = surface.textExtent(text);
        res = extent.x;

        // Restore
        releaseFont();
        this.font = previousFont;
        if (font != null)
            surface.setFont(previousFont);

        return res;
    }

    @Override
    public boolean drawText(FontStyleSpec font, ChartColor color, String text, int rotate, int x, int y,
            boolean fillBackground) {
        // These calls replace the renderer's current font and colour, and the change stays after
        // drawText returns.
        setFont(font);
        setColor(color);

        // Paint text
        int height = getDefaultFontHeight();
        int width = getTextWidth(text);
        // The canvas is square, with its side equal to the larger dimension, and the smaller
        // dimension is centred in it. Example: width 60 and height 14 give size 60, yy 23 and xx
        // 0.
        int size = width;

        int yy = 0;
        int xx = 0;
        if (height > width) {
            size = height;
            xx = (size - width) / 2;
        } else {
            yy = (size - height) / 2;
        }

        // Prepare an image with the text
        final Image horizontalBitmap = new Image(SwtToolkit.getDisplay(), size, size);
        ImageData imageData = horizontalBitmap.getImageData();

        horizontalBitmap.dispose();

        Font textGc = null;

        Color textColor = null;
        Color back = null;

        // The background is the opposite of the text colour so the two stay distinct: white text
        // gets black, any other colour gets white. The same colour is written to imageData.transparentPixel.
        if (color.getRed() == 255 && color.getGreen() == 255 && color.getBlue() == 255) {
            back = new Color(SwtToolkit.getDisplay(), 0, 0, 0);
            imageData.transparentPixel = imageData.palette.getPixel(new org.eclipse.swt.graphics.RGB(0, 0, 0));

        } else {
            back = new Color(SwtToolkit.getDisplay(), 255, 255, 255);
            imageData.transparentPixel = imageData.palette.getPixel(new org.eclipse.swt.graphics.RGB(255, 255, 255));
        }
        // Built from imageData, so it carries the transparentPixel chosen above.
        Image imageaux = new Image(SwtToolkit.getDisplay(), imageData);

        GC gc = new GC(imageaux);
        // The offscreen GC gets its own Color and Font objects, and all of them are disposed once
        // the text is drawn.
        textColor = ((AlternateBitmap) color).toColor();

        textGc = ((AlternateTextFont) font).toFont();

        gc.setForeground(back);
        gc.setBackground(back);
        // Filling with the key colour makes every pixel the text does not touch match
        // transparentPixel.
        gc.fillRectangle(0, 0, size, size);
        gc.setFont(textGc);
        gc.setForeground(textColor);

        gc.drawText(text, xx, yy, true);

        gc.dispose();
        textColor.dispose();
        back.dispose();
        textGc.dispose();

        ChartImage image = ChartResources.createImageBuffer(imageaux);
        // Moves x left by half of (width - height), for example 23 for width 60 and height 14, and
        // moves y down 4.
        drawImageAt(image, rotate, x - (width - height) / 2, y + 4, ChartGraphics.FLAG_OFF);
        image.flush();
        // Disposed only after the wrapped ChartImage has been drawn and flushed.
        imageaux.dispose();

        return true;
    }

    /**
     * Rotates the point (x, y) by a degrees around the origin. The 90 and -90 cases give the exact
     * results -y and y with no trigonometry; other angles are truncated toward zero by the int
     * cast.
     */
    private int rotateX(int x, int y, int a) {
        if (a == 90)
            return (y * -1);
        else if (a == -90)
            return (y * 1);
        else
            return (int) (x * Math.cos(Math.toRadians(a)) - y * Math.sin(Math.toRadians(a)));
    }

    /**
     * The y counterpart of rotateX: x for 90, -x for -90, otherwise the truncated trigonometric
     * value.
     */
    private int rotateY(int x, int y, int a) {
        if (a == 90)
            return (x * 1);
        if (a == -90)
            return (x * -1);
        else
            return (int) (x * Math.sin(Math.toRadians(a)) + y * Math.cos(Math.toRadians(a)));
    }

    @Override
    public void drawImageAt(ChartImage sourceImage, int rotate, int x, int y, int xalign) {
        Image swtImage = ((AlternateImageBuffer) sourceImage).getImage();

        int oldDim = swtImage.getImageData().width;
        int height = swtImage.getImageData().height;
        int width = swtImage.getImageData().width;

        // oldwidth takes the height from before squareCopy, and the FLAG_ON 90 case below uses it.
        int oldwidth = height;
        int oldheight = width;

        // The image is not square yet: use the alternate image
        if (height != width) {
            ChartImage nonRotatedImage = ((AlternateImageBuffer) sourceImage).squareCopy();
            swtImage = ((AlternateImageBuffer) nonRotatedImage).getImage();

            // Dimensions are read again from the square copy, so oldDim becomes its side.
            oldDim = swtImage.getImageData().width;
            height = swtImage.getImageData().height;
            width = swtImage.getImageData().width;

        }
        ImageData sourceBuffer = swtImage.getImageData();
        // Must be a squared image
        ImageData rotatedBuffer = new ImageData(oldDim,
                oldDim,
                sourceBuffer.depth,
                sourceBuffer.palette);
        rotatedBuffer.transparentPixel = sourceBuffer.transparentPixel;

        // Filling every pixel with the transparent pixel first makes destination pixels whose
        // source falls outside the square stay transparent. A value of -1 means there is none, and
        // the fill is skipped.
        if (rotatedBuffer.transparentPixel != -1) {
            for (int xi = 0; xi < oldDim; xi++)
                for (int yi = 0; yi < oldDim; yi++)
                    rotatedBuffer.setPixel(xi,
                            yi,
                            rotatedBuffer.transparentPixel);
        }

        int i = 0;
        for (int xi = 0; xi < oldDim; xi++)
            for (int yi = 0; yi < oldDim; yi++) {
                int xt, yt;

                // Inverse mapping: each destination pixel is rotated by -rotate around the centre
                // to find its source pixel. Example: oldDim 60, rotate 90, destination (5, 0)
                // gives offsets (-25, -30) and reads source (0, 55).
                xt = rotateX(xi - oldDim / 2, yi - oldDim / 2, -rotate) + oldDim / 2;
                yt = rotateY(xi - oldDim / 2, yi - oldDim / 2, -rotate) + oldDim / 2;

                i++;

                if ((xt < oldDim) && (yt < oldDim) && (xt >= 0) && (yt >= 0)) {
                    rotatedBuffer.setPixel(xi,
                            yi,
                            sourceBuffer.getPixel(xt,
                                    yt));
                }
            }

        Image resizedImage = new Image(SwtToolkit.getDisplay(),
                rotatedBuffer);

        // Only 90 and -90 reach the surface; any other angle builds the rotated image and disposes
        // it without drawing it. FLAG_ON with 90 shifts x left by the square side minus the
        // original height.
        if (xalign == ChartGraphics.FLAG_ON) {
            if (rotate == 90)
                surface.drawImage(resizedImage, x - (width - oldwidth), y);
            else if (rotate == -90)
                surface.drawImage(resizedImage, x, y);
        } else {
            if (rotate == 90)
                surface.drawImage(resizedImage, x, y);
            else if (rotate == -90)
                surface.drawImage(resizedImage, x, y);
        }

        resizedImage.dispose();
    }

    @Override
    public void drawString(String text, int x, int y) {
        // Subtracts surface.getFontMetrics().getHeight(), the same value getFontHeight returns, from y.
        surface.drawString(text, x, y - surface.getFontMetrics().getHeight(), true);
    }

    @Override
    public void drawImage(ChartImage image, int x, int y) {

        // A null ChartImage or a null SWT image inside it draws nothing.
        if (image == null)
            return;

        Image i = ((AlternateImageBuffer) image).getImage();

        if (i == null)
            return;

        surface.drawImage(i, x, y);
    }

    @Override
    public void drawImageRegion(ChartImage image, int fromx, int fromy, int tox, int toy, int x, int y,
            int width, int height) {

        if (image == null)
            return;

        Image i = ((AlternateImageBuffer) image).getImage();

        if (i == null)
            return;

        // width and height act as right and bottom destination coordinates, so x 10 with width 50
        // gives a span 40 wide. The source span is tox - fromx by toy - fromy.
        surface.drawImage(i,
                x,
                y, width - x,
                height - y,
                fromx,
                fromy, tox - fromx,
                toy - fromy);

    }

    @Override
    public void drawPolyline(int x[], int y[], int points) {
        // Interleaves the points into SWT's flat {x0, y0, x1, y1, ...} layout; x and y must each
        // hold at least points entries.
        int po[] = new int[points * 2];
        int pi = 0;
        for (int i = 0; i < points; i++) {
            po[pi++] = x[i];
            po[pi++] = y[i];
        }
        GC s = createSurface();
        // The shape is filled rather than outlined, and it goes through the opacity layer.
        s.fillPolygon(po);
        flushLayer(s);
    }

    @Override
    public void drawLinePrimitive(int x1, int y1, int x2, int y2) {
        GC s = createSurface();
        // x2 and y2 go into the width and height slots of the Rectangle.
        s.fillRectangle(new org.eclipse.swt.graphics.Rectangle(x1, y1, x2, y2));
        flushLayer(s);
    }

    @Override
    public void drawPolygon(int x[], int y[], int points) {
        int po[] = new int[points * 2];
        int pi = 0;
        for (int i = 0; i < points; i++) {
            po[pi++] = x[i];
            po[pi++] = y[i];
        }
        // Outlines directly on surface, without the opacity layer.
        surface.drawPolygon(po);
    }

    @Override
    public void drawRectOutline(int x, int y, int width, int height) {
        super.drawRectOutline(x, y, width, height);
    }

    @Override
    public void drawBitmap(ChartColor fc, ChartColor tc, int x, int y, int w, int h,
            boolean horizontal, boolean roundedCorners) {

        // Temporary colours for the gradient, disposed at the end. horizontal is passed through as
        // GC.fillGradientRectangle's vertical argument.
        Color fcol = ((AlternateBitmap) fc).toColor();
        Color tcol = ((AlternateBitmap) tc).toColor();

        surface.setForeground(fcol);
        surface.setBackground(tcol);
        surface.fillGradientRectangle(x, y, w, h, horizontal);
        // Puts the GC back to the current colour. If no colour has been set, the GC keeps the
        // gradient colours.
        if (color != null) {
            surface.setForeground(color);
            surface.setBackground(color);
        }

        fcol.dispose();
        tcol.dispose();
    }

    @Override
    public void drawFilledArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        GC s = createSurface();
        s.fillArc(x, y, width, height, startAngle, arcAngle);
        flushLayer(s);
    }

    /**
     * Returns surface itself when opacity is at least 1 or image is null. Otherwise it returns a
     * new layer sized from image.getBounds(), filled with a key colour opposite to color and set up to
     * draw in color. That path reads color, so setColor must come first. Every result must go to
     * flushLayer.
     */
    protected GC createSurface() {
        if ((opacity >= 1) || image == null) {
            cachedImage = null;
            return surface;
        } else {

            transparentColor = null;

            // The key colour is chosen like drawText's background: black for white drawing, white
            // otherwise.
            if (color.getRed() == 255 && color.getGreen() == 255 && color.getBlue() == 255) {
                transparentColor = new Color(SwtToolkit.getDisplay(), 0, 0, 0);
            } else {
                transparentColor = new Color(SwtToolkit.getDisplay(), 255, 255, 255);
            }
            org.eclipse.swt.graphics.RGB colors[] = new org.eclipse.swt.graphics.RGB[256];

            // The first color is the transparent alpha.
            // The one used by default is the system transparent color (black or white)
            colors[0] = transparentColor.getRGB();

            for (int i = 1; i <= 255; i++)
                colors[i] = color.getRGB();

            ImageData imageBuffer = new ImageData(image.getBounds().width,
                    image.getBounds().height,
                    image.getImageData().depth,
                    image.getImageData().palette);

            cachedImage = new Image(SwtToolkit.getDisplay(), imageBuffer);

            // The layer starts filled with the key colour, so flushLayer can tell untouched pixels
            // from drawn ones.
            GC s = new GC(cachedImage);

            s.setForeground(transparentColor);
            s.setBackground(transparentColor);
            s.fillRectangle(0, 0, image.getBounds().width,
                    image.getBounds().height);
            s.setForeground(color);
            s.setBackground(color);
            return s;
        }
    }

    /**
     * Does nothing for surface. For a layer, it gives key-coloured pixels alpha 0 and all other
     * pixels 255 * opacity, for example 127 at opacity 0.5. It then draws the result at (0, 0) and
     * disposes the layer, its GC and the key colour.
     */
    protected void flushLayer(GC s) {

        if (s != surface) {
            s.dispose();
            ImageData imageBuffer = cachedImage.getImageData();

            for (int xi = 0; xi < image.getBounds().width; xi++)
                for (int yi = 0; yi < image.getBounds().height; yi++) {
                    org.eclipse.swt.graphics.RGB c = imageBuffer.palette.getRGB(imageBuffer.getPixel(xi, yi));
                    if ((c.red == transparentColor.getRed()) &&
                            (c.blue == transparentColor.getBlue()) &&
                            (c.green == transparentColor.getGreen())) {
                        imageBuffer.setAlpha(xi, yi, 0);
                    } else {
                        imageBuffer.setAlpha(xi, yi, (int) (255 * opacity));
                    }
                }

            transparentColor.dispose();
            cachedImage.dispose();
            cachedImage = new Image(SwtToolkit.getDisplay(), imageBuffer);
            surface.drawImage(cachedImage, 0, 0);
            cachedImage.dispose();
            cachedImage = null;

        }
    }

    @Override
    public void setAlpha(float alpha) {
        // Values of 1 or more make createSurface draw directly. Lower values turn on layering, but
        // only while image is set.
        opacity = alpha;
    }

    @Override
    public void setData(Object user) {
        // Used for alpha/opacity effect
        if (user instanceof Float) {
            // Values that are not a Float are ignored.
            opacity = ((Float) user).floatValue();
        }
    }

    @Override
    public Object getData() {
        // Boxing the opacity as a Float lets it go back through setData.
        return new Float(opacity);
    }

    @Override
    public void endDrawing() {
        // Colour, font and GC are each disposed here, unless the library already reports them
        // disposed.
        releaseColor();
        releaseFont();
        if (surface != null && !surface.isDisposed())
            surface.dispose();
        this.surface = null;

    }

    @Override
    public void setLineStyle(int style) {
        super.setLineStyle(style);
    }

    @Override
    public void setLineWidth(int width) {
        super.setLineWidth(width);
    }
}
