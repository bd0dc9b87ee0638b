package com.peltanor.rchart.drawing.swt;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.FontStyleSpec;

import org.eclipse.swt.i.aa;
import org.eclipse.swt.i.ac;
import org.eclipse.swt.i.s;
import org.eclipse.swt.i.u;
import org.eclipse.swt.i.y;

/**
 * Chart renderer drawing onto the surface object given to the constructor. Opacity below 1 affects
 * only the shapes drawn through the createSurface/flushLayer pair, and only when image is set.
 */
public class SwtRenderer extends ChartGraphics {

    private s surface;
    private u font;
    private ac color;
    // Opacity support
    protected float opacity = 1f;
    protected y image;
    private ac transparentColor = null;
    // The current image we are drawing on
    protected y cachedImage = null;

    /**
     * data must be an s; any other type fails here with a ClassCastException.
     */
    public SwtRenderer(Object data) {
        surface = (s) data;

    }

    @Override
    public void setColor(ChartColor color) {
        // Runs before the field is overwritten, so the previous value gets its bq/bp check instead
        // of being dropped.
        releaseColor();
        this.color = ((AlternateBitmap) color).getNativeColor();
        surface.do__5(this.color);
        surface.for__3(this.color);
    }

    /**
     * Always leaves color null; bp is skipped when bq already reports true, and a second call
     * finds null and does nothing.
     */
    private void releaseColor() {
        if (color != null && !color.bq()) {
            color.bp();
        }
        color = null;
    }

    private void releaseFont() {
        if (font != null && !font.bq()) {
            font.bp();
        }
        font = null;
    }

    @Override
    public void setFont(FontStyleSpec font) {
        releaseFont();
        this.font = ((AlternateTextFont) font).getNativeFont();
        surface.for__5(this.font);
    }

    @Override
    public ChartColor getColor() {
        // Wraps the current field, which is null until setColor has run and again after
        // endDrawing.
        return new AlternateBitmap(color);
    }

