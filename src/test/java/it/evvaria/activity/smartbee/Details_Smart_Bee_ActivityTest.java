/*
 * Robolectric tests of a bee's details screen, driven through its settings sheet. open() fetches
 * the bee list through ApiClient against the signed-in stub server and passes the matching bee as
 * the "smartbee" extra. choose() opens the sheet and taps an entry by its displayed label,
 * returning whatever dialog is showing afterwards. Effects on the server are read back through
 * storedName. Commands published toward the gate are captured by the GateCommands channel that
 * setUp opens and tearDown closes, and await is called with the running count of commands expected
 * so far. Each test opens its own activity.
 */
package it.evvaria.activity.smartbee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.activity.Add_Actuators;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.ir.Add_IR_Activity;
import it.evvaria.model.SmartBee;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubApiServer;

/** A hardware bee's details: rename, identify, hard reset, switch configuration and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class Details_Smart_Bee_ActivityTest {

    private StubApiServer server;
    /**
     * Opened per test and closed in tearDown, so no channel outlives its test.
     */
    private GateCommands commands;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        commands = GateCommands.open();
    }

    @After
    public void tearDown() {
        commands.close();
    }

    /** Opens the details of a bee as the bee list does, with the bee the server lists. */
    private Details_Smart_Bee_Activity open(int beeId) throws Exception {
        // Stays null if the server lists no bee with this id, and the activity then receives a
        // null extra.
        SmartBee.Data bee = null;
        // Lists bees with the same client the app uses, so the extra carries the fields as the
        // server serializes them.
        for (SmartBee.Data b : new ApiClient(JobSupport.context()).getSmartBees(true, null, false).getData())
            if (b.getId() == beeId) bee = b;
        Intent intent = new Intent(JobSupport.context(), Details_Smart_Bee_Activity.class).putExtra("smartbee", bee);
        Details_Smart_Bee_Activity activity = Robolectric.buildActivity(Details_Smart_Bee_Activity.class, intent).setup().get();
        // Lets the screen's startup work posted within the first 600 ms run before the test taps
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    /** Opens the settings sheet and taps the entry with the given label. */
    private Dialog choose(Details_Smart_Bee_Activity activity, int label) {
        activity.findViewById(R.id.fab_setting).performClick();
        // The sheet's dialog and its list are laid out only once the queued main-looper work runs.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView entries = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView entry = entries.getChildAt(i).findViewById(android.R.id.text1);
            // Matching by the displayed string makes the lookup follow the label rather than the
            // entry's position in the sheet.
            if (entry.getText().toString().equals(activity.getString(label))) {
                entry.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Returns the latest dialog: the rename or configuration dialog the entry opened,
                // or the sheet itself if the entry opened none.
                return ShadowDialog.getLatestDialog();
            }
        }
        // Fails the test with the missing label instead of returning null.
        throw new AssertionError("no entry " + activity.getString(label));
    }

    private JsonPrimitive storedName(String collection, int id) {
        // Reads the name field of the record with the given id in one of the user's collections.
        return (JsonPrimitive) StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), collection),
                "id", new JsonPrimitive(id)).get("name");
    }

    @Test
    public void renameSavesTheNewNameAndHandsTheBeeBack() throws Exception {
        Details_Smart_Bee_Activity activity = open(101);
        AlertDialog rename = (AlertDialog) choose(activity, R.string.name);
        EditText name = rename.findViewById(R.id.editText1);
        assertEquals("Luce soggiorno", name.getText().toString());
        name.setText("Luce cucina");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The rename is saved asynchronously, so the test polls the stored bee record.
        JobSupport.waitFor(() -> storedName("smartbees", 101).getAsString().equals("Luce cucina"));
        // Actuator 201 keeps its own name, so the rename touches only the bee record.
        assertEquals("Luce", storedName("actuators", 201).getAsString());
        assertEquals("Luce cucina", activity.getSupportActionBar().getTitle().toString());
        // The activity finishes its result as RESULT_OK with the bee in the "smartbee" extra,
        // which hands the renamed bee back to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(101, ((SmartBee.Data) shadowOf(activity).getResultIntent().getSerializableExtra("smartbee")).getId());
    }

    @Test
    public void identifyAndHardResetSendTheirBeeCommands() throws Exception {
        Details_Smart_Bee_Activity activity = open(101);
        choose(activity, R.string.ident_bee);
        // Identify is the first command on the channel; its type, bee id and gate serial are the
        // fields checked.
        JSONObject identify = commands.await(1);
        assertEquals(8, identify.getInt("command_type"));
        assertEquals(101, identify.getInt("smartBeeID"));
        assertEquals("SG-0001-A7F3", identify.getString("smartgate_serial"));
        // The publish key joins the "commands.plugin." prefix with the session token stored in the
        // EVVARIA preferences.
        assertEquals("commands.plugin." + activity.getSharedPreferences("EVVARIA", 0).getString("token", null), commands.key(0));

        choose(activity, R.string.hard_reset);
        // Hard reset is the second command, so await takes 2; its type differs from identify's
        // while the bee id is the same.
        JSONObject reset = commands.await(2);
        assertEquals(10, reset.getInt("command_type"));
        assertEquals(101, reset.getInt("smartBeeID"));
    }

    @Test
    public void switchConfigurationSendsTheTimingOfTheChosenActuatorAndShowsItAgain() throws Exception {
        Details_Smart_Bee_Activity activity = open(101);
        AlertDialog config = (AlertDialog) choose(activity, R.string.setting_bee);
        ((Spinner) config.findViewById(R.id.spinner1)).setSelection(1);  // "Lampada", device 97
        ((SeekBar) config.findViewById(R.id.seekBar1)).setProgress(7);
        // Progress 7 is shown as 3.5, so each step is half a unit; the command sends 3500.0, the
        // shown value times 1000.
        assertEquals("3.5", ((TextView) config.findViewById(R.id.textView2)).getText().toString());
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject command = commands.await(1);
        assertEquals(7, command.getInt("command_type"));
        assertEquals(101, command.getInt("smartBeeID"));
        // Payload index 1 carries the timing and index 2 the device id of the actuator chosen in
        // the spinner.
        assertEquals(3500.0, command.getJSONArray("payload").getDouble(1), 0);
        assertEquals(97, command.getJSONArray("payload").getInt(2));

        // opened again, the dialog shows what was sent, and OK sends it unchanged
        config = (AlertDialog) choose(activity, R.string.setting_bee);
        // On reopening, the spinner position and the 3.5 label come back from what was last sent,
        // so OK resends 3500.0 as the second command.
        assertEquals(1, ((Spinner) config.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("3.5", ((TextView) config.findViewById(R.id.textView2)).getText().toString());
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3500.0, commands.await(2).getJSONArray("payload").getDouble(1), 0);
    }

    @Test
    public void buttonsOpenTheBeesActuatorsOrTheIrScreen() throws Exception {
        // Bee 101's button entry leads to the actuator editor and bee 103's to the IR screen; both
        // pass the bee id as the int extra "filter".
        Details_Smart_Bee_Activity relay = open(101);
        choose(relay, R.string.button_setting);
        Intent next = shadowOf(relay).getNextStartedActivity();
        assertEquals(Add_Actuators.class.getName(), next.getComponent().getClassName());
        // The default of 0 would expose a missing extra, because no bee here has id 0.
        assertEquals(101, next.getIntExtra("filter", 0));

        Details_Smart_Bee_Activity ir = open(103);
        choose(ir, R.string.button_setting);
        next = shadowOf(ir).getNextStartedActivity();
        assertEquals(Add_IR_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, next.getIntExtra("filter", 0));
    }
}
