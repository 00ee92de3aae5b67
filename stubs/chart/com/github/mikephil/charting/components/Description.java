/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): the
 * chart's title text, drawn right-aligned with its end at the given position.
 */
package com.github.mikephil.charting.components;

public class Description {
    /**
     * This stub starts empty, whereas the library starts with "Description Label".
     */
    private String text = "";
    private float textSize = 12f, x = Float.NaN, y = Float.NaN;
    private int textColor = 0xff000000;

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
