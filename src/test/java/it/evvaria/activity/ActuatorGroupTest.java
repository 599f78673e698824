/*
 * Drives the actuator list and the group editor in Robolectric against a signed-in stub server,
 * then checks both the stored group and what the screens show. setUp builds the list and waits for
 * its adapter, because the rows load asynchronously. Each test starts the editor from the intent
 * the list launched and ends with save, which requires an OK result. Separately built activities
 * do not pass results to each other, so the create test hands the editor's result back to the list
 * by hand.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.utils.MultiSelectSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubApiServer;

/** Actuator groups ("stanze"), created and edited from the actuator list (createActuatorsGroup). */
@RunWith(RobolectricTestRunner.class)
public class ActuatorGroupTest {

    private StubApiServer server;
    private Add_Actuators list;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        list = Robolectric.buildActivity(Add_Actuators.class).setup().get();
        rows = list.findViewById(R.id.listView1);
        JobSupport.waitFor(() -> rows.getAdapter() != null);
    }

    /**
     * Takes the loading dialog as soon as the editor is set up, so the wait follows that dialog
     * and not a later one; the member choices can be used only once it closes.
     */
    private ActuatorGroup start(Intent intent) {
        ActuatorGroup group = Robolectric.buildActivity(ActuatorGroup.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();  // shown while the actuators load
        JobSupport.waitFor(() -> !loading.isShowing());
        return group;
    }

    /** Opens the members' dialog and ticks or unticks the given rows. */
    private void toggle(ActuatorGroup group, int... positions) {
        group.findViewById(R.id.group_actuators).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each click flips one multi-choice row, so passing the same position twice leaves it as
        // it was.
        for (int p : positions) shadowOf(dialog).clickOnItem(p);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work, so whatever the confirm posted is applied before the
        // caller reads the selection or saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(ActuatorGroup group) {
        shadowOf(group).clickMenuItem(R.id.save_edit);
        // Saving is asynchronous: the editor finishes only after the request returns, and its
        // result code must then be RESULT_OK.
        JobSupport.waitFor(group::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
    }

    private static List<Integer> ids(JsonArray members) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement m : members) ids.add(m.getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    private JsonArray actuators() {
        return StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuators");
    }

    @Test
    public void createsAGroupThatTheListThenShows() {
        shadowOf(list).clickMenuItem(R.id.add);
        Intent create = shadowOf(list).getNextStartedActivityForResult().intent;
        ActuatorGroup group = start(create);
        ((EditText) group.findViewById(R.id.editText1)).setText("Cucina");
        toggle(group, 0, 1);  // "Luce", "Lampada"
        save(group);

        // The new group is appended, so it is the last element of the stored collection.
        JsonObject created = actuators().get(actuators().size() - 1).getAsJsonObject();
        assertEquals("Cucina", created.get("name").getAsString());
        assertEquals(List.of(201, 202), ids(created.getAsJsonArray("actuators")));

        // The list reloads only when it gets the editor's result, which Robolectric does not route
        // between the two activities on its own.
        shadowOf(list).receiveResult(create, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        // Five rows before, plus the new group, gives six, with "Cucina" at position 5.
        JobSupport.waitFor(() -> rows.getAdapter().getCount() == 6);
        assertEquals("Cucina", ((TextView) rows.getAdapter().getView(5, null, rows).findViewById(R.id.textView1)).getText());
    }

    @Test
    public void editingAGroupStartsFromItsListedMembers() {
        rows.performItemClick(null, 4, 4);  // "Soggiorno": "Lampada" and "Sirena", which this list does not offer
        ActuatorGroup group = start(shadowOf(list).getNextStartedActivityForResult().intent);
        MultiSelectSpinner members = group.findViewById(R.id.group_actuators);
        // Only "Lampada" at index 1 is ticked, because "Sirena" has no row to tick.
        assertEquals(List.of(1), members.getSelectedIndicies());
        assertEquals("Soggiorno", ((EditText) group.findViewById(R.id.editText1)).getText().toString());

        toggle(group, 2);  // add "Lampadina RGB"
        save(group);
        JsonObject soggiorno = StubApiServer.find(actuators(), "id", new JsonPrimitive(205));
        // After the save, "Sirena" is gone: the stored members are only the ticked 202 and the
        // added 203.
        assertEquals(List.of(202, 203), ids(soggiorno.getAsJsonArray("actuators")));
    }
}
