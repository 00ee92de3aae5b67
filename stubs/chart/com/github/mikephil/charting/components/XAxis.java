/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): the x
 * axis, which only holds the formatter of its labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis {
    private IndexAxisValueFormatter formatter;

    /**
     * This stub returns null while unset, unlike the library's default formatter.
     */
    public IndexAxisValueFormatter getValueFormatter() {
        return formatter;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        this.formatter = formatter;
    }
}