    @Override
    public FontStyleSpec getFont() {
        return new AlternateTextFont(font);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        surface.for_(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawSegment(int x1, int y1, int x2, int y2) {
        surface.j(x1, y1, x2, y2);
    }

    @Override
    public int getFontHeight(FontStyleSpec font) {

        // Save currentFont
        u previousFont = this.font;

        // Cleared so that setFont's releaseFont does not act on the saved font, which is put back
        // below.
        this.font = null;
        if (font != null)
            setFont(font);

        // With a null argument nothing is set, so the height comes from whatever the surface
        // already has.
        int res = surface.bZ().int_();

        // Restore
        releaseFont();
        this.font = previousFont;

        return res;
    }

    @Override
    public int getTextWidth(FontStyleSpec font, String text) {
        // Save currentFont
        u previousFont = this.font;

        this.font = null;
        if (font != null)
            setFont(font);

        int res = 0;
        org.eclipse.swt.i.e extent = surface.else_(text);
        res = extent.char_;

        // Restore
        releaseFont();
        this.font = previousFont;

        return res;
    }

    @Override
    public boolean drawText(FontStyleSpec font, ChartColor color, String text, int rotate, int x, int y,
            boolean fillBackground) {
        setFont(font);
        setColor(color);

        // Paint text
        int height = getDefaultFontHeight();
        int width = getTextWidth(text);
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
        final y horizontalBitmap = new y(SwtToolkit.get(), size, size);
        aa imageData = horizontalBitmap.cw();

        horizontalBitmap.bp();

        u textGc = null;

        ac textColor = null;
        ac back = null;

        // The background is the opposite of the text colour so the two stay distinct: white text
        // gets black, any other colour gets white. The same colour is written to imageData.F.
        if (color.red() == 255 && color.green() == 255 && color.blue() == 255) {
            back = new ac(SwtToolkit.get(), 0, 0, 0);
            imageData.F = imageData.I.a(new org.eclipse.swt.i.d(0, 0, 0));

        } else {
            back = new ac(SwtToolkit.get(), 255, 255, 255);
            imageData.F = imageData.I.a(new org.eclipse.swt.i.d(255, 255, 255));
        }
        y imageaux = new y(SwtToolkit.get(), imageData);

        s gc = new s(imageaux);
        textColor = ((AlternateBitmap) color).getNativeColor();

        textGc = ((AlternateTextFont) font).getNativeFont();

        gc.do__5(back);
        gc.for__3(back);
        gc.k(0, 0, size, size);
        gc.for__5(textGc);
        gc.do__5(textColor);

        gc.a(text, xx, yy, true);

        gc.bp();
        textColor.bp();
        textGc.bp();

        ChartImage image = ChartResources.createImageBuffer(imageaux);
        // Moves left by half of width minus height to recentre the square; with width 40 and
        // height 12 that is x - 14.
        drawImageAt(image, rotate, x - (width - height) / 2, y + 4, ChartGraphics.FLAG_OFF);
        image.flush();
        imageaux.bp();

        return true;
    }

    /**
     * Rotation by a degrees about the origin. The 90 and -90 cases are exact integer swaps, which
     * avoids the truncation of the cos/sin path; a = 90 maps (3, 5) to (-5, 3).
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
     * Second coordinate of the same rotation; it must use the same angle convention as rotateX.
     */
    private int rotateY(int x, int y, int a) {
        if (a == 90)
            return (x * 1);
        if (a == -90)
            return (x * -1);
        else
            return (int) (x * Math.sin(Math.toRadians(a)) + y * Math.cos(Math.toRadians(a)));
    }

    /**
     * Rotates sourceImage about the centre of a square of side oldDim. Only rotate 90 or -90 is
     * drawn; any other angle builds the buffer and draws nothing.
     */
    @Override
    public void drawImageAt(ChartImage sourceImage, int rotate, int x, int y, int xalign) {
        y swtImage = ((AlternateImageBuffer) sourceImage).getNativeImage();

        int oldDim = swtImage.cw().long_;
        int height = swtImage.cw().c;
        int width = swtImage.cw().long_;

        int oldwidth = height;
        int oldheight = width;

        // The image is not square yet: use the alternate image
        if (height != width) {
            ChartImage nonRotatedImage = ((AlternateImageBuffer) sourceImage).getAlternate();
            swtImage = ((AlternateImageBuffer) nonRotatedImage).getNativeImage();

            // Recomputed from the alternate image so the square buffer matches the image actually
            // read.
            oldDim = swtImage.cw().long_;
            height = swtImage.cw().c;
            width = swtImage.cw().long_;

        }
        aa sourceBuffer = swtImage.cw();
        // Must be a squared image
        aa rotatedBuffer = new aa(oldDim,
                oldDim,
                sourceBuffer.f,
                sourceBuffer.I);
        rotatedBuffer.F = sourceBuffer.F;

        // When F is not -1, every pixel is first set to F, so destination pixels with no source
        // keep that value.
        if (rotatedBuffer.F != -1) {
            for (int xi = 0; xi < oldDim; xi++)
                for (int yi = 0; yi < oldDim; yi++)
                    rotatedBuffer.a(xi,
                            yi,
                            rotatedBuffer.F);
        }

        int i = 0;
        for (int xi = 0; xi < oldDim; xi++)
            for (int yi = 0; yi < oldDim; yi++) {
                int xt, yt;

                // Inverse mapping: each destination pixel is rotated by -rotate about the centre
                // to find its source, which leaves no gaps. With oldDim 40 the centre is (20, 20).
                xt = rotateX(xi - oldDim / 2, yi - oldDim / 2, -rotate) + oldDim / 2;
                yt = rotateY(xi - oldDim / 2, yi - oldDim / 2, -rotate) + oldDim / 2;

                i++;

                // Source positions outside the square are skipped, and those pixels keep the
                // prefill.
                if ((xt < oldDim) && (yt < oldDim) && (xt >= 0) && (yt >= 0)) {
                    rotatedBuffer.a(xi,
                            yi,
                            sourceBuffer.do__2(xt,
                                    yt));
                }
            }

        y resizedImage = new y(SwtToolkit.get(),
                rotatedBuffer);

        // With FLAG_ON and rotate 90 the image moves left by width - oldwidth; every other drawn
        // case uses (x, y).
        if (xalign == ChartGraphics.FLAG_ON) {
            if (rotate == 90)
                surface.a(resizedImage, x - (width - oldwidth), y);
            else if (rotate == -90)
                surface.a(resizedImage, x, y);
        } else {
            if (rotate == 90)
                surface.a(resizedImage, x, y);
            else if (rotate == -90)
                surface.a(resizedImage, x, y);
        }

        resizedImage.bp();
    }

    @Override
    public void drawString(String text, int x, int y) {
        // Subtracts surface.bZ().int_(), the same value getFontHeight returns, from y.
        surface.if__5(text, x, y - surface.bZ().int_(), true);
    }

    @Override
    public void drawImage(ChartImage image, int x, int y) {

        // A null image or a null native image draws nothing.
        if (image == null)
            return;

        y i = ((AlternateImageBuffer) image).getNativeImage();

        if (i == null)
            return;

        surface.a(i, x, y);
    }

    @Override
    public void drawImageRegion(ChartImage image, int fromx, int fromy, int tox, int toy, int x, int y,
            int width, int height) {

        if (image == null)
            return;

        y i = ((AlternateImageBuffer) image).getNativeImage();

        if (i == null)
            return;

        surface.a(i,
                x,
                y, width - x,
                height - y,
                fromx,
                fromy, tox - fromx,
                toy - fromy);

    }

    @Override
    public void drawPolyline(int x[], int y[], int points) {
        // Interleaves the points as x0, y0, x1, y1, ...; 3 points give 6 ints. x and y need at
        // least points entries each.
        int po[] = new int[points * 2];
        int pi = 0;
        for (int i = 0; i < points; i++) {
            po[pi++] = x[i];
            po[pi++] = y[i];
        }
        // Drawn through createSurface/flushLayer so opacity applies.
        s s = createSurface();
        s.byte__2(po);
        flushLayer(s);
    }

    @Override
    public void drawLinePrimitive(int x1, int y1, int x2, int y2) {
        s s = createSurface();
        s.try_(new org.eclipse.swt.i.a(x1, y1, x2, y2));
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
        // Drawn straight on surface, so opacity does not apply here.
        surface.int_(po);
    }

    @Override
    public void drawRectOutline(int x, int y, int width, int height) {
        super.drawRectOutline(x, y, width, height);
    }

    @Override
    public void drawBitmap(ChartColor fc, ChartColor tc, int x, int y, int w, int h,
            boolean horizontal, boolean roundedCorners) {

        ac fcol = ((AlternateBitmap) fc).getNativeColor();
        ac tcol = ((AlternateBitmap) tc).getNativeColor();

        surface.do__5(fcol);
        surface.for__3(tcol);
        surface.a(x, y, w, h, horizontal);
        // Puts back the setColor colour after the gradient; if none was set, the gradient colours
        // stay on the surface.
        if (color != null) {
            surface.do__5(color);
            surface.for__3(color);
        }

        fcol.bp();
        tcol.bp();
    }

    @Override
    public void drawFilledArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        s s = createSurface();
        s.a(x, y, width, height, startAngle, arcAngle);
        flushLayer(s);
    }

    /**
     * Returns surface itself when opacity is at least 1 or image is null. Otherwise it returns a
     * new layer sized from image.ct(), filled with a key colour opposite to color and set up to
     * draw in color. That path reads color, so setColor must come first. Every result must go to
     * flushLayer.
     */
    protected s createSurface() {
        if ((opacity >= 1) || image == null) {
            cachedImage = null;
            return surface;
        } else {

            transparentColor = null;

            // Same opposite-colour rule as in drawText: a white drawing colour gets a black key.
            if (color.cs() == 255 && color.cr() == 255 && color.cq() == 255) {
                transparentColor = new ac(SwtToolkit.get(), 0, 0, 0);
            } else {
                transparentColor = new ac(SwtToolkit.get(), 255, 255, 255);
            }
            org.eclipse.swt.i.d colors[] = new org.eclipse.swt.i.d[256];

            // The first color is the transparent alpha.
            // The one used by default is the system transparent color (black or white)
            colors[0] = transparentColor.cp();

            for (int i = 1; i <= 255; i++)
                colors[i] = color.cp();

            aa imageBuffer = new aa(image.ct().do_,
                    image.ct().a,
                    image.cw().f,
                    image.cw().I);

            cachedImage = new y(SwtToolkit.get(), imageBuffer);

            s s = new s(cachedImage);

            s.do__5(transparentColor);
            s.for__3(transparentColor);
            s.k(0, 0, image.ct().do_,
                    image.ct().a);
            s.do__5(color);
            s.for__3(color);
            return s;
        }
    }

    protected void flushLayer(s s) {

        // Nothing to do when createSurface returned the main surface.
        if (s != surface) {
            s.bp();
            aa imageBuffer = cachedImage.cw();

            // Pixels in the key colour become fully transparent and all others get 255 * opacity;
            // opacity 0.5 gives 127.
            for (int xi = 0; xi < image.ct().do_; xi++)
                for (int yi = 0; yi < image.ct().a; yi++) {
                    org.eclipse.swt.i.d c = imageBuffer.I.if_(imageBuffer.do__2(xi, yi));
                    if ((c.byte_ == transparentColor.cs()) &&
                            (c.try_ == transparentColor.cq()) &&
                            (c.new_ == transparentColor.cr())) {
                        imageBuffer.if__4(xi, yi, 0);
                    } else {
                        imageBuffer.if__4(xi, yi, (int) (255 * opacity));
                    }
                }

            // Uses the transparentColor and cachedImage set by createSurface; cachedImage is null
            // on return.
            transparentColor.bp();
            cachedImage.bp();
            cachedImage = new y(SwtToolkit.get(), imageBuffer);
            surface.a(cachedImage, 0, 0);
            cachedImage.bp();
            cachedImage = null;

        }
    }

    @Override
    public void setAlpha(float alpha) {
        opacity = alpha;
    }

    @Override
    public void setData(Object user) {
        // Used for alpha/opacity effect
        if (user instanceof Float) {
            // Only a Float changes opacity; any other object, including null, is ignored.
            opacity = ((Float) user).floatValue();
        }
    }

    @Override
    public Object getData() {
        // Boxes opacity so that setData(getData()) restores it.
        return new Float(opacity);
    }

    @Override
    public void endDrawing() {
        releaseColor();
        releaseFont();
        if (surface != null && !surface.bq())
            surface.bp();
        // surface is null afterwards, so any further drawing call throws a NullPointerException.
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
