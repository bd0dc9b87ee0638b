package com.peltanor.rchart.drawing;

import java.util.Vector;

/**
 * Vertices are held as Point elements; the accessors cast, so any other element type throws
 * ClassCastException.
 */
public class Polygon extends Vector {

    public void addPoint(int x, int y) {
        super.addElement(new Point(x, y));
    }

    public int getX(int i) {
        return ((Point) super.elementAt(i)).x;
    }

    public int getY(int i) {
        return ((Point) super.elementAt(i)).y;
    }

    public boolean containsPoint(int x, int y) {
        return rayCrossing(x, y);
    }

    /**
     * Determines whether the point lies inside the polygon using the
     * even-odd (ray casting) rule.
     *
     * @param x   The point
     * @param y   The point
     * @return    true if the point lies in the polygon.
     */
    private boolean rayCrossing(int x, int y) {
        boolean in = false;
        // j trails i, so each pass tests edge (j, i), starting with the closing edge from the last
        // vertex to the first; an empty polygon contains nothing.
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            // The half-open y test counts a vertex on the ray only once and ensures getY(j) !=
            // getY(i) before the integer division.
            if ((((getY(i) <= y) && (y < getY(j)))
                    || ((getY(j) <= y) && (y < getY(i))))
                    && (x < (getX(j) - getX(i)) * (y - getY(i)) / (getY(j) - getY(i)) + getX(i)))
            in = !in;
        }
        return in;
    }

    private Rectangle getBounds() {
        int minx = 999999, miny = 999999, maxx = -999999, maxy = -999999;
        for (int i = 0; i < size(); i++) {
            int x = getX(i);
            minx = Math.min(minx, x);
            maxx = Math.max(maxx, x);
            int y = getY(i);
            miny = Math.min(miny, y);
            maxy = Math.max(maxy, y);
        }
        return new Rectangle(minx, miny, maxx - minx, maxy - miny);
    }

}
