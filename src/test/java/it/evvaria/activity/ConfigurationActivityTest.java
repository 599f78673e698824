/*
 * Drives the setup wizard after sign-in with one gate already registered, through a
 * CommandRecorder broker that records subscriptions and sent commands and delivers gate messages.
 * The step shown comes from the "indice" preference, which openAtStep writes before building the
 * wizard: step 0 is the pin setup and step 1 the gate form, and registering a gate moves the
 * wizard to its programming step. Later tests start and stop the gate's search, acknowledging each
 * command with its nonce. They also cover reconnections, resuming, refused serials, scanning and
 * the upgrade offer, and they finish by skipping to the main screen.
 */
package it.evvaria.activity;

import static it.evvaria.GateTestSupport.storedGate;
import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.evvaria.GateTestSupport;
import it.evvaria.command.CommandRecorder;
import it.evvaria.devices.ConfigurationFragment2;
import it.evvaria.devices.ProgrammingFragment;
import it.evvaria.devices.SmartPinConfigFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** B1/B2: the setup steps after sign-in, and the gate registered in them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    /**
     * A serial not yet registered, unlike GateTestSupport.SERIAL, which the duplicate-serial test
     * reuses.
     */
    private static final String NEW_SERIAL = "SG-0001-B904";

    private CommandRecorder broker;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        broker = GateTestSupport.signedInWithGate();
        // These preferences hold the wizard's step and its completion flag.
        prefs = context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.tearDown();
    }

    private Configuration_Activity openAtStep(int step) {
        // commit writes at once, so the wizard reads this step when it is created.
        prefs.edit().putInt("indice", step).commit();
        return Robolectric.buildActivity(Configuration_Activity.class).setup().get();
    }

    private static Object step(Activity wizard) {
        return wizard.getFragmentManager().findFragmentById(R.id.frame);
    }

    /** Fills the gate form and saves it; waits for the programming step. */
    private static ProgrammingFragment register(Configuration_Activity wizard, String name, String serial) {
        ((EditText) wizard.findViewById(R.id.editText_nomesg)).setText(name);
        // A null serial keeps whatever the field already holds, such as a scanned code.
        if (serial != null) ((EditText) wizard.findViewById(R.id.editText1)).setText(serial);
        shadowOf(wizard).clickMenuItem(R.id.save_edit);
        // Registration is asynchronous; the programming step replaces the form once the server
        // accepts the gate.
        waitFor(() -> step(wizard) instanceof ProgrammingFragment);
        return (ProgrammingFragment) step(wizard);
    }

    private static Button startButton(Activity wizard) {
        // The programming step's main button, whose label switches between start, stop and
        // upgrade.
        return wizard.findViewById(R.id.textView4);
    }

    @Test
    public void eachReconnectionLeavesOneGateSubscriptionAndClosingTheSetupEndsIt() {
        prefs.edit().putInt("indice", 0).commit();
        ActivityController<Configuration_Activity> setup = Robolectric.buildActivity(Configuration_Activity.class).setup();
        for (int i = 1; i <= 3; i++) {
            // Captured on each pass, so each broadcast must add exactly one subscribe.
            int made = broker.subscribes();
            setup.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> broker.subscribes() == made + 1);
            // A new subscribe with only one subscription live means the previous one was ended.
            assertEquals(1, broker.subscriptions());
        }
        setup.pause().stop().destroy();
        // Destroying the wizard ends the last subscription.
        waitFor(() -> broker.subscriptions() == 0);
    }

    @Test
    public void theStepsComeInOrderAndFinishOnTheMainScreen() {
        assertTrue(step(openAtStep(0)) instanceof SmartPinConfigFragment);

        Configuration_Activity wizard = openAtStep(1);
        assertTrue(step(wizard) instanceof ConfigurationFragment2);
        register(wizard, "Garage", NEW_SERIAL);
        waitFor(() -> startButton(wizard).getVisibility() == View.VISIBLE);

        // Skip completes the setup: the main screen starts, the flag is set and the step becomes
        // 2.
        shadowOf(wizard).clickMenuItem(R.id.skip);
        assertEquals(Main_mybees.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertTrue(prefs.getBoolean("configurazione_completata", false));
        assertEquals(2, prefs.getInt("indice", 0));

        // Once done, the setup goes straight to the main screen.
        Configuration_Activity again = Robolectric.buildActivity(Configuration_Activity.class).setup().get();
        assertEquals(Main_mybees.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** Registers a gate and starts its search, which the gate acks; returns the nonce once the search dialog shows. */
    private int startSearch(Configuration_Activity wizard) throws Exception {
        register(wizard, "Garage", NEW_SERIAL);
        waitFor(() -> startButton(wizard).getVisibility() == View.VISIBLE);
        startButton(wizard).performClick();
        // The search command is the first one recorded under 10, and the wait also needs the
        // broker to be subscribed.
        waitFor(() -> broker.sent(10).size() == 1 && broker.subscribed());
        int nonce = broker.sent(10).get(0).command.getInt("nonce");
        // An ack carrying the command's own nonce lets the wizard open the search dialog.
        broker.deliver(CommandRecorder.ack(nonce));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return nonce;
    }

    @Test
    public void theSetupsSearchListsTheNewBeesAndFinishes() throws Exception {
        Configuration_Activity wizard = openAtStep(1);
        int nonce = startSearch(wizard);
        android.support.v7.app.AlertDialog search = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A state report for the new serial shows up as the dialog's count, here 1.
        broker.deliver(CommandRecorder.state(NEW_SERIAL, true, 1));
        waitFor(() -> "1".equals(((android.widget.TextView) search.findViewById(R.id.textView2)).getText().toString()));

        search.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> broker.sent(10).size() == 2);
        // Stopping the search sends programming_mode 0, which is acknowledged with the same nonce.
        assertEquals(0, broker.sent(10).get(1).command.getInt("programming_mode"));
        broker.deliver(CommandRecorder.ack(nonce));
        waitFor(() -> step(wizard) instanceof it.evvaria.devices.BeesLinkedFragment);

        // A message_type 7 carrying the linked bees fills the list on the next step.
        broker.deliver("{\"message_type\":7,\"data\":[{\"id\":104,\"name\":\"Presa cucina\",\"serial\":\"SB-0104\",\"productID\":2}]}");
        android.widget.ListView bees = wizard.findViewById(R.id.listView_lista_bees);
        waitFor(() -> bees.getAdapter().getCount() == 1);
        shadowOf(wizard).clickMenuItem(R.id.skip);
        assertTrue(prefs.getBoolean("configurazione_completata", false));
        assertEquals(Main_mybees.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMainButtonStopsASearchWhoseDialogWasClosed() throws Exception {
        Configuration_Activity wizard = openAtStep(1);
        startSearch(wizard);
        // Closing the dialog does not end the search; the main button becomes an enabled stop
        // button.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> startButton(wizard).isEnabled() && startButton(wizard).getText().toString().equals(context().getString(R.string.stop_prog)));

        startButton(wizard).performClick();
        waitFor(() -> broker.sent(10).size() == 2);
        assertEquals(0, broker.sent(10).get(1).command.getInt("programming_mode"));
    }

    @Test
    public void aScannedSerialRegistersTheGateAndItsSearchStarts() throws Exception {
        // With the camera permission granted, the QR button opens the scanner for a result.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Configuration_Activity wizard = openAtStep(1);
        wizard.findViewById(R.id.buttonqr).performClick();
        Intent scan = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Container_Activity.class.getName(), scan.getComponent().getClassName());
        assertEquals(121, scan.getIntExtra("type", 0));
        // The scanner's data extra fills the serial field.
        shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", NEW_SERIAL));
        assertEquals(NEW_SERIAL, ((EditText) wizard.findViewById(R.id.editText1)).getText().toString());

        ProgrammingFragment programming = register(wizard, "Garage", null);
        // The stored gate carries the name from the form, and the programming step gets the serial
        // as an argument.
        assertEquals("Garage", storedGate(NEW_SERIAL).get("label").getAsString());
        assertEquals(NEW_SERIAL, programming.getArguments().getString("serial"));

        waitFor(() -> startButton(wizard).getVisibility() == View.VISIBLE);
        startButton(wizard).performClick();
        waitFor(() -> broker.sent(10).size() == 1);
        assertEquals(NEW_SERIAL, broker.sent(10).get(0).command.getString("smartgate_target_serial"));
        // Starting the search targets the new gate and sets its stored sendUpdate flag.
        waitFor(() -> storedGate(NEW_SERIAL).has("sendUpdate") && storedGate(NEW_SERIAL).get("sendUpdate").getAsBoolean());
    }

    @Test
    public void aSerialAlreadyRegisteredShowsTheServersErrorAndStays() {
        Configuration_Activity wizard = openAtStep(1);
        ((EditText) wizard.findViewById(R.id.editText_nomesg)).setText("Ancora Casa");
        ((EditText) wizard.findViewById(R.id.editText1)).setText(GateTestSupport.SERIAL);
        shadowOf(wizard).clickMenuItem(R.id.save_edit);
        // The server refuses the known serial: an error dialog shows, the form stays and the
        // stored label is unchanged.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(step(wizard) instanceof ConfigurationFragment2);
        assertEquals(GateTestSupport.LABEL, storedGate(GateTestSupport.SERIAL).get("label").getAsString());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        Configuration_Activity wizard = openAtStep(1);
        shadowOf(wizard).clickMenuItem(R.id.save_edit);
        // Both empty fields get an error and no dialog appears, because nothing was sent.
        assertNotNull(((EditText) wizard.findViewById(R.id.editText_nomesg)).getError());
        assertNotNull(((EditText) wizard.findViewById(R.id.editText1)).getError());
        assertTrue(step(wizard) instanceof ConfigurationFragment2);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void aWizardReopenedAfterTheRegistrationResumesAtTheGatesSearch() throws Exception {
        register(openAtStep(1), "Garage", NEW_SERIAL);

        Configuration_Activity reopened = openAtStep(1);
        // Reopened at step 1 after the registration, the wizard still moves on to the programming
        // step.
        waitFor(() -> step(reopened) instanceof ProgrammingFragment);
        waitFor(() -> startButton(reopened).getVisibility() == View.VISIBLE);
        startButton(reopened).performClick();
        waitFor(() -> broker.sent(10).size() == 1);
        assertEquals(NEW_SERIAL, broker.sent(10).get(0).command.getString("smartgate_target_serial"));
    }

    @Test
    public void theSearchStepOffersTheUpgradeOfTheNewGateWhenItsFirmwareIsOld() {
        Configuration_Activity wizard = openAtStep(1);
        register(wizard, "Garage", NEW_SERIAL);
        waitFor(() -> startButton(wizard).getVisibility() == View.VISIBLE);
        // The gate reports an old firmware; the step reloads the gates after an upgrade, as here.
        GateTestSupport.updateStoredGate(NEW_SERIAL, "isLastFirmwareVersion", false);
        // A fresh wizard picks up the changed gate.
        Configuration_Activity reopened = openAtStep(1);
        waitFor(() -> step(reopened) instanceof ProgrammingFragment && startButton(reopened).getVisibility() == View.VISIBLE);

        // With old firmware the main button offers the upgrade, and pressing it starts the upgrade
        // screen for this serial in wizard mode.
        assertEquals(context().getString(R.string.start_upgrade), startButton(reopened).getText().toString());
        startButton(reopened).performClick();
        Intent upgrade = shadowOf(reopened).getNextStartedActivityForResult().intent;
        assertEquals(Upgrade_Firm_Activity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(NEW_SERIAL, upgrade.getStringExtra("serial"));
        assertTrue(upgrade.getBooleanExtra("wizard", false));
    }
}
