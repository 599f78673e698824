// Stand-in for MPAndroidChart v2.1.6 DataSet: entries, label, colours and display flags.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, adding entries updates no y minimum or maximum, and the display flags are
 * only stored, never read by a chart.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean visible = true;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    /** A null list starts the set empty, ready for addEntry. */
    public DataSet(List<T> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<T>() : yVals;
        this.label = label;
        colors.add(Color.GRAY);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addEntry(T e) {
        entries.add(e);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Replaces all colours with this one. */
    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }
}
