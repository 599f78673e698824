/*
 * Robolectric tests of the charts section, opened as section 6 of the main screen, while the stub
 * server supplies the meter's stored readings. setUp fixes the default time zone and a system
 * property that makes a spinner selection fire once; tearDown restores both and closes the gate
 * channel if a test opened one. Helpers add a second meter that has no stored readings, wait until
 * the sensor spinner lists the meters, and read a bar chart's first value by reflection. Many
 * steps poll, because data loads and spinner listeners arrive only after asynchronous replies and
 * layouts.
 */
package it.evvaria.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.devices.IotFlows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubApiServer;

/** The charts section (real time, a sensor's days and hours, stored months) and a month's export. */
@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {

    /**
     * Saved by setUp and restored by tearDown, because TimeZone.setDefault is JVM-wide and would
     * otherwise leak into later tests.
     */
    TimeZone zone;
    /**
     * Null unless a test subscribed, hence the null check in tearDown.
     */
    GateCommands gate;
    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        // A selection fires once, from the spinner's layout, as on a device (Robolectric's own also fires it at
        // once: twice, and the sensor's second load could reset the month the test picked).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome")); // the phone's, where the meter is
        // Granted on the shadow application before any screen starts, so code checking this
        // permission finds it held.
        shadowOf((Application) JobSupport.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (gate != null) gate.close();
        TimeZone.setDefault(zone);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void liveSensorDaysAndMonthsShownAndAMonthExported() throws Exception {
        Main_mybees main = IotFlows.openSection(6);
        View charts = IotFlows.content(main).getView();
        Spinner sensors = (Spinner) charts.findViewById(R.id.spinner3);
        // A count of 2 means one meter plus one other entry at position 0, which is why the meter
        // is read at position 1.
        JobSupport.waitFor(() -> sensors.getCount() == 2);
        assertEquals("Contatore energia", sensors.getItemAtPosition(1));
        ArcProgress gauge = (ArcProgress) charts.findViewById(R.id.arc_progress);
        // The gauge maximum is the latest reading plus 1000, so the seeded 950 gives 1950.
        assertEquals(950 + 1000, gauge.getMax());
        // The meter's new reading, reported by the gate, moves the live gauge.
        gate = GateCommands.open().subscribe();
        // A type-4 message with a stream for sensor 402; the new value 2100 raises the maximum to
        // 3100 with no wait in between.
        gate.deliver("{\"message_type\":4,\"data\":{\"sensor_id\":402,\"stream\":[{\"timestamp\":1706864880000,\"value\":2100}]}}");
        assertEquals(2100 + 1000, gauge.getMax());

        sensors.setSelection(1);
        // The sensor's days load asynchronously, and the day label stays empty until they arrive.
        JobSupport.waitFor(() -> !text(charts, R.id.textViewday).isEmpty());
        assertEquals("1/2-2/2", text(charts, R.id.textViewday));
        assertEquals("4.91 KWh", text(charts, R.id.textViewconsumi_reali));
        Spinner months = (Spinner) charts.findViewById(R.id.spinner_years);
        assertEquals(2, months.getCount());
        assertTrue(charts.findViewById(R.id.card_view1).isShown());
        // The month list's first layout gives it the listener that loads a month.
        JobSupport.waitFor(() -> months.getChildCount() > 0 && !months.isLayoutRequested());

        // Picking the second month reloads the days, which then span 30/1-31/1 with 5.09 KWh.
        months.setSelection(1);
        JobSupport.waitFor(() -> text(charts, R.id.textViewday).equals("30/1-31/1"));
        assertEquals("5.09 KWh", text(charts, R.id.textViewconsumi_reali));

        charts.findViewById(R.id.fab_export).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The months run from zero, as month "0" of 2024 is sent for the 30/1-31/1 selection.
        assertEquals("0", request.getStringExtra("month"));
        assertEquals("2024", request.getStringExtra("year"));
        // Starts the requested export activity; tapping its first list entry queues a download and
        // finishes the activity.
        Activity export = IotFlows.startRequested(main);
        IotFlows.clickItem((ListView) export.findViewById(R.id.listView), 0);
        assertTrue(export.isFinishing());

        DownloadManager downloads = (DownloadManager) export.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the last queued request, the one this export just added.
        ShadowDownloadManager.ShadowRequest csv = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
        // what the download manager fetches
        HttpURLConnection get = (HttpURLConnection) new URL(csv.getUri().toString()).openConnection();
        // Copies the request's headers so the fetch matches what the download manager would send.
        for (Pair<String, String> header : csv.getRequestHeaders()) get.setRequestProperty(header.first, header.second);
        assertEquals(200, get.getResponseCode());
        String file;
        try (InputStream in = get.getInputStream()) {
            file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The CSV has a "time;Wh" header, and its first row is 2024-01-30T00:00 with 300.
        assertTrue(file, file.startsWith("time;Wh\n2024-01-30T00:00;300\n"));
        // split drops the trailing empty string, so 9 is the header plus eight data rows.
        assertEquals(1 + 8, file.split("\n").length);
    }

    /** The stored meters; the seed has one. */
    JsonArray meters() {
        // Gson hands back the array held in the user record, so adding to it changes what the
        // server answers.
        return server.userByEmail("mario.rossi@example.com").getAsJsonObject("energy").getAsJsonArray("channels");
    }

    /** A second meter with live readings only: nothing stored, so it lists no month. */
    void addLiveOnlyMeter() {
        // Holds the server's monitor while copying and appending, so code that also locks the
        // server never sees the array half changed.
        synchronized (server) {
            // deepCopy leaves the seed meter untouched; the copy gets new ids and an empty
            // readings object, so it has no stored months.
            JsonObject meter = meters().get(0).getAsJsonObject().deepCopy();
            meter.addProperty("id", 502);
            meter.addProperty("sensor_id", 403);
            meter.addProperty("aggregator_id", 9002);
            meter.addProperty("bee_name", "Contatore garage");
            meter.add("readings", new JsonObject());
            meters().add(meter);
        }
    }

    /** The charts section, once the live data has listed the meters. */
    static View openCharts(Main_mybees main, int sensors) {
        View charts = IotFlows.content(main).getView();
        // sensors + 1, because the spinner lists one entry besides the meters.
        JobSupport.waitFor(() -> ((Spinner) charts.findViewById(R.id.spinner3)).getCount() == sensors + 1);
        return charts;
    }

    @SuppressWarnings("unchecked")
    static float firstBar(BarChart chart) {
        try {
            // Reads the private "entries" field of the chart library's DataSet; if that field is
            // absent, the test fails with an AssertionError.
            Field entries = DataSet.class.getDeclaredField("entries");
            entries.setAccessible(true);
            // Only the first entry of data set 0 is read, through getVal.
            return ((List<BarEntry>) entries.get(chart.getData().getDataSetByIndex(0))).get(0).getVal();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pickingASensorAddsOneLivePointToEachLine() {
        addLiveOnlyMeter();
        View charts = openCharts(IotFlows.openSection(6), 2);
        LineChart line = (LineChart) charts.findViewById(R.id.chart_line);
        // Records each line's point count before the pick, so the check after it is relative.
        int first = line.getData().getDataSetByIndex(0).getEntryCount();
        int second = line.getData().getDataSetByIndex(1).getEntryCount();

        ((Spinner) charts.findViewById(R.id.spinner3)).setSelection(1);
        // The export button becoming visible marks the sensor's load as finished.
        JobSupport.waitFor(() -> charts.findViewById(R.id.fab_export).getVisibility() == View.VISIBLE);
        assertEquals(first + 1, line.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(second + 1, line.getData().getDataSetByIndex(1).getEntryCount());
    }

    @Test
    public void aSensorWithoutMonthsOpensAndExportsNothingBeforeOrAfterItsLoad() throws Exception {
        addLiveOnlyMeter();
        Main_mybees main = IotFlows.openSection(6);
        View charts = openCharts(main, 2);
        CountDownLatch answer = new CountDownLatch(1);
        // Keeps the original handler so the wrapper can delegate to it and the finally block can
        // put it back.
        StubApiServer.Handler load = server.handler("getmyenergydata");
        server.api("getmyenergydata", r -> {
            // Holds back each reply until the latch opens or 10 s pass, so the test can act while
            // the load is still in flight.
            answer.await(10, TimeUnit.SECONDS);
            return load.handle(r);
        });
        try {
            ((Spinner) charts.findViewById(R.id.spinner3)).setSelection(2);
            JobSupport.waitFor(() -> charts.findViewById(R.id.fab_export).getVisibility() == View.VISIBLE);
            while (shadowOf(main).getNextStartedActivityForResult() != null) ;  // the start's permission requests
            charts.findViewById(R.id.fab_export).performClick();
            // Export pressed during the load starts nothing.
            assertNull(shadowOf(main).peekNextStartedActivityForResult());
        } finally {
            // Releasing the latch and restoring the handler in finally keeps the server answering
            // even if an assertion failed.
            answer.countDown();
            server.api("getmyenergydata", load);
        }
        // A hidden loader marks the end of the load; with no months listed, export still starts
        // nothing.
        JobSupport.waitFor(() -> charts.findViewById(R.id.loader).getVisibility() == View.GONE);
        assertEquals(0, ((Spinner) charts.findViewById(R.id.spinner_years)).getCount());
        charts.findViewById(R.id.fab_export).performClick();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void theCostBarsTakeTheMetersPriceInTheCurrencyOfTheAxis() throws Exception {
        // The price is set on the seed meter before the section opens, so the first load already
        // includes it.
        meters().get(0).getAsJsonObject().addProperty("pricePerWatt", 0.30);
        View charts = openCharts(IotFlows.openSection(6), 1);
        ((Spinner) charts.findViewById(R.id.spinner3)).setSelection(1);
        JobSupport.waitFor(() -> !text(charts, R.id.textViewday).isEmpty());
        BarChart week = (BarChart) charts.findViewById(R.id.chartweek);
        assertEquals(2.25f, firstBar(week), 0.001f);  // 1 February: 2250 Wh
        Spinner currency = (Spinner) charts.findViewById(R.id.spinner4);
        Spinner view = (Spinner) charts.findViewById(R.id.spinner_change_data);
        // Both spinners need their first layout before a selection reaches their listeners, as
        // with the months spinner.
        JobSupport.waitFor(() -> currency.getChildCount() > 0 && !currency.isLayoutRequested()
                && view.getChildCount() > 0 && !view.isLayoutRequested());
        currency.setSelection(1);
        // Waits until the "$" choice is applied and laid out, so the view change below uses the
        // new currency.
        JobSupport.waitFor(() -> "$".equals(currency.getSelectedItem()) && !currency.isLayoutRequested());

        view.setSelection(1);
        // Switching the view spinner to index 1 recomputes the bars, so the test waits until the
        // first value moves off 2.25.
        JobSupport.waitFor(() -> firstBar(week) != 2.25f);
        // 2.25 KWh at 0.30 a KWh, divided by the USDEUR quote 0.92
        assertEquals(0.73f, firstBar(week), 0.001f);
    }
}
