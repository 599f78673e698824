/*
 * Walks the module install flow for a gate. The gate details screen leads to
 * Install_Modules_Activity, whose list of three modules comes from the server. A module with a
 * form opens Configure_Modules_Activity, while a module without one asks for confirmation. setUp
 * signs in with a seeded gate through GateTestSupport and tearDown calls its counterpart.
 * installed() reads the modules stored on the gate with serial SERIAL, and saves are awaited by
 * waiting for the form to finish.
 */
package it.evvaria.activity;

import static it.evvaria.GateTestSupport.SERIAL;
import static it.evvaria.GateTestSupport.storedGate;
import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;

import it.evvaria.GateTestSupport;
import it.evvaria.ViewFinder;
import it.evvaria.activity.gatebee.Details_Smart_Gate_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.MultiSelectSpinner;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** B6: the modules a gate can install, configured by the server's form. */
@RunWith(RobolectricTestRunner.class)
public class InstallModulesActivityTest {

    @Before
    public void setUp() throws Exception {
        GateTestSupport.signedInWithGate();
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.tearDown();
    }

    /**
     * Opens the list for gatebee id 11 and returns only after all three module rows have loaded.
     */
    private static Install_Modules_Activity modules() {
        Install_Modules_Activity screen = Robolectric.buildActivity(Install_Modules_Activity.class,
                new Intent(context(), Install_Modules_Activity.class).putExtra("gatebee_id", "11")).setup().get();
        ListView list = screen.findViewById(R.id.list_modules);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return screen;
    }

    private static Intent open(Install_Modules_Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list_modules);
        // The row view comes from the adapter itself, so the click carries a real view for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns the intent the row started for a result; only rows that open a form start one.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The module installed on the seed gate, or null. */
    private static JsonObject installed(String prototypeId) {
        JsonObject gate = storedGate(SERIAL);
        // A gate that has never had a module has no modules array, so null is returned instead of
        // throwing.
        if (!gate.has("modules")) return null;
        // Matches on prototype_id, the same id the list passes to the form as module_id.
        for (com.google.gson.JsonElement m : gate.getAsJsonArray("modules"))
            if (prototypeId.equals(m.getAsJsonObject().get("prototype_id").getAsString())) return m.getAsJsonObject();
        return null;
    }

