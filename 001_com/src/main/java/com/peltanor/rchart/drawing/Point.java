/*
 * Mutable integer coordinate pair with public x and y fields.
 */
package com.peltanor.rchart.drawing;

public class Point {

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
