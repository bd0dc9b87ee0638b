/*
 * Implements the chart drawing calls on an AWT Graphics object, casting it to Graphics2D for
 * strokes, transforms, paints and composites. Colors, fonts and images passed in must be the AWT
 * wrappers AwtColor, AwtFont and BufferedBitmap, since each is cast directly. Outline calls first
 * build a stroke from the inherited line width and style. Fill calls install any pending texture
 * and then reset the paint to the plain color. Rotated text and images temporarily translate and
 * rotate the transform and restore it before returning.
 */
package com.peltanor.rchart.render;

import com.peltanor.rchart.drawing.ChartColor;
import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.FontStyleSpec;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

public class AwtGraphics extends ChartGraphics {
    private Graphics graphics;


    /**
     * The source must be an AWT Graphics or the cast throws ClassCastException.
     */
    public AwtGraphics(Object source) {
        super();
        graphics = (Graphics) source;
    }


    @Override
    public void setColor(ChartColor c) {
        // Only AwtColor values are accepted; any other ChartColor fails the cast.
        graphics.setColor(((AwtColor) c).getColor());
    }

    @Override
    public void setFont(FontStyleSpec f) {
        graphics.setFont(((AwtFont) f).getFont());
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
    public void drawSegment(int x, int y, int x1, int y1) {
        applyStroke();
        ((Graphics2D) graphics).draw(new Line2D.Double(x, y, x1, y1));
    }


    @Override
    public void drawLine(int x, int y, int x1, int y1) {
        drawSegment(x, y, x1, y1);
    }

    @Override
    public int getFontHeight(FontStyleSpec f) {
        // A null font measures with the font currently set on the graphics; getTextWidth below
        // uses the same fallback.
        if (f != null) {
            FontMetrics fm = graphics.getFontMetrics(((AwtFont) f).getFont());
            return fm.getHeight();
        } else {
            FontMetrics fm = graphics.getFontMetrics();
            return fm.getHeight();
        }
    }

    @Override
    public int getTextWidth(FontStyleSpec f, String str) {
        if (f != null) {
            FontMetrics fm = graphics.getFontMetrics(((AwtFont) f).getFont());
            return fm.stringWidth(str);
        } else {
            FontMetrics fm = graphics.getFontMetrics();
            return fm.stringWidth(str);
        }
    }

    @Override
    public boolean drawText(FontStyleSpec font, ChartColor c, String text, int rotationValue, int x, int y, boolean doDraw) {
        setFont(font);
        setColor(c);

        // Clears any texture or gradient left from an earlier fill so the text is painted in the
        // color just set.
        resetPaint();
        int textWidth = getTextWidth(text);

        AffineTransform current = ((Graphics2D) graphics).getTransform();

        AffineTransform translate = new AffineTransform();

        // Angles from 0 to 180 start the text at x, y. Other angles shift the origin down by the
        // text width so that upward text ends at y; for example, text 40 wide at (10, 20) with 270
        // degrees starts at (10, 60).
        if (rotationValue >= 0 && rotationValue <= 180) {
            translate.setToTranslation(x, y);
        } else {
            translate.setToTranslation(x, y + textWidth);
        }

        ((Graphics2D) graphics).transform(translate);

        AffineTransform rotation = new AffineTransform();
        rotation.setToRotation(Math.toRadians(rotationValue));
        ((Graphics2D) graphics).transform(rotation);


        graphics.drawString(text, 0, 0);

        ((Graphics2D) graphics).setTransform(current);


        return true;
    }

    @Override
    public void drawImageAt(ChartImage image, int rotationValue, int x, int y, int align) {
        int height = image.getHeight();
        int width = image.getWidth();

        int rotatedWidth = width;
        int rotatedHeight = height;


        // Quarter turns swap the footprint, so a 30 by 50 image turned 90 degrees occupies 50 by
        // 30.
        if (rotationValue == 90 || rotationValue == -90 || rotationValue == 270)
            rotatedWidth = height;

        if (rotationValue == 90 || rotationValue == -90 || rotationValue == 270)
            rotatedHeight = width;


        AffineTransform current = ((Graphics2D) graphics).getTransform();

        // If align is neither FLAG_ON nor FLAG_OFF this stays the identity, so the image is
        // rotated about the current origin instead of placed near x, y.
        AffineTransform translate = new AffineTransform();

        // ALIGN LEFT

        if (align == ChartGraphics.FLAG_ON) {
            // Clockwise rotation lays the image left of the origin, so the origin sits at the
            // right edge: a 30 by 50 image at 90 degrees gets origin x + 50 and covers x to x +
            // 50.
            if (rotationValue >= 0 && rotationValue <= 180) {
                translate.setToTranslation(x + rotatedWidth, y);
            } else {
                // Other angles, such as 270 or -90, put the origin at the bottom edge y +
                // rotatedHeight so the image extends upward to y.
                translate.setToTranslation(x, y + rotatedHeight);
            }
        }

        // ALIGN CENTER

        if (align == ChartGraphics.FLAG_OFF) {
            if (rotationValue >= 0 && rotationValue <= 180) {
                translate.setToTranslation(x + width / 2, y);
            } else {
                translate.setToTranslation(x + width / 2, y + rotatedHeight);
            }
        }

        ((Graphics2D) graphics).transform(translate);

        AffineTransform rotation = new AffineTransform();
        rotation.setToRotation(Math.toRadians(rotationValue));
        ((Graphics2D) graphics).transform(rotation);


        graphics.drawImage(((BufferedBitmap) image).getImage(), 0, 0, null);

        ((Graphics2D) graphics).setTransform(current);
    }

    @Override
    public void drawString(String s, int x, int y) {
        graphics.drawString(s, x, y);
    }

    @Override
    public void drawImage(ChartImage im, int x, int y) {
        if (im == null) return;

        if (((BufferedBitmap) im).getImage() == null) return;

        graphics.drawImage(((BufferedBitmap) im).getImage(), x, y, null);
    }

    @Override
    public void drawImageRegion(ChartImage im, int tx1, int ty1, int tx2, int ty2,
                                int sx1, int sy1, int sx2, int sy2) {
        long t1 = System.currentTimeMillis();


        BufferedBitmap b = (BufferedBitmap) im;

        if (b == null) return;

        if (b.getImage() == null) return;

        // Scales the source corners (sx1, sy1)-(sx2, sy2) into the destination corners (tx1,
        // ty1)-(tx2, ty2).
        graphics.drawImage(b.getImage(),
                tx1, ty1, tx2, ty2,
                sx1, sy1, sx2, sy2, null);

    }


    /**
     * Consumes the inherited pendingTexture once: it is copied onto an opaque RGB image, installed
     * as a tiling paint, and cleared so only the next fill uses it.
     */
    protected void applyPendingTexture() {
        if (pendingTexture != null) {
            BufferedImage image = new BufferedImage(((BufferedBitmap) pendingTexture).getWidth(), ((BufferedBitmap) pendingTexture).getHeight(), BufferedImage.TYPE_INT_RGB);
            image.getGraphics().drawImage(((BufferedBitmap) pendingTexture).getImage(), 0, 0, null);
            // The anchor rectangle is one pixel smaller than the image, so a 20 by 20 texture is
            // scaled to repeat every 19 pixels.
            TexturePaint tp = new TexturePaint(image, new Rectangle2D.Double(0, 0, image.getWidth(null) - 1, image.getHeight(null) - 1));

            ((Graphics2D) graphics).setPaint(tp);

            pendingTexture = null;
        }
    }

    protected void resetPaint() {
        ((Graphics2D) graphics).setPaint(graphics.getColor());
    }


    @Override
    public void drawPolyline(int[] xPoints, int yPoints[], int num) {
        // The points are filled as a closed polygon, with the pending texture applied before and
        // the paint reset after.
        applyPendingTexture();
        graphics.fillPolygon(xPoints, yPoints, num);
        resetPaint();
    }

    @Override
    public void drawLinePrimitive(int x, int y, int width, int height) {
        applyPendingTexture();
        graphics.fillRect(x, y, width, height);
        resetPaint();
    }


    @Override
    public void drawRoundRect(int x, int y, int width, int height) {
        applyStroke();
        ((Graphics2D) graphics).draw(new RoundRectangle2D.Double(x, y, width, height, 10, 10));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height) {
        applyPendingTexture();
        ((Graphics2D) graphics).fill(new RoundRectangle2D.Double(x, y, width, height, 10, 10));
        resetPaint();
    }

    @Override
    public void drawPolygon(int[] xPoints, int yPoints[], int num) {
        applyStroke();
        graphics.drawPolygon(xPoints, yPoints, num);
    }


    @Override
    public void drawRect(int x, int y, int width, int height) {
        applyStroke();
        ((Graphics2D) graphics).draw(new Rectangle2D.Double(x, y, width, height));
    }

    @Override
    public void drawBitmap(ChartColor c1, ChartColor c2, int x, int y, int width, int height, boolean horizontal, boolean cyclic) {
        // Without horizontal the gradient runs left to right across the width, otherwise top to
        // bottom across the height; cyclic repeats it beyond the end points.
        if (!horizontal) {
            ((Graphics2D) graphics).setPaint(new GradientPaint(x, y,
                    ((AwtColor) c1).getColor(), x + width, y, ((AwtColor) c2).getColor(), cyclic));
        } else {
            ((Graphics2D) graphics).setPaint(new GradientPaint(x, y,
                    ((AwtColor) c1).getColor(), x, y + height, ((AwtColor) c2).getColor(), cyclic));
        }

        // The gradient paint is left installed, so it stays active until a later resetPaint.
        graphics.fillRect(x, y, width, height);
    }

    @Override
    public void drawFilledArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        applyPendingTexture();
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        resetPaint();
    }

