/*
 * Exercises the grid of starred actuators in New_Actuators_activity against the stub server and a
 * GateCommands channel that records the commands sent to the gate and lets the test deliver gate
 * messages. open() builds the activity and waits until the grid has drawn one child per adapter
 * item; cell() idles the main looper before reading a child so posted updates are drawn, and tap()
 * clicks through it. The actuator rows stored on the stub are edited directly to match the relay's
 * state, which the screen's later status check reads.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.command.CommandRecorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubApiServer;

/** The grid of starred actuators: toggle and pulse through the gate, status poll, delete. */
@RunWith(RobolectricTestRunner.class)
public class New_Actuators_activityTest {

    private StubApiServer server;
    /**
     * Subscribed in setUp and closed in tearDown; await is passed the running count of commands
     * sent in the test, 1 to 4 in the first test.
     */
    private GateCommands commands;
    private New_Actuators_activity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        commands = GateCommands.open().subscribe();
    }

    @After
    public void tearDown() {
        commands.close();
    }

    private void open() {
        activity = Robolectric.buildActivity(New_Actuators_activity.class).setup().get();
        grid = activity.findViewById(R.id.gridView1);
        // Both the adapter and all its child views are awaited, since the adapter arrives after
        // the load and the cells are laid out after that.
        JobSupport.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
    }

    private View cell(int position) {
        // Idling first runs whatever the screen posted, so the child reflects the latest state,
        // such as a spinner hidden after an acknowledgement.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position);
    }

    private void tap(int position) {
        // The position is passed as both position and row id.
        grid.performItemClick(cell(position), position, position);
    }

    /**
     * A cell's progress bar is visible while its command waits for confirmation.
     */
    private boolean spinning(int position) {
        return cell(position).findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the actuator by id straight from the stub user's collection; it returns null once the
     * actuator is deleted.
     */
    private JsonObject stored(int id) {
        return StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuators"),
                "id", new JsonPrimitive(id));
    }

    @Test
    public void togglesALightConfirmedByTheGateThenByThePollAndPulsesATimedOne() throws Exception {
        open();
        assertEquals("Luce", ((TextView) cell(0).findViewById(R.id.textView1)).getText().toString());

        tap(0);  // "Luce", on/off, now off
        // The first command turns the light on: relay_value 1.0, and its nonce equals the actuator
        // id 201, which is what ack(201) below answers.
        JSONObject on = commands.await(1);
        assertEquals(6, on.getInt("command_type"));
        assertEquals(201, on.getInt("actuatorID"));
        assertEquals(201, on.getInt("nonce"));
        assertEquals(1.0, on.getJSONObject("data").getDouble("relay_value"), 0);
        assertEquals(true, spinning(0));
        // the gate acknowledges the command (nonce = actuator id)
        commands.deliver(CommandRecorder.ack(201));
        assertEquals(false, spinning(0));
        // The stub's stored status is set to match the relay, so later reads of it agree with what
        // the gate was told.
        stored(201).addProperty("status", 1);  // the relay is on

        tap(0);
        assertEquals(0.0, commands.await(2).getJSONObject("data").getDouble("relay_value"), 0);
        // no acknowledgement this time: the poll finds the relay off
        stored(201).addProperty("status", 0);
        // Advancing the clock 2600 ms lets the scheduled status check run; it reads status 0, the
        // spinner clears without any acknowledgement, and the next tap turns the relay on again
        // with 1.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        JobSupport.waitFor(() -> !spinning(0));
        tap(0);
        assertEquals(1.0, commands.await(3).getJSONObject("data").getDouble("relay_value"), 0);

        tap(1);  // "Lampada", a 2.5 s pulse
        JSONObject pulse = commands.await(4);
        assertEquals(202, pulse.getInt("actuatorID"));
        // For a timed actuator relay_value carries the pulse length in milliseconds, so 2.5 s is
        // sent as 2500.0 rather than 1 or 0.
        assertEquals(2500.0, pulse.getJSONObject("data").getDouble("relay_value"), 0);
    }

    @Test
    public void aStateTheGateReportsShowsInTheGrid() throws Exception {
        open();
        ImageView light = cell(0).findViewById(R.id.imageView2);
        int on = ContextCompat.getColor(activity, R.color.verde_sel);
        // Before the report the icon lacks the green SRC_ATOP filter, so the equality afterwards
        // shows that the change came from the gate's message.
        assertNotEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_ATOP), light.getColorFilter());
        // "Luce" switched on at the wall: the gate reports the device update
        commands.deliver("{\"message_type\":2,\"data\":[{\"id\":201,\"enabled\":true,\"time_measured\":" + System.currentTimeMillis() + "}]}");
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_ATOP), ((ImageView) cell(0).findViewById(R.id.imageView2)).getColorFilter());
    }

    @Test
    public void deletingACellLeavesTheOthersCommandingTheirOwnActuator() throws Exception {
        open();
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // "delete"
        // The remaining cell count of 1 shows the grid reloaded after the server accepted the
        // delete.
        JobSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertNull(stored(201));

        // After the removal "Lampada" moves to position 0; tapping it must send 202, so positions
        // map to the remaining actuator and not to the deleted one.
        assertEquals("Lampada", ((TextView) cell(0).findViewById(R.id.textView1)).getText().toString());
        tap(0);
        assertEquals(202, commands.await(1).getInt("actuatorID"));
    }

    @Test
    public void aRefusedDeleteKeepsTheCellAndAFailedLoadShowsTheOfflinePanel() {
        open();
        // The stub does not accept this token, so the delete request that follows is refused.
        activity.getSharedPreferences("EVVARIA", 0).edit().putString("token", "expired").commit();
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JobSupport.waitFor(() -> activity.getString(R.string.connectionerror).equals(ShadowToast.getTextOfLatestToast()));
        // The refused delete leaves both cells in the grid.
        assertEquals(2, grid.getAdapter().getCount());

        // Reloading with the same token fails as well, which brings up the offline panel
        // layout_center.
        activity.findViewById(R.id.reloadbutton).performClick();
        JobSupport.waitFor(() -> activity.findViewById(R.id.layout_center).getVisibility() == View.VISIBLE);
    }
}
