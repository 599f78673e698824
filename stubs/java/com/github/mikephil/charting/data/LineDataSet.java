// Stand-in for MPAndroidChart v2.1.6 LineDataSet: line styling, kept only.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    private int fillColor;
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private boolean drawCircleHole = true;
    private boolean drawFilled;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * Kept as given; the library clamps it to 0.2–10 dp, then converts to pixels.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleSize(float size) {
        circleSize = size;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }
}
