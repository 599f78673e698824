/*
 * Shows the value of a highlighted chart entry in a marker placed centered just above the selected
 * point. The chart passes the entry to refreshContent and then uses the two offset methods to
 * position the view.
 */
package it.evvaria.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import it.evvaria.activity.R;

public class ChartMarkerView extends MarkerView {

    private TextView tvContent;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    /**
     * A marker 120 pixels wide returns -60, which puts its midpoint on the touched x position.
     */
    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    /**
     * Shifting up by the full height leaves the marker's bottom edge on the point.
     */
    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Candle entries show their high price and other entries show their y value, both
        // formatted to two decimal digits.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;

            tvContent.setText("" + Utils.formatNumber(ce.getHigh(), 2, true));
        } else {

            tvContent.setText("" + Utils.formatNumber(e.getVal(), 2, true));
        }
    }
}
