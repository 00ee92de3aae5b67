/*
 * Stand-in for the chart library (MPAndroidChart 3 is served by no registry reached here): a View
 * that draws its LineData for real. Each data set is a line in its colour, scaled to the view, and
 * its label stands in the legend below; the description is drawn at its position and the x labels
 * come from the x axis' formatter.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class LineChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** The data is read afresh on every draw, so there is nothing to recompute. */
    public void notifyDataSetChanged() {
    }

    /**
     * Draws much less than MPAndroidChart. With no data the library shows its no-data text, while
     * this stub draws only the description. No grid, axis lines or y-axis labels are drawn here,
     * though the library draws them by default. A description with no set position goes near the
     * top right here, where the library places it at the bottom right.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float textSize = 10 * density, margin = 8 * density;
        float left = margin, top = margin, right = getWidth() - margin;
        float bottom = getHeight() - 3 * textSize - margin;
        if (data != null) {
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getValues()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
            if (minX <= maxX) {
                float spanX = Math.max(maxX - minX, 1f), spanY = Math.max(maxY - minY, 1f);
                paint.setStyle(Paint.Style.STROKE);
                for (LineDataSet set : data.getDataSets()) {
                    Path path = new Path();
                    for (Entry e : set.getValues()) {
                        float sx = left + (e.getX() - minX) / spanX * (right - left);
                        float sy = bottom - (e.getY() - minY) / spanY * (bottom - top);
                        if (path.isEmpty()) {
                            path.moveTo(sx, sy);
                        } else {
                            path.lineTo(sx, sy);
                        }
                    }
                    paint.setColor(set.getColor());
                    paint.setStrokeWidth(set.getLineWidth() * density);
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff606060);
                paint.setTextSize(textSize);
                IndexAxisValueFormatter formatter = xAxis.getValueFormatter();
                if (formatter != null) {
                    // as many labels as fit side by side, at most one a point
                    float labelWidth = paint.measureText(formatter.getFormattedValue(minX)) + textSize;
                    int labels = (int) Math.min(spanX + 1, Math.max(2, (right - left) / labelWidth));
                    for (int i = 0; i < labels; i++) {
                        float x = Math.round(minX + spanX * i / (labels - 1));
                        paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == labels - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                        canvas.drawText(formatter.getFormattedValue(x), left + (x - minX) / spanX * (right - left), bottom + textSize * 1.2f, paint);
                    }
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float legendX = left;
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawText(set.getLabel(), legendX, getHeight() - margin, paint);
                legendX += paint.measureText(set.getLabel()) + textSize;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(description.getTextColor());
        paint.setTextSize(description.getTextSize() * density);
        paint.setTextAlign(Paint.Align.RIGHT);
        float x = Float.isNaN(description.getX()) ? right : description.getX();
        float y = Float.isNaN(description.getY()) ? top + paint.getTextSize() : description.getY();
        canvas.drawText(description.getText(), x, y, paint);
    }
}
