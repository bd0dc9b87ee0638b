/*
 * Abstract drawing surface whose primitive methods are empty or return null, 0 or false, so a
 * concrete painter must override them to draw anything. Only the line-style logic is implemented
 * here. drawRectOutline sends each edge to drawStyledLine, which either passes a solid line to
 * drawWavyLine or cuts it into dashes or dots and passes each piece there. drawWavyLine then
 * repeats the segment through drawSegment to fake thickness. lineStyle and lineWidth, set through
 * their setters, are the state these steps share, so they must be set before drawing.
 */
package com.peltanor.rchart.drawing;

public abstract class ChartGraphics {


    public static int LINE_SOLID = 1;
    public static int LINE_DASHED = 2;
    public static int LINE_DOTTED = 3;
    /**
     * Read by drawStyledLine; only LINE_SOLID skips the dash loop.
     */
    protected int lineStyle = LINE_SOLID;
    /**
     * Number of parallel copies drawWavyLine draws; zero or a negative value still draws one.
     */
    protected int lineWidth = 1;
    protected ChartImage target = null;
    protected ChartImage pendingTexture = null;

    public void setColor(ChartColor color) {
    }

    public void setFont(FontStyleSpec font) {
    }

    public ChartColor getColor() {
        return null;
    }

    public FontStyleSpec getFont() {
        return null;
    }

    public void setTarget(ChartImage img) {
        target = img;
    }


    public void drawArc(int x, int y, int w, int h, int a1, int a2) {
    }

    public void drawSegment(int x1, int y1, int x2, int y2) {
    }

    public int getDefaultFontHeight() {
        // Passes a null font; what a null font means is left to the subclass's getFontHeight.
        return getFontHeight((FontStyleSpec) null);
    }

    public int getFontHeight(FontStyleSpec font) {
        return 0;
    }

    public int getTextWidth(FontStyleSpec font, String text) {
        return 0;
    }

    public int getTextWidth(String text) {
        // Passes a null font to the two-argument overload, which a subclass decides how to handle.
        return getTextWidth(null, text);
    }

    public static int FLAG_OFF = 0;
    public static int FLAG_ON = 1;

    public boolean drawText(FontStyleSpec font, ChartColor color, String text, int width, int height, int angle, boolean multiline) {
        return false;

    }

    public void drawString(String str, int x, int y) {
    }

    public void drawImage(ChartImage img, int x, int y) {
    }

    public void drawImageAt(ChartImage img, int x, int y, int width, int height) {
    }

    public void drawImageRegion(ChartImage img, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight) {
    }

    public void drawBitmap(ChartColor img, ChartColor mask, int x, int y, int w, int h, boolean flipH, boolean flipV) {
    }

    public void drawPolyline(int np1[], int np2[], int p) {
    }

    public void drawLinePrimitive(int x1, int y1, int x2, int y2) {
    }

    /**
     * Goes straight to drawSegment, so lineStyle and lineWidth are ignored here.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        drawSegment(x1, y1, x2, y2);
    }

    public void drawPolygon(int np1[], int np2[], int p) {
    }

    /**
     * Each edge goes through drawStyledLine, so the current style and width apply; the right and
     * bottom edges sit at x + width and y + height.
     */
    public void drawRectOutline(int x, int y, int width, int height) {
        drawStyledLine(x, y, x, y + height);
        drawStyledLine(x, y, x + width, y);
        drawStyledLine(x, y + height, x + width, y + height);
        drawStyledLine(x + width, y, x + width, y + height);
    }

    public void drawRect(int x, int y, int width, int height) {
        drawRectOutline(x, y, width, height);
    }


    public void drawFilledArc(int x, int y, int w, int h, int a1, int a2) {
    }

    public void drawRoundRect(int x, int y, int width, int height) {
    }

    public void fillRoundRect(int x, int y, int width, int height) {
    }


    public void setAlpha(float alpha) {
    }

    public void setData(Object data) {
    }

