// Stand-in for MPAndroidChart v2.1.6 Legend: position and enabled flag, kept only.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendPosition {
        RIGHT_OF_CHART_INSIDE
    }

    private LegendPosition position;

    public void setPosition(LegendPosition newValue) {
        position = newValue;
    }
}
