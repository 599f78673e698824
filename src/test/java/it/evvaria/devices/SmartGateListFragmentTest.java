/*
 * Tests the gates section of the main screen against one gate that GateTestSupport stores before
 * each test and clears after it. gatesSection builds the main screen, picks drawer entry 2 and
 * waits for gate names. From there a test opens a gate's details, renames it, or adds a gate.
 * Screens the main activity starts are built by hand with Robolectric, and their results are
 * delivered back with receiveResult, so each leg of the round trip is driven explicitly.
 * Server-side effects are read from storedGate by serial.
 */
package it.evvaria.devices;

import static it.evvaria.GateTestSupport.LABEL;
import static it.evvaria.GateTestSupport.SERIAL;
import static it.evvaria.GateTestSupport.storedGate;
import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import it.evvaria.GateTestSupport;
import it.evvaria.ViewFinder;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.Programming_Mode_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.gatebee.Details_Smart_Gate_Activity;
import it.evvaria.model.SmartGate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B4 (and B2 from the gate list): the account's gates, a gate's details, its name and its bees. */
@RunWith(RobolectricTestRunner.class)
public class SmartGateListFragmentTest {

    @Before
    public void setUp() throws Exception {
        GateTestSupport.signedInWithGate();
        // Sets configurazione_completata to true before any activity is built, the same value a
        // finished sign-in stores.
        context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("configurazione_completata", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.tearDown();
    }

    /** The main screen showing its gates section (drawer entry 2). */
    private static Main_mybees gatesSection() {
        Main_mybees main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks with a null view at position 2, using the id the drawer's adapter reports for
        // that position.
        drawer.performItemClick(null, 2, drawer.getItemIdAtPosition(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits until at least one name is readable, so callers can index [0].
        waitFor(() -> gateNames(main).length > 0);
        return main;
    }

    /**
     * Reads the "titolo" value of each adapter item, treating items as maps. It returns an empty
     * array while the list or its adapter is missing, so the caller's wait keeps polling.
     */
    private static String[] gateNames(Main_mybees main) {
        ListView list = main.findViewById(R.id.listviewpull);
        if (list == null || list.getAdapter() == null) return new String[0];
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("titolo");
        return names;
    }

    /** Waits for the activity to start a screen of this class, passing over other intents (the main screen's own). */
    private static Intent startedScreen(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes each intent from the queue, so drained intents are kept
        // here for the second loop.
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            // Drains every queued intent, including the ones the main screen started for itself.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(i);
            for (Intent i : started)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
            return false;
        });
        for (Intent i : started)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        return null;
    }

    @Test
    public void theGatesDetailsRenameAndBees() {
        Main_mybees main = gatesSection();
        assertEquals(LABEL, gateNames(main)[0]);

        ListView list = main.findViewById(R.id.listviewpull);
        // Clicks row 0 with a fresh view built by the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The details screen is started for a result, so its intent comes from the for-result
        // queue.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Details_Smart_Gate_Activity.class.getName(), open.getComponent().getClassName());
        Details_Smart_Gate_Activity details = Robolectric.buildActivity(Details_Smart_Gate_Activity.class, open).setup().get();

        // Its bees, from the bees row.
        RecyclerView info = details.findViewById(R.id.list_view);
        // ViewFinder.row picks the row showing the numb_bees label; clicking it lists the gate's
        // bees in a dialog.
        ViewFinder.row(info, context().getString(R.string.numb_bees)).performClick();
        AlertDialog bees = (AlertDialog) ShadowDialog.getLatestDialog();
        // The seeded gate has two bees, with Luce soggiorno first.
        assertEquals(2, bees.getListView().getAdapter().getCount());
        assertEquals("Luce soggiorno", bees.getListView().getAdapter().getItem(0));
        // Dismissed so that the next getLatestDialog call returns the actions sheet.
        bees.dismiss();

        // A new name, from the actions sheet.
        details.findViewById(R.id.fab_setting).performClick();
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        ViewFinder.row(sheet, context().getString(R.string.name)).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Casa al mare");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the label stored for SERIAL until the new name arrives.
        waitFor(() -> "Casa al mare".equals(storedGate(SERIAL).get("label").getAsString()));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The details screen returns the renamed gate as the "smartgate" extra along with
        // RESULT_OK.
        SmartGate.DatiSmartGate renamed = (SmartGate.DatiSmartGate) shadowOf(details).getResultIntent().getSerializableExtra("smartgate");
        assertEquals("Casa al mare", renamed.getLabel());

        // Back on the list, which reloads.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        waitFor(() -> "Casa al mare".equals(gateNames(main)[0]));
    }

    @Test
    public void aGateAddedFromTheListOpensItsSearchAndTheListStays() {
        Main_mybees main = gatesSection();
        // The add form's fields are then found on main itself, not on a started activity.
        shadowOf(main).clickMenuItem(R.id.add);
        ((EditText) main.findViewById(R.id.editText_nomesg)).setText("Garage");
        ((EditText) main.findViewById(R.id.editText1)).setText("SG-0001-B904");
        shadowOf(main).clickMenuItem(R.id.save_edit);
        waitFor(() -> storedGate("SG-0001-B904") != null);

        // startedScreen skips main's own intents. The programming mode screen it finds carries the
        // new serial and name.
        Intent next = startedScreen(main, Programming_Mode_Activity.class);
        assertEquals("SG-0001-B904", next.getStringExtra("serial"));
        assertEquals("Garage", next.getStringExtra("title"));
        // The gate list is still the content fragment after the add.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SmartGateListFragment);
    }

    @Test
    public void aRenameTheServerRefusesShowsTheError() {
        Main_mybees main = gatesSection();
        ListView list = main.findViewById(R.id.listviewpull);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Details_Smart_Gate_Activity details = Robolectric.buildActivity(Details_Smart_Gate_Activity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        details.findViewById(R.id.fab_setting).performClick();
        ViewFinder.row((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), context().getString(R.string.name)).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> context().getString(R.string.erroreoper).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The stored label is still the seeded LABEL.
        assertEquals(LABEL, storedGate(SERIAL).get("label").getAsString());
    }
}
