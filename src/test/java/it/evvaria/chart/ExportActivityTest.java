/*
 * One Robolectric test opens the export screen with the month extras the charts section sends,
 * then picks the third list entry. It waits for a dialog and checks that the dialog is showing and
 * the activity stays open rather than finishing.
 */
package it.evvaria.chart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import it.evvaria.JobSupport;
import it.evvaria.activity.R;
import it.evvaria.devices.IotFlows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Export: the Drive choice, whose Android API Google no longer serves (a stand-in that fails to connect). */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Before
    public void setUp() throws Exception {
        JobSupport.signedIn();
    }

    @Test
    public void exportOnDriveStopsAtPlayServicesErrorDialog() {
        // These extras mirror what the charts section passes for month "0" of 2024 and aggregate
        // "9001".
        Intent month = new Intent(JobSupport.context(), ExportActivity.class).putExtra("name", "Contatore energia")
                .putExtra("month", "0").putExtra("year", "2024").putExtra("aggregate_id", "9001");
        Activity export = Robolectric.buildActivity(ExportActivity.class, month).setup().get();
        // Index 2 is the third entry, the one this test follows.
        IotFlows.clickItem((ListView) export.findViewById(R.id.listView), 2);
        // The dialog appears only after the failed connection is reported, so the test polls for
        // it.
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(export.isFinishing());
    }
}