    public Object getData() {
        return null;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void endDrawing() {
    }

    /**
     * Draws the segment once, then lineWidth - 1 extra copies one pixel further out per pair, on
     * alternating sides: for lineWidth 4 the copies sit at offsets +1, -1 and +2.
     */
    protected void drawWavyLine(int x1, int y1, int x2, int y2) {
        int step = 1;
        int lineNumbers = 1 * lineWidth; // One line per pixel
        if (lineNumbers < 1) lineNumbers = 1;
        drawSegment(x1, y1, x2, y2);
        if (lineNumbers == 1) return;
        if (lineNumbers > 1) {
            int newx = 0, newy = 0;
            double cosTheta = 0;
            int cx = 0, cy = 0;
            int xSign = 1, ySign = 0;
            int dy = Math.abs(y2 - y1);
            int dx = Math.abs(x2 - x1);
            // Steeper lines keep xSign 1 and get horizontal offsets. For a zero-length segment
            // hypot is 0 and cosTheta is NaN, so both tests below fail and the copies are also
            // shifted horizontally.
            double hypot = Math.sqrt(dy * dy + dx * dx);
            cx = dx;
            cy = dy;
            cosTheta = ((double) cx / (double) hypot);
            // Roughly 60 and 30 degrees: flatter lines get their copies offset vertically
            if (cosTheta > Math.cos(1.0471666666666668)) {
                xSign = 0;
                ySign = 1;
            }
            if (cosTheta > Math.cos(0.5235833333333334)) {
                xSign = 0;
                ySign = 1;
            }
            int multiplier = 1;
            int offset = 0;
            // Extra copies alternate on both sides of the original line
            for (int count = 2; count <= lineNumbers; count++) {
                // offset grows only before each positive copy, so the following negative copy
                // reuses the same distance.
                if (multiplier == 1) offset++;
                drawSegment(x1 + multiplier * xSign * offset,
                        y1 + multiplier * ySign * offset,
                        x2 + multiplier * xSign * offset,
                        y2 + multiplier * ySign * offset);
                multiplier *= -1;
            }
        }
    }

    /**
     * Non-solid styles step along the line in runs of segment1 drawn pixels followed by segment2
     * skipped pixels. Each run is also drawn by drawWavyLine, so lineWidth applies to dashes and
     * dots too.
     */
    public void drawStyledLine(int x1, int y1, int x2, int y2) {

        if (lineStyle == LINE_SOLID) {
            drawWavyLine(x1, y1, x2, y2);
        } else {

            // Segment length and white space length
            int segment1 = 10;
            int segment2 = 10;

            // LINE_DOTTED uses 1-pixel runs with 5-pixel gaps; every other non-solid value keeps
            // 10 and 10.
            if (lineStyle == LINE_DOTTED) {
                segment1 = 1;
                segment2 = 5;
            }
            int p1 = 0, p2 = 1, p3 = 0, p4 = 1;
            int index = 0;
            // Vertical difference
            int dy = Math.abs(y2 - y1);
            // Horizontal difference
            int dx = Math.abs(x2 - x1);

            // Zero-length lines draw nothing, which also keeps hypot from being zero in the
            // divisions below.
            if (dy == 0 && dx == 0) return;

            // Line length
            double hypot = Math.sqrt(dy * dy + dx * dx);

            double cosTheta = (double) dx / (double) hypot;
            double senTheta = (double) dy / (double) hypot;
            int sx = 1;
            int sy = 1;


            // sx and sy carry the direction, since dx and dy are absolute values.
            if (x2 < x1) sx = -1;
            if (y2 < y1) sy = -1;

            int newx = 0, newy = 0;
            int cx = 0, cy = 0;

            int lx1 = 0, ly1 = 0, lx2 = 0, ly2 = 0;


            while (true) {
                // Despite the names, cx and lx1 are vertical offsets (sine times distance) and cy
                // and ly1 horizontal ones; each is truncated toward zero before the sign is
                // applied.
                cx = (int) (senTheta * (index + segment1)) * sy;
                cy = (int) (cosTheta * (index + segment1)) * sx;
                lx1 = (int) (senTheta * index) * sy;
                ly1 = (int) (cosTheta * index) * sx;

                // Do not draw after the end of the line
                if (dx < Math.abs(ly1) || dy < Math.abs(lx1)) break;

                // Clamps the dash end to the endpoint. Example: (0,0) to (25,0) dashed draws 0 to
                // 10; at index 20 cy of 30 is cut to 25; at index 40 the loop stops.
                if (dx < Math.abs(cy)) cy = dx * sx;
                if (dy < Math.abs(cx)) cx = dy * sy;

                drawWavyLine(x1 + ly1,
                        y1 + lx1,
                        x1 + cy,
                        y1 + cx);

                index = index + segment1 + segment2;
            }

        }

    }


}
