/*
 * Tests the gate's tool screens against an account with one gate: hard reset, channel change,
 * firmware upgrade and unbinding. Each command a tool publishes is captured by a CommandRecorder.
 * The test then plays the gate: it waits for the screen to subscribe, delivers an acknowledgement
 * carrying the command's nonce, and optionally delivers a state report. The stored gate's
 * sendUpdate flag follows that exchange: true after the ack, false after the report. The tool's
 * wait for the report runs on the main looper, so tests move past it by advancing virtual time.
 * Unbinding is checked through the password prompt and whether the stored gate record remains.
 */
package it.evvaria.activity;

import static it.evvaria.GateTestSupport.LABEL;
import static it.evvaria.GateTestSupport.SERIAL;
import static it.evvaria.GateTestSupport.storedGate;
import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import it.evvaria.GateTestSupport;
import it.evvaria.ViewFinder;
import it.evvaria.activity.gatebee.Details_Smart_Gate_Activity;
import it.evvaria.command.CommandRecorder;
import it.evvaria.model.SmartGate;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** B5: a gate's tools: hard reset, radio channel, firmware upgrade, unbinding. */
@RunWith(RobolectricTestRunner.class)
public class SmartGateAdvSettTest {

    /**
     * Captures the commands screens publish, listed by the number passed to sent(), and delivers
     * the gate's replies; signedInWithGate creates it for each test.
     */
    private CommandRecorder broker;

    @Before
    public void setUp() throws Exception {
        broker = GateTestSupport.signedInWithGate();
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.tearDown();
    }

