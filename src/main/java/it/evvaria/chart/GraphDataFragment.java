/*
 * Shows live and stored sensor readings in three charts and a gauge, fed by ApiClient calls on
 * background AsyncTasks. RealTimeLoadTask fills realTimeData, and updateRealTime turns each stream
 * into a line data set, adds each new name to the sensor spinner and sums the latest power
 * readings into the arc gauge; local broadcasts append readings and redraw. Picking a sensor
 * starts SensorLoadTask, whose sensorData drives updateCharts: a bar per day, a bar per hour of
 * the selected day, and consumption or min and max text. setupYearSpinner lists the channel's
 * months, and MonthLoadTask reloads sensorData for a picked month. Each task writes a shared field
 * on its worker thread that the UI thread reads later, and everything reads rootView, so
 * onCreateView must run first.
 */
package it.evvaria.chart;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Data_Sensors_Parse;
import it.evvaria.model.RealTimeParse;
import it.evvaria.model.RealTime_upd;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Fragment whose fields hold the chart views, the two parsed API responses and the selection state
 * that the listeners, tasks and broadcast receiver share.
 */
public class GraphDataFragment extends Fragment {


    /**
     * Index of the day bar last tapped in the week chart; the sentinel -100 means none, and
     * updateCharts then shows the last day.
     */
    private int selectedDay = -100;
    private LineChart lineChart;
    private Spinner sensorSpinner;
    private List<String> sensorNames;
    private ArrayAdapter<String> sensorAdapter;

    private BarChart weekChart;

    private BarChart monthChart;

    private ArcProgress arcProgress;
    private Data_Sensors_Parse sensorData;
    private RealTimeParse realTimeData;
    /**
     * Index of the single stream shown, as spinner position minus one; -1 while the first entry,
     * all sensors, is picked.
     */
    private int selectedSensor = -1;
    /**
     * Highest reading, truncated to int, among the streams in view during one updateRealTime pass;
     * it drives the line chart's Y maximum.
     */
    private int peakValue = 0;
    View rootView;
    /**
     * False until the first selection event of spinner_change_data, which comes from setting its
     * adapter.
     */
    boolean spinnerPrimed = false;
    /**
     * Set in updateCharts in KWh; the currency spinner's listener reads estimatedConsumption later
     * to price it.
     */
    float estimatedConsumption = 0;
    float actualConsumption = 0;
    private BroadcastReceiver updateReceiver;
    private IntentFilter intentFilter;

    List<Map<Long, Object>> entries;

    private ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
    private ArrayList<String> lineLabels = new ArrayList<>();
    /**
     * One map per listed month, in spinner_years order, with key "mese" holding the zero-based
     * month as Integer and "anno" the year as String.
     */
    private List<Map<String, Object>> monthEntries;
    String[] monthNames;
    /**
     * Working values that the double-brace maps in setupYearSpinner read at the moment each map is
     * built.
     */
    int month, year;

    /**
     * Float.toString keeps the short decimal form, so rounding starts from "1.235" rather than the
     * float's longer binary expansion. Rounding is HALF_UP, so 1.235 gives 1.24.
     */
    public float roundValue(float value, int decimals) {
        BigDecimal bd = new BigDecimal(Float
                .toString(value));
        bd = bd.setScale(decimals, RoundingMode.HALF_UP);
        return

                bd.floatValue();
    }

