/*
 * Tests the single-scenario screen against a stub API server that setUp signs a user into. Every
 * test builds the screen from the scenario record the client API returns, then presses its
 * buttons, menu item or pager tabs. Where an action changes data, the test reads back the scenario
 * the server stores for that user, so the UI is judged by its effect on server state. Actions that
 * complete end with the screen finishing with RESULT_OK. After each finish a fresh screen is
 * opened from newly loaded data. The edit helpers wait for the form tab to fill its three rows
 * asynchronously.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.api.ApiClient;
import it.evvaria.devices.ScenarioFormFragment;
import it.evvaria.model.Scenario_Dash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** D2: one scenario's screen, opened with the data the dashboard hands it. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioDashActivityTest {

    /**
     * Set by setUp and read through stored(); one test stops it so that every later request fails.
     */
    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts signed in with the server this returns.
        server = JobSupport.signedIn();
    }

    /** Scenario id as the dashboard loaded it, in its screen. */
    static ScenarioDash_Activity open(int id) throws Exception {
        // Loads all scenarios through ApiClient, as the dashboard would, and hands the matching
        // Data to the screen as the "data" extra. setup() drives the activity through create,
        // start and resume, so its views are ready when this returns. For example, open(201) gives
        // the screen titled "Notte".
        for (Scenario_Dash.Data data : new ApiClient(JobSupport.context()).getScenarios().getData())
            if (data.getId() == id)
                return Robolectric.buildActivity(ScenarioDash_Activity.class, new Intent().putExtra("data", data)).setup().get();
        // Reaching this means the server's scenarios lack the id, not that the screen failed.
        throw new AssertionError("no scenario " + id);
    }

    /**
     * Finds a pager page by the tag FragmentPagerAdapter gives the pages it adds, made from the
     * pager's view id and the position. It is null until the pager has created that page.
     */
    static Fragment page(ScenarioDash_Activity screen, int position) {
        return screen.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Looks the scenario up by numeric id in the user's "scenarios" collection on the server.
     * Tests both read the returned object and change it, and it is null once the scenario is
     * deleted.
     */
    JsonObject stored(int id) {
        return StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "scenarios"), "id",
                new com.google.gson.JsonPrimitive(id));
    }

    /**
     * The screen finishes by itself after a completed action, and RESULT_OK is how it reports
     * success to its caller.
     */
    static void waitFinished(Activity screen) {
        JobSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void pauseRunAndDeleteAScenario() throws Exception {
        // Scenario 201 starts out enabled; each of the three actions below finishes the screen, so
        // each one opens a new screen.
        ScenarioDash_Activity screen = open(201);
        assertEquals("Notte", screen.getSupportActionBar().getTitle());
        // Enabled scenario: the button pauses it.
        screen.findViewById(R.id.ImageView01).performClick();
        waitFinished(screen);
        // Pausing does two things on the server: it disables the scenario and flags it as paused
        // by the user.
        assertFalse(stored(201).get("enabled").getAsBoolean());
        assertTrue(stored(201).get("pausedFromUser").getAsBoolean());

        screen = open(201);
        // imageView1 runs the scenario: the server records lastRun and the screen toasts the
        // scenario's name.
        screen.findViewById(R.id.imageView1).performClick();
        waitFinished(screen);
        assertEquals("Scenario Notte started", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(201).has("lastRun"));

        screen = open(201);
        screen.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinished(screen);
        assertNull(stored(201));
    }

    @Test
    public void aScenarioThatCannotRunNowShowsTheServerReason() throws Exception {
        ScenarioDash_Activity screen = open(201);
        // The stored scenario is changed after the screen has loaded its copy, so the refusal can
        // only come from the server's reply.
        stored(201).addProperty("runnable", false);
        screen.findViewById(R.id.imageView1).performClick();
        // The screen stays open after a refused run, so the user can try again.
        JobSupport.waitFor(() -> "Scenario Notte cannot be run now".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutTheServerTheScreenStaysUsable() throws Exception {
        ScenarioDash_Activity screen = open(201);
        // From here on every request fails, which is how losing the network is simulated.
        server.stop();
        screen.findViewById(R.id.ImageView01).performClick();
        // A failed pause shows the generic operation error toast, and no dialog is left on screen.
        JobSupport.waitFor(() -> screen.getString(R.string.erroreoper).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Dropping the pause's dialog makes the next check look only at the dialog the run request
        // opens.
        ShadowDialog.reset();
        screen.findViewById(R.id.imageView1).performClick();
        JobSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    /** The edit tab's form, loaded as the tab is shown. */
    static LinearLayout editForm(ScenarioDash_Activity screen) {
        // Position 1 holds the form page. Its rows appear only after the scenario's fields load,
        // so the helper waits until three are present: name, tag and start hour.
        screen.viewPager.setCurrentItem(1);
        LinearLayout form = (LinearLayout) page(screen, 1).getView().findViewById(R.id.formfrag);
        JobSupport.waitFor(() -> form.getChildCount() == 3);
        return form;
    }

    /** The text field of form row i (label row, line, field). */
    static EditText field(LinearLayout form, int row) {
        LinearLayout r = (LinearLayout) form.getChildAt(row);
        // Each row ends with its input, so the last child is taken whatever label views come
        // before it.
        return (EditText) r.getChildAt(r.getChildCount() - 1);
    }

    @Test
    public void editTheScenarioFormAndSave() throws Exception {
        ScenarioDash_Activity screen = open(201);
        assertTrue(page(screen, 1) instanceof ScenarioFormFragment);
        LinearLayout form = editForm(screen);
        // The form comes filled with what the scenario holds.
        assertEquals("Notte", field(form, 0).getText().toString());
        assertEquals("NT", field(form, 1).getText().toString());
        assertEquals("22:00", field(form, 2).getText().toString());

        field(form, 0).setText("Notte fonda");
        field(form, 1).setText("NF");
        field(form, 2).setText("23:30");
        // The settings menu item is the save action.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        waitFinished(screen);

        JsonObject saved = stored(201);
        assertEquals("Notte fonda", saved.get("name").getAsString());
        // The tag is saved under layout.tag_name and the start hour as the value of the start_hour
        // entry in scenarioValues, not as top-level fields.
        assertEquals("NF", saved.getAsJsonObject("layout").get("tag_name").getAsString());
        for (JsonElement v : saved.getAsJsonArray("scenarioValues"))
            if (v.getAsJsonObject().get("name").getAsString().equals("start_hour"))
                assertEquals("23:30", v.getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void anEmptyRequiredFieldOrALongTagIsNotSaved() throws Exception {
        ScenarioDash_Activity screen = open(201);
        LinearLayout form = editForm(screen);

        field(form, 1).setText("LONG");
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        // A four-letter tag is refused at once with the tag error on its field, with no wait for
        // the server.
        assertEquals(screen.getString(R.string.error_tag), field(form, 1).getError().toString());

        field(form, 1).setText("NT");
        field(form, 2).setText("");
        // With the tag valid again, an empty start hour blocks the save with a toast rather than a
        // field error.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        JobSupport.waitFor(() -> screen.getString(R.string.msg_empty_form).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // The first scenarioValues entry still holds the old start hour, so nothing was written.
        assertEquals("22:00", stored(201).getAsJsonArray("scenarioValues").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void infoTabListsTheExtendedLayout() throws Exception {
        ScenarioDash_Activity screen = open(202);
        // Scenario 202 has an extended layout, which adds a fourth tab listing its entries.
        assertEquals(4, screen.viewPager.getAdapter().getCount());
        screen.viewPager.setCurrentItem(3);
        ListView list = (ListView) page(screen, 3).getView().findViewById(android.R.id.list);
        // The list fills asynchronously; this scenario's fixture has one entry, a temperature
        // label and value.
        JobSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Temperatura", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("21.5 °C", ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());

        // The gate reports a new reading of the scenario: the tab shows it.
        GateCommands gate = GateCommands.open().subscribe();
        try {
            // A pushed message of this kind for scenario 202 carries a new extended layout, and
            // the tab already on screen must redraw with it.
            gate.deliver("{\"message_type\":3,\"data\":{\"id\":202,\"layout\":{\"layout_type\":-2},"
                    + "\"extended_layout\":[{\"type\":\"text\",\"label\":\"Temperatura\",\"value\":\"23 °C\"}]}}");
        } finally {
            // Closing in finally keeps the gate connection from outliving a failed delivery.
            gate.close();
        }
        JobSupport.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString().equals("23 °C"));

        // Without an extended layout there is no info tab.
        assertEquals(3, open(201).viewPager.getAdapter().getCount());
    }
}