    private static Intent tool(Class<?> screen) {
        // Gives each tool the same id (11) and serial the details screen is shown to send, plus
        // the gate's label as title.
        return new Intent(context(), screen).putExtra("id", 11).putExtra("serial", SERIAL).putExtra("title", LABEL);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean sendUpdate(boolean value) {
        JsonObject gate = storedGate(SERIAL);
        // True only when the field exists and equals value; a missing field matches neither true
        // nor false.
        return gate.has("sendUpdate") && gate.get("sendUpdate").getAsBoolean() == value;
    }

    /** The gate acknowledges the command, works, then reports its state; the tool waits 8 s for that. */
    private void gateAcksThenReports(JSONObject command) throws Exception {
        gateAcks(command);
        // The state report is what clears sendUpdate on the stored gate, and the wait below
        // watches for that.
        broker.deliver(CommandRecorder.state(SERIAL, false, 2));
        waitFor(() -> sendUpdate(false));
    }

    /** The gate acknowledges the command and the tool waits its 8 s for the state report. */
    private void gateAcks(JSONObject command) throws Exception {
        // An ack delivered before the screen subscribes would not reach it, so the subscription is
        // awaited first.
        waitFor(broker::subscribed);
        // The ack is matched to the command by the command's own nonce.
        broker.deliver(CommandRecorder.ack(command.getInt("nonce")));
        waitFor(() -> sendUpdate(true));
        // Nine seconds of virtual time runs past the tool's 8 s wait, so whatever the tool does at
        // its timeout has happened by the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    @Test
    public void theGatesToolsOpenFromItsDetailsAndTheHardResetRuns() throws Exception {
        // The details screen gets the same gate record the app's own client loads.
        SmartGate gates = new it.evvaria.api.ApiClient(context()).getSmartGateAndBees();
        Details_Smart_Gate_Activity details = Robolectric.buildActivity(Details_Smart_Gate_Activity.class,
                new Intent(context(), Details_Smart_Gate_Activity.class).putExtra("smartgate", gates.getData()[0])).setup().get();
        details.findViewById(R.id.fab_setting).performClick();
        // The settings button opens a dialog whose list has an advanced-settings row; clicking
        // that row starts the tools screen.
        ViewFinder.row((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), context().getString(R.string.adv_sett)).performClick();
        Intent settings = shadowOf(details).getNextStartedActivity();
        assertEquals(Smart_Gate_Adv_Sett.class.getName(), settings.getComponent().getClassName());
        assertEquals(11, settings.getIntExtra("id", 0));
        assertEquals(SERIAL, settings.getStringExtra("serial"));

        Smart_Gate_Adv_Sett tools = Robolectric.buildActivity(Smart_Gate_Adv_Sett.class, settings).setup().get();
        tools.findViewById(R.id.button_hardreset).performClick();
        Intent reset = shadowOf(tools).getNextStartedActivity();
        assertEquals(Ripristiono_Configurazione_Activity.class.getName(), reset.getComponent().getClassName());

        Ripristiono_Configurazione_Activity screen = Robolectric.buildActivity(Ripristiono_Configurazione_Activity.class, reset).setup().get();
        // textView4 is the start button on these tool screens; one command must be published,
        // addressed to the gate's serial.
        screen.findViewById(R.id.textView4).performClick();
        waitFor(() -> broker.sent(12).size() == 1);
        JSONObject command = broker.sent(12).get(0).command;
        assertEquals(SERIAL, command.getString("smartgate_target_serial"));
        // The button stays disabled while the tool waits for the gate.
        assertFalse(screen.findViewById(R.id.textView4).isEnabled());

        gateAcksThenReports(command);
        assertEquals(context().getString(R.string.rip_clomp), text(screen, R.id.textView5));
        // Once the ack and report arrive, the screen shows its completion text and enables the
        // button again.
        assertTrue(screen.findViewById(R.id.textView4).isEnabled());
    }

    @Test
    public void theChannelChosenIsSentToTheGate() throws Exception {
        CambioCanaleGateBee_Activity screen = Robolectric.buildActivity(CambioCanaleGateBee_Activity.class,
                tool(CambioCanaleGateBee_Activity.class)).setup().get();
        ((Spinner) screen.findViewById(R.id.channel_id)).setSelection(3);
        screen.findViewById(R.id.textView4).performClick();
        waitFor(() -> broker.sent(22).size() == 1);
        JSONObject command = broker.sent(22).get(0).command;
        assertEquals(3, command.getJSONObject("data").getInt("channel_id"));
        assertEquals(SERIAL, command.getString("smartgate_target_serial"));

        gateAcksThenReports(command);
        assertEquals(context().getString(R.string.channel_clomp), text(screen, R.id.textView5));
    }

    @Test
    public void aChannelChangeWhoseUpdateNeverComesGivesTheButtonBack() throws Exception {
        CambioCanaleGateBee_Activity screen = Robolectric.buildActivity(CambioCanaleGateBee_Activity.class,
                tool(CambioCanaleGateBee_Activity.class)).setup().get();
        Button button = screen.findViewById(R.id.textView4);
        button.performClick();
        waitFor(() -> broker.sent(22).size() == 1);
        gateAcks(broker.sent(22).get(0).command);  // the update's receiver is registered
        // Between the ack and a report, the button stays disabled.
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));  // and no update comes
        // When the wait ends with no report, the tool gives the button back instead of staying
        // stuck.
        assertTrue(button.isEnabled());
    }

    @Test
    public void anOldFirmwareIsUpgradedAndThenReportedCurrent() throws Exception {
        // Marks the stored gate out of date before the screen loads it.
        GateTestSupport.updateStoredGate(SERIAL, "isLastFirmwareVersion", false);
        Upgrade_Firm_Activity screen = Robolectric.buildActivity(Upgrade_Firm_Activity.class, tool(Upgrade_Firm_Activity.class)).setup().get();
        Button button = screen.findViewById(R.id.textView4);
        // The click listener is attached asynchronously, so an earlier click would do nothing.
        waitFor(button::hasOnClickListeners);
        button.performClick();
        waitFor(() -> broker.sent(13).size() == 1);
        JSONObject command = broker.sent(13).get(0).command;
        // The test requires nonce 3 for this command.
        assertEquals(3, command.getInt("nonce"));
        assertEquals(SERIAL, command.getString("smartgate_target_serial"));
        assertFalse(screen.isFinishing());

        GateTestSupport.updateStoredGate(SERIAL, "isLastFirmwareVersion", true);  // the gate's new firmware
        gateAcksThenReports(command);
        assertEquals(context().getString(R.string.upg_compl), text(screen, R.id.textView5));
    }