    /**
     * Searches the form's descendants depth first (the form itself is not checked) and returns the
     * first view of the type, or null.
     */
    private static <T extends View> T child(ViewGroup form, Class<T> type) {
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (type.isInstance(v)) return type.cast(v);
            if (v instanceof ViewGroup) {
                T found = child((ViewGroup) v, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aModuleIsConfiguredByItsFormAndInstalledOnTheGate() throws Exception {
        // The details screen gets the first smart gate fetched through ApiClient, as its caller
        // would pass it.
        Details_Smart_Gate_Activity details = Robolectric.buildActivity(Details_Smart_Gate_Activity.class,
                new Intent(context(), Details_Smart_Gate_Activity.class)
                        .putExtra("smartgate", new ApiClient(context()).getSmartGateAndBees().getData()[0])).setup().get();
        details.findViewById(R.id.fab_setting).performClick();
        // The settings fab opens a dialog; its row labelled with the install string starts the
        // module list.
        ViewFinder.row((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), context().getString(R.string.install)).performClick();
        Intent list = shadowOf(details).getNextStartedActivity();
        assertEquals(Install_Modules_Activity.class.getName(), list.getComponent().getClassName());
        assertEquals("11", list.getStringExtra("gatebee_id"));

        Install_Modules_Activity screen = modules();
        // Each adapter item is a map, and row 0's name is Irrigazione.
        assertEquals("Irrigazione", ((Map<?, ?>) ((ListView) screen.findViewById(R.id.list_modules)).getAdapter().getItem(0)).get("name"));
        Intent configure = open(screen, 0);
        assertEquals(Configure_Modules_Activity.class.getName(), configure.getComponent().getClassName());
        assertEquals("501", configure.getStringExtra("module_id"));

        Configure_Modules_Activity form = Robolectric.buildActivity(Configure_Modules_Activity.class, configure).setup().get();
        ViewGroup fields = form.findViewById(R.id.formfrag);
        // The first text field and the first spinner are filled; the spinner's option 1 is
        // expected to be saved as durata 20.
        child(fields, AppCompatEditText.class).setText("Orto");
        child(fields, AppCompatSpinner.class).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the next frame shows the choice
        shadowOf(form).clickMenuItem(R.id.save_edit);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject module = installed("501");
        JsonObject configuration = module.getAsJsonArray("configuration").get(0).getAsJsonObject();
        assertEquals("Orto", configuration.get("zona").getAsString());
        assertEquals(20, configuration.get("durata").getAsInt());

        // Handing the form's OK back to the list produces the success toast.
        shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, null);
        assertEquals(context().getString(R.string.operriuscita), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTickedOptionsOfAMultiSelectAreSentAsItsValue() {
        Configure_Modules_Activity form = Robolectric.buildActivity(Configure_Modules_Activity.class, open(modules(), 2)).setup().get();
        // The multi-select opens a platform AlertDialog, not the support-library one.
        child((ViewGroup) form.findViewById(R.id.formfrag), MultiSelectSpinner.class).performClick();
        android.app.AlertDialog zones = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = zones.getListView();
        for (String zone : new String[]{"Ingresso", "Giardino"}) {
            View row = ViewFinder.row(options, zone);
            // Ticks the Ingresso and Giardino rows by label; the stored zone value must then be
            // [1,3].
            options.performItemClick(row, options.getPositionForView(row), 0);
        }
        zones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.save_edit);
        waitFor(form::isFinishing);
        assertEquals("[1,3]", installed("503").getAsJsonArray("configuration").get(0).getAsJsonObject().get("zone").toString());
    }

    @Test
    public void aRequiredFieldLeftEmptyIsNotSent() {
        Install_Modules_Activity screen = modules();
        Configure_Modules_Activity form = Robolectric.buildActivity(Configure_Modules_Activity.class, open(screen, 0)).setup().get();
        shadowOf(form).clickMenuItem(R.id.save_edit);
        // The empty-form toast is awaited, then the form must still be open with nothing
        // installed.
        waitFor(() -> context().getString(R.string.msg_empty_form).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(null, installed("501"));
    }

    @Test
    public void aModuleWithoutAFormIsInstalledAfterAConfirmation() {
        Install_Modules_Activity screen = modules();
        ListView list = screen.findViewById(R.id.list_modules);
        // Row 1 has no form, so a confirmation dialog appears instead of a new screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the installation and its toast arrive later, so each is awaited separately.
        waitFor(() -> installed("502") != null);
        waitFor(() -> context().getString(R.string.operriuscita).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReloadTheServerRefusesKeepsTheRowsAndTheirModules() {
        Install_Modules_Activity screen = modules();
        Intent configure = open(screen, 0);
        // The shared stub's getGateBeeModules handler is saved, replaced with one that returns an
        // error, and restored in finally so other tests see the normal list.
        StubApiServer server = StubApiServer.startShared();
        StubApiServer.Handler list = server.handler("getGateBeeModules");
        server.api("getGateBeeModules", r -> StubApiServer.error(1, "Gate offline"));
        try {
            // The returned result makes the list reload, which the stub now refuses with Gate
            // offline.
            shadowOf(screen).receiveResult(configure, Activity.RESULT_OK, null);
            waitFor(() -> "Gate offline".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.api("getGateBeeModules", list);
        }
        // After the refused reload, all three rows remain and row 0 still opens module 501.
        assertEquals(3, ((ListView) screen.findViewById(R.id.list_modules)).getAdapter().getCount());
        assertEquals("501", open(screen, 0).getStringExtra("module_id"));
    }
}
