/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): one
 * point of a line, x and y.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
