/*
 * Tests Programming_Mode_Activity, which asks a gate through a CommandRecorder broker to start or
 * stop its search for new bees and shows the progress in a dialog. start() clicks the button,
 * waits until one command has been sent and the stored gate on the stub server has sendUpdate
 * true, waits for the broker to have a subscriber, then acknowledges the command with its own
 * nonce. State reports delivered afterwards drive the dialog's count of new bees, the stop, and
 * the hand-off to Container_Activity type 4, which lists the bees the gate announces.
 */
package it.evvaria.activity;

import static it.evvaria.GateTestSupport.LABEL;
import static it.evvaria.GateTestSupport.SERIAL;
import static it.evvaria.GateTestSupport.storedGate;
import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.evvaria.GateTestSupport;
import it.evvaria.command.CommandRecorder;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B3: a gate's search for new bees (pairing mode), started and stopped from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingModeActivityTest {

    /**
     * Records the commands the screen sends and delivers gate messages to it; the list from
     * sent(10) grows by one per command.
     */
    private CommandRecorder broker;

    @Before
    public void setUp() throws Exception {
        // Signs in with a stored gate whose serial and label are SERIAL and LABEL.
        broker = GateTestSupport.signedInWithGate();
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.tearDown();
    }

    private Programming_Mode_Activity open() {
        // "serial" picks the gate and "title" carries its label.
        Intent intent = new Intent(context(), Programming_Mode_Activity.class).putExtra("serial", SERIAL).putExtra("title", LABEL);
        return Robolectric.buildActivity(Programming_Mode_Activity.class, intent).setup().get();
    }

    /** Starts the search and answers it as the gate does; returns the start command. */
    private JSONObject start(Programming_Mode_Activity screen) throws Exception {
        screen.findViewById(R.id.textView4).performClick();
        // The command and the stored sendUpdate flag are awaited together, so the test goes on
        // only after the screen has made both requests.
        waitFor(() -> broker.sent(10).size() == 1 && storedGate(SERIAL).has("sendUpdate") && storedGate(SERIAL).get("sendUpdate").getAsBoolean());
        // The subscription is awaited so that the acknowledgement delivered next has a consumer.
        waitFor(broker::subscribed);
        JSONObject command = broker.sent(10).get(0).command;
        // The acknowledgement is built from the command's own nonce, so it answers this command.
        broker.deliver(CommandRecorder.ack(command.getInt("nonce")));
        return command;
    }

    private static String text(int id) {
        return context().getString(id);
    }

    @Test
    public void searchStartsAndStopsOnTheGateAndListsTheBeesFound() throws Exception {
        Programming_Mode_Activity screen = open();
        Button button = screen.findViewById(R.id.textView4);

        JSONObject command = start(screen);
        // programming_mode 1 starts the search; the stop below sends 0.
        assertEquals(1, command.getInt("programming_mode"));
        assertEquals(SERIAL, command.getString("smartgate_target_serial"));
        // The routing key ends with the signed-in token held in the "EVVARIA" preferences.
        assertEquals("commands.plugin." + context().getSharedPreferences("EVVARIA", 0).getString("token", null),
                broker.sent(10).get(0).routingKey);
        waitFor(() -> button.getText().toString().equals(text(R.string.stop_prog)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The gate had 2 bees; it reports 3: one new.
        broker.deliver(CommandRecorder.state(SERIAL, true, 3));
        TextView found = dialog.findViewById(R.id.textView2);
        // The count shown is the rise in the gate's bees: 3 reported against the 2 it had gives
        // "1".
        waitFor(() -> "1".equals(found.getText().toString()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping sends a second command and turns sendUpdate off on the stored gate.
        waitFor(() -> broker.sent(10).size() == 2 && !storedGate(SERIAL).get("sendUpdate").getAsBoolean());
        assertEquals(0, broker.sent(10).get(1).command.getInt("programming_mode"));

        // A report with searching false is what ends the screen and starts the list.
        broker.deliver(CommandRecorder.state(SERIAL, false, 3));
        waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Container_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("type", 0));
        assertEquals(SERIAL, next.getStringExtra("serial"));

        // The bees the gate announces are listed.
        Container_Activity list = Robolectric.buildActivity(Container_Activity.class, next).setup().get();
        broker.deliver("{\"message_type\":7,\"data\":[{\"id\":103,\"name\":\"Sensore porta\",\"serial\":\"SB-0103\",\"productID\":3}]}");
        ListView bees = list.findViewById(R.id.listView_lista_bees);
        waitFor(() -> bees.getAdapter().getCount() == 1);
        // Each adapter item is a Map, and its "name" entry is what the row shows.
        assertEquals("Sensore porta", ((Map<?, ?>) bees.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void theGatesAnswerEndsTheWaitSoTheSearchGoesOnPastTenSeconds() throws Exception {
        Programming_Mode_Activity screen = open();
        Button button = screen.findViewById(R.id.textView4);
        start(screen);
        waitFor(() -> button.getText().toString().equals(text(R.string.stop_prog)));
        // Eleven seconds passes the ten-second wait that the last test lets expire; since start()
        // acknowledged the command, the button still reads stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(text(R.string.stop_prog), button.getText().toString());
    }

    @Test
    public void aReportListingSeveralGatesIsReadForThisGate() throws Exception {
        Programming_Mode_Activity screen = open();
        start(screen);
        Button button = screen.findViewById(R.id.textView4);
        waitFor(() -> button.getText().toString().equals(text(R.string.stop_prog)));

        // Of the two entries only this gate's counts: 4 bees against 2 gives "2", and the other
        // gate's searching false neither stops the search nor closes the screen.
        broker.deliver("{\"message_type\":5,\"data\":[" + CommandRecorder.stateEntry("SG-0002-0001", false, 0) + ","
                + CommandRecorder.stateEntry(SERIAL, true, 4) + "]}");
        TextView found = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.textView2);
        waitFor(() -> "2".equals(found.getText().toString()));
        assertEquals(text(R.string.stop_prog), button.getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aGateAlreadySearchingReopensWithTheStopAndOpensTheBeesOnce() throws Exception {
        // The stored gate is marked as searching, so the screen opens with the stop button and the
        // dialog already shown.
        GateTestSupport.updateStoredGate(SERIAL, "inProgrammingMode", true);
        Programming_Mode_Activity screen = open();
        Button button = screen.findViewById(R.id.textView4);
        waitFor(() -> button.getText().toString().equals(text(R.string.stop_prog)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The gate's consumer runs once the app has a link (Main_mybees starts it on sign-in).
        ((com.cynodex.application.CynoDexApplication) screen.getApplication()).initialize();
        waitFor(broker::subscribed);
        broker.deliver(CommandRecorder.state(SERIAL, true, 3));
        broker.deliver(CommandRecorder.state(SERIAL, false, 3));
        waitFor(screen::isFinishing);
        assertEquals(Container_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the two reports opened the list twice.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void noAnswerFromTheGateGivesTheNetworkErrorAndTheStartAgain() throws Exception {
        Programming_Mode_Activity screen = open();
        screen.findViewById(R.id.textView4).performClick();
        waitFor(() -> broker.sent(10).size() == 1);
        // Ten seconds without an acknowledgement let the screen's wait for the gate run out.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Button button = screen.findViewById(R.id.textView4);
        // After the timeout textView5 shows the network error and the button returns to start,
        // enabled for another try.
        assertEquals(text(R.string.neterror), ((TextView) screen.findViewById(R.id.textView5)).getText().toString());
        assertEquals(text(R.string.startprog), button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
