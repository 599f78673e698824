// Stand-in for MPAndroidChart v2.1.6 YAxis: range, labels and formatter, kept only.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {

    private YAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private float axisMaxValue;
    private float axisMinValue;
    private boolean startAtZero = true;

    public void setValueFormatter(YAxisValueFormatter f) {
        valueFormatter = f;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    /** No limit line can be added through this stand-in, so there is none to remove. */
    public void removeAllLimitLines() {
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    /** The last maximum set; nothing is computed from the data here. */
    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }
}
