/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): the
 * value format a data set asks for. This stand-in draws no value texts, so it holds nothing.
 */
package com.github.mikephil.charting.formatter;

public class DefaultValueFormatter {
    public DefaultValueFormatter(int digits) {
    }
}
