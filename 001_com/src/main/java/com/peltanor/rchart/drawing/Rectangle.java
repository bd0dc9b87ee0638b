/*
 * Integer axis-aligned box with public mutable fields.
 */
package com.peltanor.rchart.drawing;

public class Rectangle {

    public int x, y, width, height;

    public Rectangle(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    /**
     * Edges are inclusive, so a point at x + width still counts.
     */
    public boolean contains(int x, int y) {
        if (x >= this.x && x <= this.x + width) {
            if (y >= this.y && y <= this.y + height) {
                return true;
            }
        }
        return false;
    }

    public boolean intersects(Rectangle r) {

        // Strict comparisons: rectangles that only share an edge do not intersect.
        return r.x + r.width > x
                && r.y + r.height > y
                && r.x < x + width
                && r.y < y + height;
    }
}
