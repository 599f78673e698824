/*
 * Drives the time bee form (Container_Activity started with type 5) against a fresh stub API
 * server per test. One test opens an existing bee from the smart-bee list, edits and saves it;
 * another builds the form directly and checks that a save needs a name and at least one day; the
 * last deletes a bee through a confirm dialog. Results are checked in the signed-in user's stored
 * smartbees and in the form's result code. The tests rely on the store holding bee 201, named
 * Sveglia, set at 7:30.
 */
package it.evvaria.devices;

import static it.evvaria.devices.IotFlows.returnResult;
import static it.evvaria.devices.IotFlows.row;
import static it.evvaria.devices.IotFlows.startRequested;
import static it.evvaria.devices.IotFlows.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.find;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TimePicker;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** Time bee: the day-and-time form (saveSmartBeeType5). */
@RunWith(RobolectricTestRunner.class)
public class DateTimeFragmentTest {

    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    JsonObject bee(int id) {
        // Looks a bee up by numeric id in the signed-in user's stored smartbees; the delete test
        // expects null once it is gone.
        return find(coll(user(server), "smartbees"), "id", new JsonPrimitive(id));
    }

    @Test
    public void timeBeeOpenedFromTheListChangedAndSaved() {
        Main_mybees main = IotFlows.openSection(5);
        // The list fills asynchronously from the server; clicking before the adapter exists would
        // find no row.
        JobSupport.waitFor(() -> SmartBeeListFragmentTest.rows(main).getAdapter() != null);
        ((SwipeLayout) row(SmartBeeListFragmentTest.rows(main), "Sveglia").findViewById(R.id.swipe)).getSurfaceView().performClick();
        // The form is the activity that the row click asked Main_mybees to start.
        Activity form = startRequested(main);

        TimePicker time = (TimePicker) form.findViewById(R.id.timePicker1);
        assertEquals("Sveglia", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
        // The form is prefilled from the stored bee: 7:30.
        assertEquals(7, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());
        // Only the hour changes, so the saved minute must still be 30.
        time.setCurrentHour(6);
        GridView days = (GridView) form.findViewById(R.id.gridView1);
        IotFlows.clickItem(days, 0); // Sunday on
        IotFlows.clickItem(days, 5); // Friday off
        shadowOf(form).clickMenuItem(R.id.save_edit);
        // The save has reached the store by the time the result is returned, because the checks
        // below read it without waiting.
        returnResult(main, form);

        JsonObject saved = bee(201).getAsJsonObject("instance_data");
        assertEquals(6, saved.get("hour").getAsInt());
        assertEquals(30, saved.get("minute").getAsInt());
        // Grid position 0, turned on, and position 5, turned off, appear as the first 1 and the
        // sixth 0 of the seven stored entries.
        assertEquals("[1,1,1,1,1,0,0]", saved.get("day_of_week").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    Activity open(Intent extras) {
        // Extra type 5 selects the time bee form; setClass points the intent at Container_Activity
        // whatever the caller passed.
        return Robolectric.buildActivity(Container_Activity.class, extras.setClass(JobSupport.context(), Container_Activity.class).putExtra("type", 5)).setup().get();
    }

    @Test
    public void aNameAndADayAreNeededBeforeSaving() {
        // The count taken before the saves proves that neither refused save created a bee.
        int bees = coll(user(server), "smartbees").size();
        Activity form = open(new Intent());
        shadowOf(form).clickMenuItem(R.id.save_edit);
        // A save with an empty name is refused with an error on the name field.
        assertNotNull(((EditText) form.findViewById(R.id.editText1)).getError());

        ((EditText) form.findViewById(R.id.editText1)).setText("Sveglia 2");
        GridView days = (GridView) form.findViewById(R.id.gridView1);
        for (int d = 0; d < 7; d++) // today comes preselected: clear every day
            if (((DateTimeFragment) IotFlows.content(form)).selectedDays.get(d) == 1) IotFlows.clickItem(days, d);
        shadowOf(form).clickMenuItem(R.id.save_edit);
        assertEquals(form.getString(R.string.msgday), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The no-day toast, a form still open and an unchanged count together show that nothing
        // was sent.
        assertEquals(bees, coll(user(server), "smartbees").size());
    }

    @Test
    public void deletingTheTimeBeeAsksFirstThenRemovesIt() {
        // An id, given as the string "201", opens the form on an existing bee, so the delete
        // action acts on it.
        Activity form = open(new Intent().putExtra("name", "Sveglia").putExtra("id", "201").putExtra("is_attached", false));
        shadowOf(form).clickMenuItem(R.id.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete menu only asks; the bee is still stored until the dialog is confirmed.
        assertNotNull(bee(201));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes asynchronously, so the store is checked only once the form finishes.
        JobSupport.waitFor(form::isFinishing);
        assertNull(bee(201));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }
}
