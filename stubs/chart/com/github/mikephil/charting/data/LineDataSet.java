/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): one
 * labelled line of entries, drawn in its colour and width. Circles and value texts are not drawn.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR }

    private final List<Entry> values;
    private final String label;
    private int color = 0xff000000;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Lines are always straight from point to point here. */
    public void setMode(Mode mode) {
    }

    /**
     * This and the next three setters are ignored here, whereas the library draws circles and
     * values unless they are turned off.
     */
    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueFormatter(DefaultValueFormatter formatter) {
    }

    public void setValueTextSize(float size) {
    }
}
