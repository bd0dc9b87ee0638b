/*
 * Implements ChartGraphics on a java.awt.Graphics passed to the constructor, and most calls pass
 * straight through to it. Rotated text and images are first painted onto a fixed-size offscreen
 * ComponentBitmap over a background colour. rotateImage then copies their pixels into a rotated
 * array with PixelGrabber, removes the alpha of background-coloured pixels, and makes a new image
 * through MemoryImageSource. Only 90 and -90 are accepted by drawText and drawImageAt, but both
 * always rotate by 90. Gradients are built as raw pixel arrays, and the opacity and data calls do
 * nothing on this backend.
 */
package com.peltanor.rchart.render;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class ImageGraphics extends ChartGraphics {

    private Graphics graphics;

    public ImageGraphics(Object data) {
        // Any object other than a java.awt.Graphics fails here with ClassCastException.
        graphics = (Graphics) data;

    }

    @Override
    public void setColor(ChartColor color) {
        // Only AwtColor is accepted; other ChartColor types throw ClassCastException.
        graphics.setColor(((AwtColor) color).getColor());
    }

    @Override
    public void setFont(FontStyleSpec font) {
        graphics.setFont(((AwtFont) font).getFont());
    }

    @Override
    public ChartColor getColor() {
        return new AwtColor(graphics.getColor());
    }

    @Override
    public FontStyleSpec getFont() {
        return new AwtFont(graphics.getFont());
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    @Override
    public int getFontHeight(FontStyleSpec font) {
        // A non-null font is measured without changing the Graphics' current font. A null font
        // measures the current one.
        if (font != null)
            return graphics.getFontMetrics(((AwtFont) font).getFont()).getHeight();
        return graphics.getFontMetrics().getHeight();
    }

    @Override
    public int getTextWidth(FontStyleSpec font, String text) {
        if (font != null)
            return graphics.getFontMetrics(((AwtFont) font).getFont()).stringWidth(text);
        return graphics.getFontMetrics().stringWidth(text);
    }

    @Override
    public boolean drawText(FontStyleSpec font, ChartColor color, String text, int rotate, int x, int y,
            boolean fillBackground) {
        Image image;

        // Only angles of 90 and -90 are accepted
        if ((rotate != 90) && (rotate != -90))
            return false;

        // Paint text
        int height, width;
        Color back;

        // Background colour that differs from the text colour
        back = Color.white;
        // back turns black only when color's equals reports it equal to Color.white.
        if (color.equals(back)) {
            back = Color.black;
        }

        int[] pixeles = null;

        // The canvas is a fixed 300 by 300 pixels. Text taller or wider than that is clipped, and
        // rotateImage limits the region to the same size.
        int size = 300;
        pixeles = new int[size * size];

        image = (new ComponentBitmap(size, size)).getImage();
        // Context of the bitmap to paint the text
        Graphics gc1 = image.getGraphics();
        gc1.setColor(back);
        gc1.setFont(((AwtFont) font).getFont());
        // Get string bounds

        height = gc1.getFontMetrics().getHeight();
        width = gc1.getFontMetrics().stringWidth(text);

        // Moves x left by half the font height, for example 7 for height 14; y stays as given.
        int x1 = x - (height / 2);
        int y1 = (int) (y);

        // Fill the text area with the background colour
        gc1.fillRect(0, 0, width, height);
        gc1.setColor(((AwtColor) color).getColor());
        // Draw text at the position that bounds the image
        gc1.drawString(text, 0, height - gc1.getFontMetrics().getDescent());
        Image image1 = null;
        // Rotates only the top-left width by height region of the canvas. rotateImage returns null
        // if pixel grabbing is interrupted or aborted.
        image1 = rotateImage(image, 90, width, height, back);

        graphics.drawImage(image1, x1, y1, null);

        return true;
    }

    @Override
    public void drawImageAt(ChartImage image, int rotate, int x, int y, int xalign) {

        Image image1 = null;
        Color back;
        Graphics gc1;
        int x1, y1, height, width;

        // 45 degrees is drawn as 90
        if (rotate == 45)
            rotate = 90;

        // Only angles of 90 and -90 are accepted
        if ((rotate != 90) && (rotate != -90))
            return;

        // image must be a ComponentBitmap, and its fillColor becomes both the canvas fill and the
        // transparency key.
        back = ((ComponentBitmap) image).fillColor;

        int[] pixeles = null;

        // A fixed 500 by 500 canvas; the source is drawn at the origin, so anything beyond 500
        // pixels is clipped.
        int size = 500;

        pixeles = new int[size * size];
        image1 = (new ComponentBitmap(size, size)).getImage();

        gc1 = image1.getGraphics();
        gc1.setColor(back);

        height = image.getHeight();
        width = image.getWidth();

        // By default x moves right by half the image width, for example 20 for width 40. FLAG_ON
        // keeps x as given.
        x1 = x + (width / 2);
        y1 = (int) (y);
        if (xalign == ChartGraphics.FLAG_ON)
            x1 = x;
        gc1.fillRect(0, 0, size, size);

        gc1.drawImage(((ComponentBitmap) image).getImage(), 0, 0, null);
        gc1.dispose();
        gc1 = null;

        image1 = rotateImage(image1, 90, width, height, back);

        graphics.drawImage(image1, x1, y1, null);
    }

    /**
     * The output is newheight wide and newwidth tall for ±90, and keeps its size for 180; other
     * angles return null. The requested size is capped at the image size. Pixels whose RGB equals
     * transparentColor lose their alpha under a DirectColorModel, or are replaced by the
     * transparent index under an IndexColorModel.
     */
    private Image rotateImage(Image image, int rotate, int newwidth, int newheight, Color transparentColor) {

        int width = image.getWidth(null);
        int height = image.getHeight(null);

        if (newwidth > width)
            newwidth = width;
        if (newheight > height)
            newheight = height;

        Image rotatedImage = null;

        int pix[] = new int[width * height];
        int pix1[] = new int[newwidth * newheight];

        // Pixels land in pix row by row, width entries per row.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pix, 0, width);
        ColorModel dcm = pg.getColorModel();

        DirectColorModel dcm_d = null;
        IndexColorModel dcm_i = null;

        if (dcm instanceof DirectColorModel)
            dcm_d = (DirectColorModel) dcm;
        if (dcm instanceof IndexColorModel)
            dcm_i = (IndexColorModel) dcm;

        try {
            // Blocks until all pixels have arrived. Interruption or an ABORT status prints to
            // stderr and returns null.
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            return null;
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            return null;
        }

        if (rotate == -90) {
            for (int xi = 0; xi < newwidth; xi++)
                for (int yi = 0; yi < newheight; yi++) {
                    int a = 0;
                    a = pix[yi * width + xi];

                    int r = 0;

                    // This dereferences dcm_d, so the grabbed colour model must be a
                    // DirectColorModel, or a NullPointerException is thrown here.
                    r = dcm_d.getAlpha(a);

                    // returns a color whose RGB does not depend on Alpha.
                    // So it can be used as a key to determine transparent pixel
                    Color c = new Color(a);

                    if (c.equals(transparentColor)) {
                        if (dcm_i != null)
                            a = dcm_i.getTransparentPixel();
                        // To put as totally transparent (ALPHA 000)
                        if (dcm_d != null)
                            a = (dcm_d.getBlueMask() | dcm_d.getRedMask() | dcm_d.getGreenMask())
                                    & a;

                    }
                    // Source (xi, yi) goes to row newwidth-1-xi, column yi of a buffer newheight
                    // wide. Example: newwidth 3, newheight 2, source (0, 0) lands at index 4,
                    // which is row 2, column 0.
                    pix1[newheight * (newwidth - (xi + 1)) + yi] = a;
                }
            dcm.finalize();
            rotatedImage = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(newheight, newwidth, dcm, pix1, 0, newheight));
        } else if (rotate == 180) {
            for (int xi = 0; xi < newwidth; xi++)
                for (int yi = 0; yi < newheight; yi++) {
                    int a = 0;
                    a = pix[yi * width + xi];

                    int r = 0;

                    r = dcm_d.getAlpha(a);

                    // returns a color whose RGB does not depend on Alpha.
                    // So it can be used as a key to determine transparent pixel
                    Color c = new Color(a);

                    if (c.equals(transparentColor)) {
                        if (dcm_i != null)
                            a = dcm_i.getTransparentPixel();
                        // To put as totally transparent (ALPHA 000)
                        if (dcm_d != null)
                            a = (dcm_d.getBlueMask() | dcm_d.getRedMask() | dcm_d.getGreenMask())
                                    & a;

                    }
                    // Source (xi, yi) goes to (newwidth-1-xi, newheight-1-yi), a half turn that
                    // keeps the size.
                    pix1[((newheight - (yi + 1)) * newwidth) + (newwidth - (xi + 1))] = a;
                }
            rotatedImage = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(newwidth, newheight, dcm, pix1, 0, newwidth));
        } else if (rotate == 90) {
            for (int xi = 0; xi < newwidth; xi++)
                for (int yi = 0; yi < newheight; yi++) {
                    int a = 0;
                    a = pix[yi * width + xi];

                    int r = 0;

                    r = dcm_d.getAlpha(a);

                    // returns a color whose RGB does not depend on Alpha.
                    // So it can be used as a key to determine transparent pixel
                    Color c = new Color(a);

                    if (c.equals(transparentColor)) {
                        if (dcm_i != null)
                            a = dcm_i.getTransparentPixel();
                        // To put as totally transparent (ALPHA 000)
                        if (dcm_d != null)
                            a = (dcm_d.getBlueMask() | dcm_d.getRedMask() | dcm_d.getGreenMask())
                                    & a;

                    }
                    // Source (xi, yi) goes to row xi, column newheight-1-yi. With newheight 2,
                    // source (0, 0) lands at index 1.
                    pix1[xi * newheight + (newheight - (yi + 1))] = a;
                }

            rotatedImage = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(newheight, newwidth, dcm, pix1, 0, newheight));
        } else
            return null;

        return rotatedImage;
    }

    @Override
    public void drawString(String text, int x, int y) {
        // y goes through unchanged as the AWT baseline.
        graphics.drawString(text, x, y);
    }

    @Override
    public void drawImage(ChartImage image, int x, int y) {
        if (image == null)
            return;
        Image i = ((ComponentBitmap) image).getImage();
        if (i == null)
            return;
        graphics.drawImage(i, x, y, null);
    }

    @Override
    public void drawImageRegion(ChartImage image, int fromx, int fromy, int tox,
            int toy, int x, int y, int width, int height) {

        long tim = System.currentTimeMillis();

        ComponentBitmap i = (ComponentBitmap) image;

        if (i == null)
            return;
        if (i.getImage() == null)
            return;
        // In this Graphics.drawImage overload, the first four ints are destination corners and the
        // next four are source corners. So fromx, fromy, tox and toy place the result, and x, y,
        // width and height pick the source region.
        graphics.drawImage(i.getImage(), fromx, fromy, tox, toy, x, y, width, height, null);

    }

    @Override
    public void drawPolyline(int x[], int y[], int points) {
        // The polygon is filled, not stroked.
        graphics.fillPolygon(x, y, points);
    }

    @Override
    public void drawLinePrimitive(int x1, int y1, int x2, int y2) {
        // x2 and y2 are used as width and height.
        graphics.fillRect(x1, y1, x2, y2);
    }

    @Override
    public void drawPolygon(int x[], int y[], int points) {
        graphics.drawPolygon(x, y, points);
    }

    @Override
    public void drawRectOutline(int x, int y, int width, int height) {
        super.drawRectOutline(x, y, width, height);
    }

    @Override
    public void drawBitmap(ChartColor fc, ChartColor tc, int x, int y, int w, int h,
            boolean horizontal, boolean roundedCorners) {

        int[] pixeles = new int[w * h];
        Image image;
        int i = 0;

        // Start colour comes from fc and end colour from tc. Each channel steps by (end - start) /
        // h per row or / w per column.
        int r2 = fc.getRed(), g2 = fc.getGreen(), b2 = fc.getBlue();
        int r1 = tc.getRed(), g1 = tc.getGreen(), b1 = tc.getBlue();
        int r, g, b;
        r = g = b = 0;

        int rainc = r1 - r2, gainc = g1 - g2, binc = b1 - b2;

        for (int yi = 0; yi < h; yi++) {
            // Colour changes from row to row
            if (horizontal) {
                // horizontal true varies colour down the rows. Example: red from 0 to 200 with h 4
                // gives rows 0, 50, 100 and 150, so the last row stops short of tc.
                r = (int) (r2 + ((double) rainc / h) * yi);
                g = (int) (g2 + ((double) gainc / h) * yi);
                b = (int) (b2 + ((double) binc / h) * yi);
            }
            for (int xi = 0; xi < w; xi++) {
                // Colour changes from column to column
                if (!horizontal) {
                    r = (int) (r2 + ((double) rainc / w) * xi);
                    g = (int) (g2 + ((double) gainc / w) * xi);
                    b = (int) (b2 + ((double) binc / w) * xi);
                }
                // Interpolated channels stay between the two endpoint values, so Color's 0 to 255
                // range holds whenever both inputs are in range.
                pixeles[i++] = new Color(r, g, b).getRGB();
            }
        }

        // Without a colour model argument, MemoryImageSource reads the opaque ARGB values from
        // getRGB.
        image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(w, h, pixeles, 0, w));

        int width = image.getWidth(null);
        int height = image.getHeight(null);

        graphics.drawImage(image, x, y, null);

    }

    @Override
    public void drawFilledArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Opacity is ignored on this backend.
     */
    @Override
    public void setAlpha(float alpha) {
    }

    @Override
    public void setData(Object user) {
    }

    @Override
    public Object getData() {
        // Always null here, since no data is kept.
        return null;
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