    @Override
    public void setAlpha(float alpha) {
        if (graphics instanceof Graphics2D)
            ((Graphics2D) graphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    @Override
    public void setData(Object composite) {
        if (graphics instanceof Graphics2D)
            ((Graphics2D) graphics).setComposite((AlphaComposite) composite);
    }

    /**
     * Returns the current composite for a later setData; the cast throws if a non-alpha composite
     * is set.
     */
    @Override
    public Object getData() {
        return (AlphaComposite) ((Graphics2D) graphics).getComposite();
    }


    @Override
    public void setLineStyle(int style) {
        super.setLineStyle(style);
    }

    @Override
    public void setLineWidth(int width) {
        super.setLineWidth(width);
    }

    protected void applyStroke() {
        if (!(this.graphics instanceof Graphics2D))
            return;

        Graphics2D g2 = (Graphics2D) this.graphics;

        // Try to read the antialiasing property
        try {
            // Antialiasing is switched on only when the system property is 1, and this method
            // never switches it off again; any exception from the property lookup is ignored.
            if (System.getProperty("com.peltanor.rchart.antialiasing", "0").equals("1")) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
        } catch (Exception e) {
        }

        // A single-element dash array gives equal on and off lengths: 10 on and 10 off for dashed,
        // 2 on and 2 off for dotted.
        float[] dash1 = {10.0f};
        float[] dot = {2.f};
        BasicStroke newStroke = null;


        newStroke = new BasicStroke(lineWidth);

        if (lineStyle == LINE_DASHED) {
            newStroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
        }
        if (lineStyle == LINE_DOTTED) {
            newStroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dot, 0.0f);
        }

        g2.setStroke(newStroke);
    }

}