    /**
     * Draws one bar per day of the first aggregate of the first channel, labelled day/month, and
     * sets both bar charts' axis formatters to match. Power values come in Wh: with kwh false they
     * become KWh (2500 gives 2.5), with kwh true they become cost. Other channels plot raw values
     * with negatives clamped to 0. With no channel or no aggregate the chart keeps its old data,
     * but the tap listener is still installed.
     */
    private void fillChannelChart(final BarChart chart, Data_Sensors_Parse sensorData, List<Integer> colors, boolean kwh) {
        chart.resetTracking();

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> entries = new ArrayList<>();


        Data_Sensors_Parse.Data.Channel channel = null;

        // An empty channel list leaves channel null, so the whole drawing block below is skipped.
        if (sensorData.getData().getChannel().size() != 0)
            channel = sensorData.getData().getChannel().get(0);

        if (channel != null && channel.getAggregates().size() != 0) {

            for (int i = 0; i < channel.getAggregates().get(0).getDays().size(); i++) {

                Date dif = new Date(channel.getAggregates().get(0).getDays().get(i).getStart());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dif);
                // Calendar months are zero-based, hence month + 1 in the label.
                int month = calendar.get(Calendar.MONTH);


                xVals.add(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (month + 1));


                float value = channel.getAggregates().get(0).getDays().get(i).getPartial_mean_value();
                // The energy/cost spinner only applies to Power, so it is shown or hidden again on
                // every day's pass.
                if (channel.getName().equals("Power")) {
                    rootView.findViewById(R.id.spinner_change_data).setVisibility(View.VISIBLE);
                    if (kwh) {
                        // Wh to KWh, then priced at the channel's price in the axis's currency
                        value = value <= 0 ? 0 : value / 1000 * pricePerKwh();
                        value = roundValue(value, 2);

                        entries.add(new BarEntry(value, i));
                        // The cost axis takes the currency symbol picked in spinner4 as its unit.
                        weekChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter(((Spinner) rootView.findViewById(R.id.spinner4)).getSelectedItem().toString()));
                        monthChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter(((Spinner) rootView.findViewById(R.id.spinner4)).getSelectedItem().toString()));
                    } else {
                        value = value <= 0 ? 0 : value / 1000;
                        value = roundValue(value, 2);
                        entries.add(new BarEntry(value, i));
                        weekChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("KWh"));
                        // The hour chart gets Wh here because fillDayChart leaves hour values in
                        // Wh when kwh is false.
                        monthChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("Wh"));
                    }
                } else {
                    rootView.findViewById(R.id.spinner_change_data).setVisibility(View.GONE);
                    weekChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("C°"));
                    monthChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("C°"));
                    entries.add(new BarEntry(value <= 0 ? 0 : value, i));
                }
            }

            BarDataSet dataSet;
            if (channel.getName().equals("Power")) {
                dataSet = new BarDataSet(entries, getString(R.string.dail_cons));
                ((TextView) rootView.findViewById(R.id.textView19)).setText(R.string.cons_inst);
                ((TextView) rootView.findViewById(R.id.textView191)).setText(R.string.dail_cons);
            } else {
                ((TextView) rootView.findViewById(R.id.textView19)).setText(R.string.temp_inst);
                ((TextView) rootView.findViewById(R.id.textView191)).setText(R.string.dail_tem);
                dataSet = new BarDataSet(entries, getString(R.string.dail_tem));
            }

            // Bars leave 35% of each slot as gap; the colours come from the selected line data
            // set, so the bars match its line.
            dataSet.setBarSpacePercent(35f);

            dataSet.setColors(colors);
            dataSet.setDrawValues(false);


            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);
            // Setting the data, then invalidating and notifying, makes the chart recompute its
            // ranges and redraw.
            chart.setData(data);
            chart.invalidate();
            chart.notifyDataSetChanged();

            chart.animateY(500);
        }

        // Tapping a day stores its index, so a later updateCharts keeps that day, and redraws the
        // hour chart for it.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                selectedDay = e.getXIndex();
                showDayDetail(e.getXIndex());
            }

            @Override
            public void onNothingSelected() {

            }
        });

    }

    /**
     * The first channel's price per KWh in the currency chosen in spinner4, which the cost axis
     * shows; "$" divides by the USDEUR quote, as the estimated cost does.
     */
    private float pricePerKwh() {
        Data_Sensors_Parse.Data.Channel channel = sensorData.getData().getChannel().get(0);
        // With nothing selected, getSelectedItem is null and the euro price is returned.
        if ("$".equals(((Spinner) rootView.findViewById(R.id.spinner4)).getSelectedItem()))
            return channel.getPricePerWatt() / channel.getChangeRate().getQuotes().getUSDEUR();
        return channel.getPricePerWatt();
    }

    /**
     * Redraws the charts and rebuilds the month list with the month card shown; called after a
     * sensor loads and when spinner_change_data changes.
     */
    void reloadData() {
        updateCharts();
        setupYearSpinner(true);

    }

    void updateCharts() {
        // Position 0 is energy; any other position means cost, which fillChannelChart and
        // fillDayChart apply only to Power channels.
        boolean kwh = ((Spinner) rootView.findViewById(R.id.spinner_change_data)).getSelectedItemPosition() != 0;

        if (sensorData != null && sensorData.getStatus() == 0) {

            try {
                // Spinner position p maps to line data set p - 1 since position 0 is the
                // all-sensors entry; at position 0 the index -1 throws and the empty catch leaves
                // both bar charts as they were.
                int color = lineChart.getLineData().getDataSets().get(sensorSpinner.getSelectedItemPosition() - 1).getColors().get(0);
                ((CardView) rootView.findViewById(R.id.card_view)).setCardBackgroundColor(color);
                fillChannelChart(weekChart, sensorData, lineChart.getLineData().getDataSets().get(sensorSpinner.getSelectedItemPosition() - 1).getColors(), kwh);
                Data_Sensors_Parse.Data.Channel.Aggregates.Day day;
                // Local copy shadows the field: with no tapped day it takes the last day, so 7
                // days give index 6.
                int selectedDay = this.selectedDay != -100 ? this.selectedDay : sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().size() - 1;
                day = sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().get(selectedDay);
                fillDayChart(monthChart, day,
                        sensorData.getData().getChannel().get(0).getName().trim().equals("Power"),
                        lineChart.getLineData().getDataSets().get(sensorSpinner.getSelectedItemPosition() - 1).getColors(),
                        kwh);
            } catch (Exception e) {

            }


            // Second block fills the summary texts; any exception, such as a channel with no days,
            // skips the rest silently.
            try {
                Date startDate = new Date(sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().get(0).getStart());
                Date endDate = new Date(sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().get(sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().size() - 1).getStart());


                // The UTC zone is only used for the uptime calendar below; the date range uses the
                // device zone.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);

                int month = c.get(Calendar.MONTH);
                int startDay = c.get(Calendar.DAY_OF_MONTH);
                // maxDay is the length of the first day's month, used as the month's end in the
                // label and in the projection.
                int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                c.setTime(endDate);

                int endDay = c.get(Calendar.DAY_OF_MONTH);


                // Units containing "Watt" mark a power channel; other channels show min and max
                // instead of consumption.
                if (sensorData.getData().getChannel().get(0).getUnits().contains("Watt")) {
                    // The aggregate's partial mean value is taken as the month's Wh total so far.
                    float sum = sensorData.getData().getChannel().get(0).getAggregates().get(0).getPartial_mean_value();

                    ((TextView) rootView.findViewById(R.id.textViewday)).setText(startDay + "/" + (month + 1) + "-" + endDay + "/" + (month + 1));
                    ((TextView) rootView.findViewById(R.id.textViewmonth)).setText(startDay + "/" + (month + 1) + "-" + maxDay + "/" + (month + 1));
                    // dayOfMonth is today's date, not endDay: 120 KWh by the 12th of a 30-day
                    // month projects to 120 * 30 / 12 = 300 KWh.
                    int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    actualConsumption = sum / 1000;
                    // Project the consumption so far onto the whole month
                    estimatedConsumption = (actualConsumption * maxDay) / dayOfMonth;

                    // When the data already reaches the month's last day, nothing is projected.
                    if (endDay == maxDay)
                        estimatedConsumption = actualConsumption;


                    ((TextView) rootView.findViewById(R.id.textViewconsumi_reali)).setText(Utils.formatNumber(actualConsumption < 0 ? 0 : actualConsumption, 2, true) + " KWh");
                    ((TextView) rootView.findViewById(R.id.textViewtextViewconsumi_stimati)).setText(Utils.formatNumber(estimatedConsumption < 0 ? 0 : estimatedConsumption, 2, true) + " KWh");
                    ((TextView) rootView.findViewById(R.id.textView23)).setText(getString(R.string.est_cost));

                    // Provisional cost at a fixed factor of 0.210; the currency spinner's listener
                    // replaces it with the channel's price once its first selection fires.
                    float ppk = (float) (estimatedConsumption * 0.210);
                    ((TextView) rootView.findViewById(R.id.textViewtextViewconsumi_stimati_prezzo)).setText(Utils.formatNumber(ppk < 0 ? 0 : ppk, 2, true));


                    // Position 0 is "€" and 1 is "$"; pricePerKwh and the listener below depend on
                    // this order.
                    List<String> imageList = new ArrayList<String>();

                    imageList.add("€");


                    imageList.add("$");

                    (rootView.findViewById(R.id.spinner4)).setVisibility(View.VISIBLE);
                    // Adapter and listener are rebuilt on each updateCharts, which resets the
                    // currency choice to the first entry.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, imageList);
                    ((Spinner) rootView.findViewById(R.id.spinner4)).setAdapter(adapter);
                    ((Spinner) rootView.findViewById(R.id.spinner4)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            float ppk;
                            // Euro uses the channel price as is; dollar divides by the USDEUR
                            // quote, so 300 KWh at 0.2 with a quote of 0.9 gives 60 / 0.9, about
                            // 66.67.
                            if (position == 0) {
                                ppk = (float) (estimatedConsumption * sensorData.getData().getChannel().get(0).getPricePerWatt());
                            } else {
                                ppk = (float) (estimatedConsumption * sensorData.getData().getChannel().get(0).getPricePerWatt() / sensorData.getData().getChannel().get(0).getChangeRate().getQuotes().getUSDEUR());
                            }

                            ((TextView) rootView.findViewById(R.id.textViewtextViewconsumi_stimati_prezzo)).setText(Utils.formatNumber(ppk < 0 ? 0 : ppk, 2, true));


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });


                    // getUptime is a duration in ms, read as a UTC date from the epoch so that the
                    // calendar fields split it into days and hours.
                    Date up = new Date(sensorData.getData().getChannel().get(0).getAggregates().get(0).getUptime());
                    Calendar uc = Calendar.getInstance(tz);
                    uc.setTime(up);
                    long upms = sensorData.getData().getChannel().get(0).getAggregates().get(0).getUptime();


                    // Uptime in hours: whole days past the first plus the hour of day
                    int uptimeHours = 0;
                    if (uc.get(Calendar.DAY_OF_MONTH) > 1)
                        uptimeHours = uc.get(Calendar.DAY_OF_MONTH) - 1;
                    // For 90061000 ms (1 day 1 h 1 m 1 s) the day of month is 2, so hours are 1 +
                    // 24 = 25, and the text reads "25 h 2 m 1 s" because Math.ceil rounds the 1.02
                    // minutes up.
                    uptimeHours = uc.get(Calendar.HOUR_OF_DAY) + (uptimeHours * 24);

                    String expiration = uptimeHours + " h " + (int) Math.ceil((upms / 60000f) % 60f) + " m " + (int) Math.ceil((upms / 1000f) % 60f) + " s ";

                    // Zero or negative uptime hides both uptime views.
                    if (upms <= 0) {
                        rootView.findViewById(R.id.textVieworefunz).setVisibility(View.GONE);
                        rootView.findViewById(R.id.textView233).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.textVieworefunz).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.textView233).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.textVieworefunz)).setText(expiration);
                        ((TextView) rootView.findViewById(R.id.textView233)).setText(getString(R.string.uptime));
                    }
                } else {
                    ((TextView) rootView.findViewById(R.id.textView23)).setText("");
                    ((TextView) rootView.findViewById(R.id.textVieworefunz)).setText("");
                    ((TextView) rootView.findViewById(R.id.textView233)).setText("");
                    ((TextView) rootView.findViewById(R.id.textViewtextViewconsumi_stimati_prezzo)).setText("");
                    rootView.findViewById(R.id.spinner4).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.textViewday)).setText(R.string.temp_lab_min);
                    ((TextView) rootView.findViewById(R.id.textViewmonth)).setText(R.string.temp_lab_max);

                    ((TextView) rootView.findViewById(R.id.textViewconsumi_reali)).setText(Utils.formatNumber(sensorData.getData().getChannel().get(0).getAggregates().get(0).getMinValue() < 0 ? 0 : sensorData.getData().getChannel().get(0).getAggregates().get(0).getMinValue(), 1, true) + " " + sensorData.getData().getChannel().get(0).getSymbol());
                    ((TextView) rootView.findViewById(R.id.textViewtextViewconsumi_stimati)).setText(Utils.formatNumber(sensorData.getData().getChannel().get(0).getAggregates().get(
                            0).getMaxValue() < 0 ? 0 : sensorData.getData().getChannel().get(0).getAggregates().get(0).getMaxValue(), 1, true) + " " + sensorData.getData().getChannel().get(0).getSymbol());
                }

            } catch (Exception e) {
            }

        }
    }

    /**
     * Redraws the hour chart for day index id of the first aggregate, with the same colours and
     * units as updateCharts. Any failure, or sensorData missing or with non-zero status, clears
     * the highlight and redraws the old chart.
     */
    void showDayDetail(int id) {


        try {
            if (sensorData != null && sensorData.getStatus() == 0) {
                fillDayChart(monthChart, sensorData.getData().getChannel().get(0).getAggregates().get(0).getDays().get(id),
                        sensorData.getData().getChannel().get(0).getName().trim().equals("Power"),
                        lineChart.getLineData().getDataSets().get(sensorSpinner.getSelectedItemPosition() - 1).getColors(),
                        ((Spinner) rootView.findViewById(R.id.spinner_change_data)).getSelectedItemPosition() != 0);
                monthChart.animateY(500);
            } else {
                monthChart.resetTracking();
                monthChart.invalidate();
            }
        } catch (Exception e) {
            monthChart.resetTracking();
            monthChart.invalidate();
        }
    }

    /**
     * isPower is true when the channel is named "Power". Only then does kwh apply pricing at the
     * channel's price per KWh; otherwise values are only rounded to two decimals.
     */
    private void fillDayChart(final BarChart chart, Data_Sensors_Parse.Data.Channel.Aggregates.Day day, boolean isPower, List<Integer> colors, boolean kwh) {
        chart.resetTracking();

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> entries = new ArrayList<>();
        // With no hours the method returns before touching the chart, so the previous day's bars
        // remain.
        if (day.getHours().size() == 0)
            return;

        for (int i = 0; i < day.getHours().size(); i++) {

            Date dif = new Date(day.getHours().get(i).getStart());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dif);


            // X labels are the hour of day in the device zone.
            xVals.add(calendar.get(Calendar.HOUR_OF_DAY) + "");


            float value = day.getHours().get(i).getPartial_mean_value();
            if (isPower) {
                if (kwh) {
                    // Cost per hour: 500 Wh at 0.2 per KWh gives 0.2 * 0.5 = 0.1.
                    value = value <= 0 ? 0 : pricePerKwh() * (value / 1000);
                    value = roundValue(value, 2);
                    entries.add(new BarEntry(value, i));
                } else {
                    // Energy mode keeps Wh, matching the "Wh" unit that fillChannelChart sets on
                    // this chart's axis.
                    value = value <= 0 ? 0 : value;
                    value = roundValue(value, 2);
                    entries.add(new BarEntry(value, i));
                }
            } else
                entries.add(new BarEntry(value <= 0 ? 0 : value, i));

        }

        Date dif = new Date(day.getStart());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dif);


        int month = calendar.get(Calendar.MONTH);
        int mday = calendar.get(Calendar.DAY_OF_MONTH);

        // The legend label appends the day as day/month, with the month one-based.
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.dail_hours) + " " + mday + "/" + (month + 1));
        dataSet.setBarSpacePercent(35f);
        dataSet.setColors(colors);

        dataSet.setDrawValues(false);
        dataSet.setHighlightEnabled(true);

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        chart.setData(data);
        chart.invalidate();
        chart.notifyDataSetChanged();

    }

    /**
     * One-time styling of the day chart: bottom X axis with no gaps between labels, four left-axis
     * labels, no right axis, no Y scaling, and a marker view for taps.
     */
    void setupWeekChart() {
        weekChart.setNoDataText(getString(R.string.data_not_av));
        weekChart.getAxisLeft().setDrawGridLines(false);
        weekChart.setDescription("");
        weekChart.setPinchZoom(false);
        weekChart.setScaleYEnabled(false);
        weekChart.setDrawGridBackground(false);


        XAxis xAxis = weekChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(0);


        weekChart.getAxisLeft().setDrawGridLines(false);
        weekChart.setDrawGridBackground(false);
        weekChart.getAxisLeft().setLabelCount(4, false);
        ChartMarkerView markerView = new ChartMarkerView(getActivity(), R.layout.mytracker);
        weekChart.setMarkerView(markerView);

        weekChart.getAxisRight().setEnabled(false);
        weekChart.animateY(1500);

    }

    /**
     * One-time styling of the hour chart: bottom X axis, no grid, no right axis, no Y scaling, a
     * marker view, and value text for at most 14 values.
     */
    void setupMonthChart() {
        monthChart.setNoDataText(getString(R.string.data_not_av));
        monthChart.setDrawValueAboveBar(true);
        monthChart.setPinchZoom(false);
        monthChart.setScaleYEnabled(false);
        monthChart.getAxisLeft().removeAllLimitLines();
        monthChart.setDescription("");
        monthChart.getAxisLeft().setDrawGridLines(false);
        ChartMarkerView markerView = new ChartMarkerView(getActivity(), R.layout.mytracker);
        monthChart.setMarkerView(markerView);
        monthChart.setMaxVisibleValueCount(14);
        monthChart.setPinchZoom(false);
        monthChart.setDrawGridBackground(false);
        monthChart.getAxisRight().setEnabled(false);


        XAxis xAxis = monthChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(0);


        monthChart.animateY(1500);

    }

    /**
     * Gives the live chart a 0 to 50 Y range to start, a dashed grid, no X axis and no scaling,
     * and the empty LineData that updateRealTime fills; updateRealTime raises the maximum for
     * higher peaks and a sensor change resets it to 50.
     */
    void setupLineChart(LineChart chart) {

        chart.setNoDataText(getString(R.string.data_not_av));
        chart.setScaleEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setAxisMaxValue(50);

        leftAxis.setAxisMinValue(0f);
        leftAxis.setStartAtZero(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);


        chart.getAxisRight().setEnabled(false);

        chart.getXAxis().setEnabled(false);
        chart.setDescription("");

        chart.setDrawGridBackground(false);

        chart.animateY(1500);

        LineData data = new LineData();


        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        chart.setData(data);
    }

    /**
     * Line and fill share one colour, which updateCharts later reads back to colour the card and
     * the bars.
     */
    void styleDataSet(LineDataSet lineData, int color) {
        lineData.setColor(color);
        lineData.setFillColor(color);
    }

    /**
     * Request code 101 is the one the export button uses with ExportActivity; on RESULT_OK a
     * snackbar shows for 8000 ms with an action whose click does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode == getActivity().RESULT_OK) {
                Snackbar snackbar = Snackbar.make(rootView, "File caricato ", 8000).setAction("Apri", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snackbar.show();
            }
        }
    }

    /**
     * Builds the screen in order: inflate, wire spinner_change_data and the export button,
     * register the update receiver, find the charts, fill the sensor spinner with the all-sensors
     * entry, style the charts, then start the live-data load, which needs the line chart's empty
     * LineData in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_graph__data_, container, false);


        List<String> imageList = new ArrayList<String>();

        imageList.add(getString(R.string.cons_ener));
        imageList.add(getString(R.string.cons_econ));
        // Entry 0 is energy and entry 1 cost; updateCharts reads the position, not the text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, imageList);


        // Toggles the live chart's legend on and off.
        rootView.findViewById(R.id.imageView18).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean legendEnabled = lineChart.getLegend().isEnabled();
                lineChart.getLegend().setEnabled(!legendEnabled);
                lineChart.invalidate();
                lineChart.notifyDataSetChanged();
            }
        });


        ((Spinner) rootView.findViewById(R.id.spinner_change_data)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {


                // The first selection comes from setting the adapter and is skipped
                if (spinnerPrimed) {
                    try {

                        // Any exception from reloadData is swallowed.
                        reloadData();
                    } catch (Exception e) {

                    }
                } else
                    spinnerPrimed = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ((Spinner) rootView.findViewById(R.id.spinner_change_data)).setAdapter(adapter);


        rootView.findViewById(R.id.fab_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without write-storage permission, a snackbar offers the request when a rationale
                // is due, else it is requested directly with code 23; the export only starts on a
                // later tap once granted.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        !=
                        PackageManager.PERMISSION_GRANTED) {

                    if (FragmentCompat.shouldShowRequestPermissionRationale(GraphDataFragment.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Snackbar.make(rootView, R.string.permission, 8000).setAction(R.string.allow, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentCompat.requestPermissions(GraphDataFragment.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);

                            }
                        }).show();
                    } else {
                        FragmentCompat.requestPermissions(GraphDataFragment.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
                    }
                } else {


                    // monthEntries comes from setupYearSpinner once the sensor has loaded; until
                    // then, or with no month listed, there is nothing to export.
                    if (monthEntries == null || monthEntries.isEmpty())
                        return;
                    // The year spinner's position indexes monthEntries, which setupYearSpinner
                    // built in the same order as the spinner's items.
                    Intent i = new Intent(getActivity(), ExportActivity.class);
                    Spinner s = (Spinner) rootView.findViewById(R.id.spinner_years);
                    // The month and year are sent as strings, the month still zero-based.
                    Map<String, Object> m = monthEntries.get(s.getSelectedItemPosition());

                    // The export name is the sensor spinner's current text.
                    i.putExtra("name", ((Spinner) rootView.findViewById(R.id.spinner3)).getSelectedItem().toString());
                    i.putExtra("month", String.valueOf(m.get("mese")));
                    i.putExtra("year", String.valueOf(m.get("anno")));
                    // The aggregator id comes from the loaded sensorData, which exists here
                    // because monthEntries is only filled from it.
                    i.putExtra("aggregate_id", String.valueOf(sensorData.getData().getChannel().get(0).getAggregates().get(0).getAggregator_id()));

                    startActivityForResult(i, 101);

                }


            }
        });


        entries = new ArrayList<>();

        try {
            // The receiver listens for the local action "UPD_Graph_Bees" and is unregistered in
            // onDestroy.
            intentFilter = new IntentFilter("UPD_Graph_Bees");
            updateReceiver = new UpdateReceiver();

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
        } catch (Exception e) {

        }


        arcProgress = (ArcProgress) rootView.findViewById(R.id.arc_progress);
        lineChart = (LineChart) rootView.findViewById(R.id.chart_line);
        weekChart = (BarChart) rootView.findViewById(R.id.chartweek);
        monthChart = (BarChart) rootView.findViewById(R.id.chartmonth);


        sensorSpinner = (Spinner) rootView.findViewById(R.id.spinner3);
        sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {


                // Position 0 shows all sensors, the others a single one
                selectedSensor = position - 1;
                // i counts data sets, which are in stream order, so it matches selectedSensor.
                int i = 0;
                for (final LineDataSet set : lineChart.getData().getDataSets()) {


                    // With position 0 the sets keep their visibility here; updateRealTime below
                    // resets it from the sensor prototypes.
                    if (position == 0) {
                        selectedSensor = -1;
                        rootView.findViewById(R.id.fab_export).setVisibility(View.GONE);
                        // Runs inside the loop, once per data set, hiding the month card.
                        setupYearSpinner(false);
                        rootView.findViewById(R.id.card_view_chartweek).setVisibility(View.GONE);
                        rootView.findViewById(R.id.card_view_chartmonth).setVisibility(View.GONE);
                        lineChart.getLegend().setEnabled(true);
                    } else {
                        rootView.findViewById(R.id.fab_export).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.card_view_chartweek).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.card_view_chartmonth).setVisibility(View.VISIBLE);
                        lineChart.getLegend().setEnabled(false);
                        if (selectedSensor == i) {
                            set.setVisible(true);
                            set.setDrawValues(true);
                        } else {
                            set.setDrawValues(false);
                            set.setVisible(false);
                        }
                    }

                    i++;
                }

                try {
                    // Resets the Y maximum to 50 before updateRealTime recomputes peakValue and
                    // raises it for the new selection.
                    lineChart.getAxisLeft().setAxisMaxValue(50);
                    lineChart.resetTracking();
                    updateRealTime();
                } catch (Exception e) {
                }

                lineChart.invalidate();
                lineChart.notifyDataSetChanged();

                if (position != 0) {
                    rootView.findViewById(R.id.cont_arc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cont_card_view).setVisibility(View.VISIBLE);


                    // Needs realTimeData loaded: the stream at position - 1 gives the sensor id
                    // whose stored data SensorLoadTask fetches.
                    new SensorLoadTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,

                                    realTimeData.getData().getStreams().get(position - 1).getSensorId()
                            );
                } else {
                    rootView.findViewById(R.id.cont_arc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.cont_card_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        sensorNames = new ArrayList<>();
        // Entry 0 is the all-sensors entry; updateRealTime appends one name per new stream.
        sensorNames.add(getString(R.string.all_sens));

        sensorAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, sensorNames);
        sensorSpinner.setAdapter(sensorAdapter);
        setupLineChart((LineChart) rootView.findViewById(R.id.chart_line));
        setupWeekChart();
        setupMonthChart();
        // An empty String array, since RealTimeLoadTask ignores its params.
        new RealTimeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        return rootView;
    }

    /**
     * Permission results are not handled here; the export button checks the permission again on
     * its next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Unregisters the receiver registered in onCreateView; failures are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the fragment resumes.
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * showMonthCard shows the month card; it stays hidden when the channel has no months or
     * anything here throws.
     */
    void setupYearSpinner(boolean showMonthCard) {

        if (showMonthCard) {
            rootView.findViewById(R.id.card_view1).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.card_view1).setVisibility(View.GONE);
        }

        try {
            // No months hides the card, but the loop below still runs and an empty adapter is set.
            if (sensorData.getData().getChannel().get(0).getMonths().size() == 0)
                rootView.findViewById(R.id.card_view1).setVisibility(View.GONE);


            List<String> yearList = new ArrayList<String>();


            // monthEntries is replaced rather than cleared, so the export button and MonthLoadTask
            // read the new list.
            monthEntries = new ArrayList<>();

            for (Data_Sensors_Parse.Data.Channel.Month m : sensorData.getData().getChannel().get(0).getMonths()) {
                Date dif = new Date(m.getTimestart());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dif);

                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);
                // Month names come from the default locale; each label is the upper-cased month
                // name, two spaces, then the year.
                monthNames = new DateFormatSymbols().getMonths();

                // The initializer runs at construction, copying the current month as Integer and
                // year as String into the map; loadMonth casts them back with exactly these types.
                monthEntries.add(new HashMap<String, Object>() {
                    {
                        put("mese", month);
                        put("anno", String.valueOf(year));
                    }
                });

                yearList.add(monthNames[month].toUpperCase() + "  " + String.valueOf(year));
            }

            AdapterView.OnItemSelectedListener yearSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Reloads sensorData for the picked month, passing the aggregator id and 0 as
                    // the two longs that loadMonth reads as params[0] and params[1].
                    new MonthLoadTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                    , sensorData.getData().getChannel().get(0).getAggregates().get(0).getAggregator_id()
                                    , 0L
                            );

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

            // The initial selection only installs the listener that loads a month
            ((Spinner) rootView.findViewById(R.id.spinner_years)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    ((Spinner) rootView.findViewById(R.id.spinner_years)).setOnItemSelectedListener(yearSelectedListener);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The listener is set before the adapter so that the adapter's initial selection
            // reaches the installer, not a month load, and the month already held is not fetched
            // again.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, yearList);
            ((Spinner) rootView.findViewById(R.id.spinner_years)).setAdapter(adapter);
        } catch (Exception e) {
            // Any failure, such as null sensorData, hides the month card; monthEntries keeps
            // whatever was built before the failure.
            rootView.findViewById(R.id.card_view1).setVisibility(View.GONE);
        }
    }


    /**
     * Fetches one stored month into sensorData off the UI thread and redraws with updateCharts.
     * Network, JSON or timeout errors cancel the task, so onCancelled hides the loader and shows a
     * network-error snackbar instead of redrawing.
     */
    class MonthLoadTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rootView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Long... params) {
            return loadMonth(params);
        }

        protected Void loadMonth(Long... params) {

            try {
                ApiClient apiClient = new ApiClient(getActivity());

                Spinner s = (Spinner) rootView.findViewById(R.id.spinner_years);
                // The month comes from the spinner's position when the task runs, not when it was
                // started.
                Map<String, Object> m = monthEntries.get(s.getSelectedItemPosition());
                // The year string is parsed back to int and the month unboxed, still zero-based as
                // Calendar gave it.
                sensorData = apiClient.getStoredEnergyData(Integer.parseInt((String) m.get("anno")), (int) m.get("mese"), params[0], params[1]);

            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onMonthLoaded(result);
        }

        /**
         * Runs on the UI thread through onPostExecute, so updateCharts sees the new sensorData.
         */
        protected void onMonthLoaded(Void result) {
            super.onPostExecute(result);
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            updateCharts();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            Snackbar.make(rootView.findViewById(R.id.loader), R.string.neterror, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Loads one sensor's stored data by sensor id into sensorData, then on the UI thread redraws
     * and rebuilds the month list; failures cancel the task and show the network-error snackbar.
     */
    class SensorLoadTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rootView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Long... params) {
            return loadSensor(params);
        }

        protected Void loadSensor(Long... params) {

            ApiClient apiClient = new ApiClient(getActivity());
            try {
                sensorData = apiClient.getEnergyData(params[0]);

            } catch (IOException e) {
                e.printStackTrace();

                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onSensorLoaded(result);
        }

        protected void onSensorLoaded(Void result) {
            super.onPostExecute(result);
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            // A null sensorData skips all redrawing.
            if (sensorData != null) {
                reloadData();
                Spinner s = (Spinner) rootView.findViewById(R.id.spinner_years);
                try {
                    // With no month listed the lookup throws, and no month is loaded.
                    Map<String, Object> m = monthEntries.get(s.getSelectedItemPosition());
                    // No aggregates yet: load them by channel id
                    if (sensorData.getData().getChannel().get(0).getAggregates().size() == 0) {

                        // The channel id goes in the second long, with 0 as the aggregator id, the
                        // reverse of the year spinner's call.
                        new MonthLoadTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                        , 0L
                                        ,
                                        sensorData.getData().getChannel().get(0).getId()
                                );
                    }
                } catch (Exception e) {
                }

            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            Snackbar.make(rootView.findViewById(R.id.loader), R.string.neterror, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the live streams into realTimeData and draws them with updateRealTime; it has no
     * loader and no onCancelled, so a failure leaves the line chart unchanged.
     */
    class RealTimeLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadRealTime(params);
        }

        protected Void loadRealTime(String... params) {
            ApiClient apiClient = new ApiClient(getActivity());
            try {
                realTimeData = apiClient.getRawEnergyData();

            } catch (IOException e) {
                e.printStackTrace();

                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onRealTimeLoaded(result);
        }

        protected void onRealTimeLoaded(Void result) {
            super.onPostExecute(result);
            // Exceptions from drawing are swallowed, so a malformed response draws nothing.
            try {
                updateRealTime();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Syncs the line chart with realTimeData: a stream without a filled set gets all its points
     * plotted, while a filled set gets only the stream's latest reading, with one new x value per
     * call. It also tracks the peak for the Y axis, chooses which sets show, and sets the arc
     * gauge to the sum of the latest positive power readings. Nothing happens unless realTimeData
     * is loaded with status 0.
     */
    void updateRealTime() {
        if (realTimeData != null && realTimeData.getStatus() == 0) {

            peakValue = 0;

            LineData data = lineChart.getData();

            // Longest stream length; shorter streams are padded with leading zeros up to it so all
            // sets share x indexes.
            int maxSize = 0;

            for (RealTimeParse.Streams s : realTimeData.getData().getStreams()) {
                if (maxSize < s.getStream().size())
                    maxSize = s.getStream().size();
            }
            // skip lets only the first already-filled set add an x value per pass, so three
            // streams updated together add one label, not three.
            boolean skip = false;
            float last_kw = 0;
            int c = 0;
            float consumo_temp = 0;
            for (RealTimeParse.Streams s : realTimeData.getData().getStreams()) {
                LineDataSet set;
                // Data sets match streams by index c; a stream beyond the existing sets gets a new
                // set and its name is appended to the sensor spinner.
                if (data.getDataSets().size() > c) {
                    set = data.getDataSetByIndex(c);
                } else {
                    sensorNames.add(realTimeData.getData().getSmartbeeNames().get(c));
                    sensorAdapter.notifyDataSetChanged();
                    // The new set starts with no entries, so it takes the fill branch below and
                    // joins the chart data there.
                    set = createDataSet();
                }

                // && binds tighter than ||: a set shows when it is a prototype 1 or 37 stream with
                // all sensors picked, or when it is the picked sensor.
                if ((s.getSensorPrototype() == 1 || s.getSensorPrototype() == 37) && selectedSensor == -1 || c == selectedSensor) {
                    set.setLabel(realTimeData.getData().getSmartbeeNames().get(c));

                    // Only the unit "Watts" gives a W axis; any other unit labels it C°, and the
                    // last visible set decides.
                    if (!s.getUnit().equals("Watts")) {
                        lineChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("C°"));
                    } else {
                        lineChart.getAxisLeft().setValueFormatter(new UnitAxisFormatter("W"));
                    }
                    set.setDrawValues(true);
                    set.setVisible(true);
                } else {
                    set.setDrawValues(false);
                    set.setVisible(false);
                    set.setLabel("");
                }



                if (set.getEntryCount() > 1) {
                    // Already filled: append only the latest value
                    if (!skip) {
                        // The x label is the entry index as text.
                        data.addXValue(set.getEntryCount() + "");
                        skip = true;
                    }

                    float latestValue = 0;

                    // An empty stream appends 0.
                    if (s.getStream().size() != 0)
                        latestValue = s.getStream().get(s.getStream().size() - 1).getValue();

                    // Peaks are cast to int, so 812.7 counts as 812.
                    if ((selectedSensor == -1 || realTimeData.getData().getStreams().indexOf(s) == selectedSensor) && peakValue < latestValue)
                        peakValue = (int) latestValue;
                    set.addEntry(new Entry(latestValue <= 0 ? 0 : latestValue, set.getEntryCount()));
                } else {

                    // Pad shorter streams with zeros so all sets line up
                    if (maxSize > s.getStream().size()) {
                        // Padding goes before the stream's own points, so a stream 3 short of
                        // maxSize starts with 3 zero entries.
                        for (int diff = 0; diff < maxSize - s.getStream().size(); diff++) {
                            set.addEntry(new Entry(0, set.getEntryCount()));

                            if (data.getXVals().size() <= 0)
                                data.addXValue(set.getEntryCount() + "");
                        }
                    }

                    int pointIndex = 0;
                    for (RealTimeParse.Stream point : s.getStream()) {

                        // Non-positive points take last_kw, which is reset to 0 after each point,
                        // so they plot as 0.
                        set.addEntry(new Entry(point.getValue() <= 0 ? last_kw : point.getValue(), set.getEntryCount()));
                        last_kw = point.getValue() <= 0 ? last_kw : point.getValue();
                        // An x value is added only while there are no more labels than pointIndex,
                        // so the longest set creates the labels and the others reuse them.
                        if (data.getXVals().size() <= pointIndex)
                            data.addXValue(set.getEntryCount() + "");
                        pointIndex++;
                        if ((selectedSensor == -1 || realTimeData.getData().getStreams().indexOf(s) == selectedSensor) && peakValue < point.getValue())
                            peakValue = (int) point.getValue();
                        last_kw = 0;

                    }


                    // Sets filled in this branch are added to the chart data here.
                    data.addDataSet(set);

                }

                // The axis grows when the peak comes within 10 of it: a peak of 800 over a max of
                // 50 gives 900, a peak of 1500 gives 3500.
                if (lineChart.getAxisLeft().getAxisMaxValue() < peakValue + 10)
                    lineChart.getAxisLeft().setAxisMaxValue(peakValue > 1000 ? peakValue + 2000 : peakValue + 100);


                try {

                    // Sum the latest positive power readings for the arc gauge
                    if (s.getSensorPrototype() == 1 || s.getSensorPrototype() == 37) {
                        // Reads the last point of stream c, which is s; an empty stream throws, is
                        // only printed, and adds nothing.
                        float lastReading = realTimeData.getData().getStreams().get(c).getStream().get(realTimeData.getData().getStreams().get(c).getStream().size() - 1).getValue();
                        last_kw = 0;
                        // Only positive readings add to consumo_temp.
                        if (lastReading > 0)
                            consumo_temp += realTimeData.getData().getStreams().get(c).getStream().get(realTimeData.getData().getStreams().get(c).getStream().size() - 1).getValue();

                    } else {

                        last_kw = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                lineChart.notifyDataSetChanged();


                // The view spans at most 4 x positions and scrolls to 5 before the end, so with 20
                // labels it starts at index 15 and shows 15 to 19.
                lineChart.setVisibleXRangeMaximum(4);
                lineChart.moveViewToX(data.getXValCount() - 5);

                c++;
            }


            // new BigDecimal(float) takes the float's exact binary value; HALF_UP to two
            // decimals trims it before it goes back to float.
            BigDecimal bd = new BigDecimal(consumo_temp);
            bd = bd.setScale(2, RoundingMode.HALF_UP);

            // The rounded text parses back to a float; 1234.567 becomes 1234.57.
            float totalPower = Float.parseFloat(bd.toString());
            // The gauge max grows to the total plus 1000 when exceeded, so 2500 over a max of 2000
            // sets 3500; here it only grows.
            if (totalPower > arcProgress.getMax())
                arcProgress
                        .setMax((int) totalPower + 1000);

            arcProgress.setProgress(totalPower);

        }


    }

    /**
     * New set with a random opaque colour, a filled area and solid circles of size 3; the null
     * entry list starts it empty, and updateRealTime adds the points and the label.
     */
    private LineDataSet createDataSet() {
        int r, g, b;
        Random random = new Random();
        r = random.nextInt(256);
        g = random.nextInt(256);
        b = random.nextInt(256);
        int color = Color.argb(255, r, g, b);

        LineDataSet set = new LineDataSet(null, "");
        styleDataSet(set, color);
        set.setLineWidth(2f);
        set.setCircleSize(3f);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        return set;
    }


    /**
     * Handles local broadcasts carrying a RealTime_upd under "msg": its first stream point is
     * appended to every stream with the same sensor id, then updateRealTime appends that latest
     * value to each filled set. Any failure, such as realTimeData still null, drops the message.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        public UpdateReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RealTime_upd msg = (RealTime_upd) intent.getSerializableExtra("msg");
            try {
                for (RealTimeParse.Streams rs : realTimeData.getData().getStreams()) {
                    if (rs.getSensorId() == msg.getData().getSensor_id()) {
                        // Only element 0 of the message's streams is used.
                        rs.getStream().add(msg.getData().getStreams()[0]);

                    }
                }
                updateRealTime();
            } catch (Exception e) {
            }

        }
    }


}
