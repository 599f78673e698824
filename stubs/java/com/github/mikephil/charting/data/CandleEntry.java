// Stand-in for MPAndroidChart v2.1.6 CandleEntry: an Entry with a high (its value is the mid-range).
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(int xIndex, float high, float low) {
        super((high + low) / 2f, xIndex);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
