/*
 * Tests the IoT bee section through the IotFlows helpers. A test opens a section of the main
 * screen, builds each activity the previous one asked to start, and hands results back by hand.
 * The main-screen test adds a bee through the type list and its form, renames one through a dialog
 * and deletes one, checking the stub server after each step. The other two tests start
 * Container_Activity with picking extras, as a scenario form would. They check that a row's delete
 * removes that row's own bee, and that a bee added while picking comes back as the picked sensor.
 */
package it.evvaria.devices;

import static it.evvaria.devices.IotFlows.content;
import static it.evvaria.devices.IotFlows.returnResult;
import static it.evvaria.devices.IotFlows.row;
import static it.evvaria.devices.IotFlows.startRequested;
import static it.evvaria.devices.IotFlows.last;
import static it.evvaria.devices.IotFlows.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.find;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import stubserver.StubApiServer;

/** The IoT bees section of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SmartBeeListFragmentTest {

    /**
     * Set anew by JobSupport.signedIn before each test; the tests read the user's bees from it.
     */
    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    /**
     * Looks inside whatever fragment content() returns, so the same lookup serves both the main
     * screen and the picker.
     */
    static ListView rows(Activity main) {
        return (ListView) content(main).getView().findViewById(R.id.listviewpull);
    }

    @Test
    public void iotBeesListedAddedByTypeRenamedAndDeleted() {
        // Section 5 of the main screen lists five bees for the seeded account.
        Main_mybees main = IotFlows.openSection(5);
        ListView list = rows(main);
        JobSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(5, list.getAdapter().getCount());

        // add: the types the account may create, the time bee's form, back to a reloaded list
        shadowOf(main).clickMenuItem(R.id.add);
        // startRequested builds the activity the given one asked to start. The add flow therefore
        // runs main, then the type list, then the time bee's form.
        Activity types = startRequested(main);
        ListView typeList = (ListView) types.findViewById(R.id.listView1);
        // Waits until the type list holds its four types.
        JobSupport.waitFor(() -> typeList.getAdapter().getCount() == 4);
        IotFlows.clickItem(typeList, 0);
        Activity form = startRequested(types);
        ((EditText) form.findViewById(R.id.editText1)).setText("Irrigazione");
        shadowOf(form).clickMenuItem(R.id.save_edit);
        // Results go back innermost first: the form's result to the type list, then the type
        // list's result to main.
        returnResult(types, form);
        returnResult(main, types);
        // Six rows after the add, one more than at the start.
        JobSupport.waitFor(() -> rows(main).getAdapter().getCount() == 6);
        row(rows(main), "Irrigazione");

        // rename (a page bee): the dialog's name goes to the server
        ((SwipeLayout) row(rows(main), "Pizzeria da Mario").findViewById(R.id.swipe)).getSurfaceView().performClick();
        // The rename dialog is whatever tapping the swipe row's surface view opened last.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Pizzeria Mario");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server copy of bee 203 until its name changes.
        JobSupport.waitFor(() -> "Pizzeria Mario".equals(find(coll(user(server), "smartbees"), "id", new JsonPrimitive(203)).get("name").getAsString()));

        // delete
        row(rows(main), "Sveglia").findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed on the server first, then on the reloaded list, which is back to
        // five rows.
        JobSupport.waitFor(() -> find(coll(user(server), "smartbees"), "id", new JsonPrimitive(201)) == null);
        JobSupport.waitFor(() -> rows(main).getAdapter().getCount() == 5);
    }

    /** Picking lists one row per matching sensor, so a row's delete must remove that row's own bee. */
    @Test
    public void deletingAPickedRowRemovesThatRowsBee() {
        // Picking extras: a screen type, the accepted sensor types and the selected sensor ids.
        // They are given as a scenario form would give them.
        Intent pick = new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 131)
                .putIntegerArrayListExtra("sensor_type", new ArrayList<>(Arrays.asList(5, 12)))
                .putIntegerArrayListExtra("id_sensors", new ArrayList<>(Arrays.asList(12)));
        Activity picker = Robolectric.buildActivity(Container_Activity.class, pick).setup().get();
        JobSupport.waitFor(() -> rows(picker).getAdapter() != null);
        // The row labelled Ufficio must delete bee 302 while bee 301 stays, so a row cannot act on
        // a neighbour's bee.
        row(rows(picker), "Ufficio").findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> find(coll(user(server), "smartbees"), "id", new JsonPrimitive(302)) == null);
        assertTrue(find(coll(user(server), "smartbees"), "id", new JsonPrimitive(301)) != null);
    }

    /** A scenario form picks a sensor here; a bee added meanwhile comes back as the form reads a pick. */
    @Test
    public void aBeeAddedWhilePickingComesBackAsThePickedSensor() throws Exception {
        Intent pick = new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 131)
                .putIntegerArrayListExtra("sensor_type", new ArrayList<>(Arrays.asList(5)))
                .putIntegerArrayListExtra("id_sensors", new ArrayList<>(Arrays.asList(5)));
        Activity picker = Robolectric.buildActivity(Container_Activity.class, pick).setup().get();
        ListView list = rows(picker);
        JobSupport.waitFor(() -> list.getAdapter() != null);
        // With these extras exactly one row is listed.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(picker).clickMenuItem(R.id.add);
        Activity types = startRequested(picker);
        ListView typeList = (ListView) types.findViewById(R.id.listView1);
        JobSupport.waitFor(() -> typeList.getAdapter().getCount() == 4);
        IotFlows.clickItem(typeList, 0);
        Activity form = startRequested(types);
        ((EditText) form.findViewById(R.id.editText1)).setText("Irrigazione");
        shadowOf(form).clickMenuItem(R.id.save_edit);
        returnResult(types, form);
        returnResult(picker, types);

        // Returning from the add makes the picker finish with the new bee as its result, instead
        // of staying on the list.
        assertTrue(picker.isFinishing());
        // The result is a JSON string under "data"; the first additionalData entry describes the
        // picked sensor.
        JSONObject picked = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("data")).getJSONArray("additionalData").getJSONObject(0);
        assertEquals("Irrigazione", picked.getString("name"));
        assertEquals("Data e ora", picked.getString("sensor_name"));
        JsonObject bee = last(coll(user(server), "smartbees"));
        // The picked id is the new bee's first sensor id, not the bee's own id.
        assertEquals(bee.getAsJsonArray("sensors").get(0).getAsJsonObject().get("id").getAsInt(), picked.getInt("id"));
    }
}
