/*
 * Exercises the actuator list against a signed-in stub server: the long-press options, the intents
 * a tap starts, a filtered view, and the reloads that follow when an editor returns. open builds
 * the list with a given intent and waits for its asynchronously loaded adapter. title renders a
 * row through the adapter. longPress calls the long-click listener directly and returns the
 * options dialog it shows. Server state is read back through actuators(). One test swaps the
 * stub's reload handler for an error reply and restores it in a finally block.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** The actuator list: duplicate, delete, open an actuator or a group, show one bee's actuators. */
@RunWith(RobolectricTestRunner.class)
public class Add_ActuatorsTest {

    private StubApiServer server;
    private Add_Actuators activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Add_Actuators.class, intent).setup().get();
        list = activity.findViewById(R.id.listView1);
        JobSupport.waitFor(() -> list.getAdapter() != null);
    }

    private String title(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    private AlertDialog longPress(int position) {
        // Calling the listener skips touch handling; the view is null and the position also serves
        // as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JsonArray actuators() {
        return StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuators");
    }

    @Test
    public void duplicatesDeletesAndOpensActuators() {
        open(new Intent());
        // The unfiltered fixture has five rows, with the group "Soggiorno" at position 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Lampada", title(1));

        // The positive button duplicates; the copy is appended as row 5 under the same name.
        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // duplicate
        JobSupport.waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("Lampada", title(5));
        // Read from the server, so the deletion below can be checked against the copy's own id.
        JsonElement copyId = actuators().get(actuators().size() - 1).getAsJsonObject().get("id");

        longPress(5).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // delete the copy
        JobSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        // find returns null once no stored actuator has that id.
        assertNull(StubApiServer.find(actuators(), "id", copyId));

        list.performItemClick(null, 0, 0);  // "Luce"
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Edit_Actuator_Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(201, edit.getIntExtra("id", 0));
        assertEquals("1", edit.getStringExtra("actuator_type"));
        // These are the extras the editor receives: the id, the type as a string, the pref flag
        // and the device names.
        assertTrue(edit.getBooleanExtra("pref", false));
        assertArrayEquals(new String[]{"Telefono Mario", "Tablet"}, edit.getStringArrayExtra("name_devices"));

        list.performItemClick(null, 4, 4);  // the group "Soggiorno"
        Intent group = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActuatorGroup.class.getName(), group.getComponent().getClassName());
        assertEquals(205, group.getIntExtra("id", 0));
        // A group's members travel as a JSON string, which here includes actuator 202.
        assertTrue(group.getStringExtra("actuators").contains("\"id\":202"));
    }

    @Test
    public void aBeesButtonsShowOnlyItsActuatorsAndAnEditReloadsThem() {
        // With the filter extra, the list shows only one bee's actuators, three rows here.
        open(new Intent().putExtra("filter", 101));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Lampadina RGB", title(2));

        list.performItemClick(null, 2, 2);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The stored name is changed directly, so the new title can only come from the reload that
        // the result triggers.
        StubApiServer.find(actuators(), "id", new JsonPrimitive(203)).addProperty("name", "Lampadina");  // as the editor saves it
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());
        JobSupport.waitFor(() -> "Lampadina".equals(title(2)));
    }

    @Test
    public void aReloadTheServerRefusesKeepsTheListShown() {
        open(new Intent());
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        StubApiServer.Handler reload = server.handler("getremotecontroldevices");
        // A 200 reply whose body carries status 1 and an error message; the list reports it with
        // the erroreoper toast.
        server.api("getremotecontroldevices", r -> StubApiServer.Reply.json(200, new JsonParser().parse("{\"status\":1,\"error\":{\"message\":\"busy\"}}")));
        try {
            shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());
            JobSupport.waitFor(() -> activity.getString(R.string.erroreoper).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored even if the wait throws, so the stub goes on serving the normal list.
            server.api("getremotecontroldevices", reload);
        }
        // The refused reload leaves the earlier rows in place.
        assertEquals("Luce", title(0));
    }

    @Test
    public void aGroupCanBeDeletedThoughNotDuplicated() {
        open(new Intent());
        AlertDialog options = longPress(4);
        // A group's options dialog hides the duplicate button, but delete still removes the group
        // and takes the count from five to four.
        assertEquals(false, options.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JobSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        assertNull(StubApiServer.find(actuators(), "id", new JsonPrimitive(205)));
    }
}