    @Test
    public void aCurrentFirmwareIsNotUpgraded() {
        Upgrade_Firm_Activity screen = Robolectric.buildActivity(Upgrade_Firm_Activity.class, tool(Upgrade_Firm_Activity.class)).setup().get();
        Button button = screen.findViewById(R.id.textView4);
        waitFor(button::hasOnClickListeners);
        button.performClick();
        // With the stored gate already current, the click only shows a dialog.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pending main-thread work is run before counting, so a command sent late would still be
        // caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broker.sent(13).size());
    }

    @Test
    public void theWizardsUpgradeRunsBeforeItReturnsAndTheRegistrationsGoesOnToTheSearch() throws Exception {
        GateTestSupport.updateStoredGate(SERIAL, "isLastFirmwareVersion", false);
        Upgrade_Firm_Activity wizard = Robolectric.buildActivity(Upgrade_Firm_Activity.class,
                tool(Upgrade_Firm_Activity.class).putExtra("wizard", true)).setup().get();
        Button button = wizard.findViewById(R.id.textView4);
        waitFor(button::hasOnClickListeners);
        assertFalse(wizard.isFinishing());
        button.performClick();
        waitFor(() -> broker.sent(13).size() == 1);
        GateTestSupport.updateStoredGate(SERIAL, "isLastFirmwareVersion", true);
        gateAcksThenReports(broker.sent(13).get(0).command);
        waitFor(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // After a registration the search follows, for the gate with its name.
        Upgrade_Firm_Activity registration = Robolectric.buildActivity(Upgrade_Firm_Activity.class,
                tool(Upgrade_Firm_Activity.class).putExtra("avvia_programming", true)).setup().get();
        waitFor(registration::isFinishing);
        Intent search = shadowOf(registration).getNextStartedActivity();
        assertEquals(Programming_Mode_Activity.class.getName(), search.getComponent().getClassName());
        assertEquals(SERIAL, search.getStringExtra("serial"));
        assertEquals(LABEL, search.getStringExtra("title"));
    }

    private static Smart_Gate_Adv_Sett askToUnbind(String password) {
        Smart_Gate_Adv_Sett tools = Robolectric.buildActivity(Smart_Gate_Adv_Sett.class, tool(Smart_Gate_Adv_Sett.class)).setup().get();
        tools.findViewById(R.id.button_disassocia).performClick();
        // Tapping unbind opens an alert whose custom view is the password field itself.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends either when the screen finishes or when a new alert replaces the prompt,
        // which is how a refusal appears.
        waitFor(() -> tools.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != prompt);
        return tools;
    }

    @Test
    public void theAccountPasswordUnbindsTheGate() {
        assertTrue(askToUnbind("secret").isFinishing());
        // On success the gate is gone from the server and the tools screen closes.
        assertNull(storedGate(SERIAL));
    }

    @Test
    public void aFailedUnbindRequestKeepsTheScreenAndTheGate() {
        // A token the server does not accept makes the unbind request fail even with the right
        // password.
        context().getSharedPreferences("EVVARIA", 0).edit().putString("token", "expired").commit();
        assertFalse(askToUnbind("secret").isFinishing());
        assertNotNull(storedGate(SERIAL));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndKeepsTheGate() {
        assertFalse(askToUnbind("wrong").isFinishing());
        assertNotNull(storedGate(SERIAL));
        // A wrong password leaves the screen open with a new alert showing the error text.
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
