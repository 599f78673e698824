/*
 * Formats y-axis labels as the number in the default locale's decimal format followed by a space
 * and the unit given at construction, e.g. 1234.5 with kWh as 1,234.5 kWh.
 */
package it.evvaria.chart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class UnitAxisFormatter implements YAxisValueFormatter {

    private DecimalFormat formatter;
    String unit;
    public UnitAxisFormatter(String unit) {
        this.unit = unit;
        formatter = new DecimalFormat();
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return formatter.format(value)+" "+unit;
    }

}
