// Stand-in for MPAndroidChart v2.1.6 Highlight: the app only passes it along.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
