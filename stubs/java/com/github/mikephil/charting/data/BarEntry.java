// Stand-in for MPAndroidChart v2.1.6 BarEntry: a plain Entry for bars.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
