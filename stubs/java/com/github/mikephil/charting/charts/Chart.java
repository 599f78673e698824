// Stand-in for MPAndroidChart v2.1.6 Chart: keeps data and settings, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Unlike MPAndroidChart, the value-selected listener is stored but never called, the no-data text
 * and marker are never shown, and each child view is laid out to fill the chart.
 */
public abstract class Chart<T extends ChartData<?>> extends ViewGroup {

    private T data;
    private String noDataText = "No chart data available.";
    private String description = "";
    private final Legend legend = new Legend();
    private MarkerView markerView;
    private OnChartValueSelectedListener selectionListener;
    private int animationMillisY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String desc) {
        description = desc == null ? "" : desc;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarkerView(MarkerView v) {
        markerView = v;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    /** Nothing is drawn, so there is nothing to animate; the duration is only kept. */
    public void animateY(int durationMillis) {
        animationMillisY = durationMillis;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** No touch handling here, so there is no highlight or gesture state to clear. */
    public void resetTracking() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
