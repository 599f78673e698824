/*
 * Exercises the custom-scenario editor Create_Custom_Activity through its pages, as a user would:
 * 0 is home, 1 is conditions, 2 is actions. The + button on a page starts a catalogue picker, a
 * catalogue row starts an Edit_Custom_Activity form, and each finished screen's result is passed
 * back explicitly with receiveResult to the screen that started it. Saves go through the settings
 * menu item and are checked against the scenarios the stub server stores for the signed-in user.
 * Helpers force a measure and layout pass on RecyclerViews so their child rows exist before they
 * are tapped or counted.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.scenariocustom.Add_Action_Activity;
import it.evvaria.activity.scenariocustom.Add_Condition_Activity;
import it.evvaria.activity.scenariocustom.Edit_Custom_Activity;
import it.evvaria.model.Scenario_Dash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** Custom scenario (job D4): conditions and actions added, edited, deleted; enable, rename, icon, save. */
@RunWith(RobolectricTestRunner.class)
public class CustomScenarioTest {

    /**
     * Set by the sign-in; scenarios() and scenario(id) read the user's stored scenarios from it.
     */
    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    @Test
    public void newScenarioWithAConditionAndAnActionRenamedWithIconIsSaved() {
        // Built without a data extra, the screen starts a new scenario rather than editing a
        // stored one.
        Create_Custom_Activity screen = Robolectric.buildActivity(Create_Custom_Activity.class).setup().get();
        // The home page holds the shortcuts, the rename row and the icon picker that the test taps
        // below.
        View home = screen.pages[0].getView();

        // The condition shortcut only switches to tab 1; it opens no other screen.
        home.findViewById(R.id.cond).performClick();
        assertEquals(1, screen.tabs.getSelectedTabPosition());
        // Catalogue row 0 filled with 28 becomes the scenario's single condition.
        pick(screen, 1, 0, "28");
        home.findViewById(R.id.action).performClick();
        pick(screen, 2, 0, "Apri la finestra");
        // list() lays the RecyclerView out first, so getChildAt(0) below returns a bound row
        // rather than null.
        assertEquals(1, list(screen, 1).getAdapter().getItemCount());
        assertEquals("Temperatura", ((TextView) list(screen, 1).getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        assertEquals("Notifica", ((TextView) list(screen, 2).getChildAt(0).findViewById(R.id.textView1)).getText().toString());

        // Opens the rename dialog; its OK writes the new name onto the home page.
        home.findViewById(R.id.linearLayout3).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Serra calda");
        ((AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.icons).performClick();
        AlertDialog icons = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = find(icons.getWindow().getDecorView(), GridView.class);
        // Selects grid position 5, which the save below must store as the thermometer icon file.
        grid.performItemClick(null, 5, 5);
        icons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Serra calda", ((TextView) home.findViewById(R.id.textView32)).getText().toString());
        // textView30 shows the name of the first condition.
        assertEquals("Temperatura", ((TextView) home.findViewById(R.id.textView30)).getText().toString());

        // The settings menu item saves. Finishing is awaited because saving completes
        // asynchronously, and the result must be RESULT_OK.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        JobSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Looked up by name because a new scenario gets an id chosen by the server, which must
        // differ from seed scenario 701.
        JsonObject saved = StubApiServer.find(scenarios(), "name", new JsonPrimitive("Serra calda"));
        assertNotEquals(701, saved.get("id").getAsInt());
        assertEquals("Serra calda", saved.get("name").getAsString());
        assertEquals("Custom Scenario", saved.get("description").getAsString());
        JsonObject logic = saved.getAsJsonObject("customLogic");
        assertEquals("p-scenari-icona-termometro.png", logic.get("icon").getAsString());
        JsonObject condition = logic.getAsJsonArray("conditions").get(0).getAsJsonObject();
        assertEquals(1, logic.getAsJsonArray("conditions").size());
        // The lone condition keeps its catalogue id, is saved with operator and, and its first
        // value holds the typed 28.
        assertEquals(501, condition.get("id").getAsInt());
        assertEquals("and", condition.get("operator").getAsString());
        assertEquals("28", value(condition));
        assertEquals("Apri la finestra", value(logic.getAsJsonArray("actions").get(0).getAsJsonObject()));
    }

    @Test
    public void existingScenarioConditionEditedActionReplacedAndSaved() {
        Create_Custom_Activity screen = open(701);
        // The seed scenario's summary is the at-least-one-condition text; the condition added
        // below is saved with operator or to match.
        assertEquals("Almeno una delle Condizioni è verificata",
                ((TextView) screen.pages[0].getView().findViewById(R.id.textView42)).getText().toString());

        // The condition's form opens filled with its value; a new value replaces it.
        Intent form = tapRow(screen, 1, 0);
        // form() waits until the template inflates, and the single input already shows the stored
        // value 30.
        assertEquals("30", input(form(form)).getText().toString());
        finishForm(screen, form, "35");

        // The action is deleted from its form and another added; two conditions, the second added.
        Intent action = tapRow(screen, 2, 0);
        Edit_Custom_Activity edit = form(action);
        // Delete finishes the form. Passing its result back by hand removes the action row,
        // leaving the actions list empty.
        shadowOf(edit).clickMenuItem(R.id.delete);
        shadowOf(screen).receiveResult(action, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(0, list(screen, 2).getAdapter().getItemCount());
        pick(screen, 2, 0, "Chiudi");
        // A one-element array lets the anonymous observer record the insert position.
        final int[] inserted = {-1};
        list(screen, 1).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        pick(screen, 1, 1, "07:30");
        // The new condition is inserted at position 1, after the existing one, not at the top of
        // the list.
        assertEquals(1, inserted[0]);
        // getChildCount counts laid-out children, so both conditions are bound as visible rows.
        assertEquals(2, list(screen, 1).getChildCount());

        shadowOf(screen).clickMenuItem(R.id.action_settings);
        JobSupport.waitFor(screen::isFinishing);

        // After saving, the edited value, the added Orario condition, the replacing action, and
        // the untouched icon and exec_conf all reach the stored record.
        JsonObject logic = scenario(701).getAsJsonObject("customLogic");
        JsonArray conditions = logic.getAsJsonArray("conditions");
        assertEquals(2, conditions.size());
        assertEquals("35", value(conditions.get(0).getAsJsonObject()));
        assertEquals("Orario", conditions.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("or", conditions.get(1).getAsJsonObject().get("operator").getAsString());
        assertEquals(1, logic.getAsJsonArray("actions").size());
        assertEquals("Chiudi", value(logic.getAsJsonArray("actions").get(0).getAsJsonObject()));
        assertEquals("p-scenari-icona-weather.png", logic.get("icon").getAsString());
        assertTrue(logic.get("exec_conf").getAsBoolean());
    }

    @Test
    public void enableSwitchPausesTheScenarioAtOnce() {
        Create_Custom_Activity screen = open(701);
        View home = screen.pages[0].getView();
        // The seed scenario starts enabled, so the tap below turns it off.
        assertTrue(((Checkable) home.findViewById(R.id.switch3)).isChecked());

        // Tapping the enable row saves at once and closes the screen without using the save menu.
        home.findViewById(R.id.relativeLayout4).performClick();
        JobSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(scenario(701).get("enabled").getAsBoolean());
    }

    @Test
    public void saveNeedsAConditionAndAnAction() {
        // The stored scenarios are snapshotted as JSON text and compared after the refused save,
        // to show nothing was written.
        String stored = scenarios().toString();
        Create_Custom_Activity screen = Robolectric.buildActivity(Create_Custom_Activity.class).setup().get();
        pick(screen, 1, 0, "28");

        // Only a condition was added, so saving is refused with a toast and the screen stays open.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.cc_need_condition_action), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(stored, scenarios().toString());
    }

    @Test
    public void anIncompleteFormAddsNothingAndTheListStaysOpen() {
        Create_Custom_Activity screen = Robolectric.buildActivity(Create_Custom_Activity.class).setup().get();
        // Opens the action catalogue from the + on page 2.
        Intent pickIntent = tapFab(screen, 2);
        Add_Action_Activity picker = Robolectric.buildActivity(Add_Action_Activity.class, pickIntent).setup().get();
        Intent form = tapRow(picker, 0);

        Edit_Custom_Activity edit = form(form);
        // Up without typing anything submits an incomplete form, which still finishes.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
        // Whatever result the incomplete form returns, the picker must stay open and the actions
        // list must stay empty.
        shadowOf(picker).receiveResult(form, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertFalse(picker.isFinishing());
        assertEquals(0, list(screen, 2).getAdapter().getItemCount());
    }

    @Test
    public void withoutSessionTheCatalogueShowsTheNetworkError() {
        // The stored token is replaced, so the catalogue request is made without a valid session.
        JobSupport.context().getSharedPreferences("EVVARIA", 0).edit().putString("token", "expired").commit();
        Add_Condition_Activity picker = Robolectric.buildActivity(Add_Condition_Activity.class).setup().get();
        // The empty view becomes visible once loading has failed, and the network-error toast
        // accompanies it.
        JobSupport.waitFor(() -> picker.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(picker.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void rowsSurviveRecreationOnceEach() {
        // The controller is built from an intent carrying the scenario data, so the recreated
        // instance gets the same extras.
        Intent intent = new Intent(JobSupport.context(), Create_Custom_Activity.class).putExtra("data", data(701));
        ActivityController<Create_Custom_Activity> controller = Robolectric.buildActivity(Create_Custom_Activity.class, intent).setup();
        pick(controller.get(), 1, 1, "07:30");
        // Recreation destroys and rebuilds the activity; get() then returns the new instance. The
        // added row must be neither lost nor doubled.
        controller.recreate();
        Create_Custom_Activity screen = controller.get();

        // Two conditions (the seed one plus the added one) and one action mean each row was
        // restored exactly once.
        assertEquals(2, list(screen, 1).getAdapter().getItemCount());
        assertEquals(1, list(screen, 2).getAdapter().getItemCount());
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        JobSupport.waitFor(screen::isFinishing);
        JsonArray conditions = scenario(701).getAsJsonObject("customLogic").getAsJsonArray("conditions");
        assertEquals(2, conditions.size());
        assertEquals("07:30", value(conditions.get(1).getAsJsonObject()));
        assertEquals("or", conditions.get(1).getAsJsonObject().get("operator").getAsString());
    }

    // ---------------------------------------------------------------- the user's steps

    /** The screen on a stored scenario, with the "data" the dashboard hands on. */
    Create_Custom_Activity open(int id) {
        Intent intent = new Intent(JobSupport.context(), Create_Custom_Activity.class).putExtra("data", data(id));
        return Robolectric.buildActivity(Create_Custom_Activity.class, intent).setup().get();
    }

    /**
     * Gson maps the stored scenario JSON onto Scenario_Dash.Data by field name, so the names must
     * match the server's JSON.
     */
    Scenario_Dash.Data data(int id) {
        return new Gson().fromJson(scenario(id), Scenario_Dash.Data.class);
    }

    /** On page 1 (conditions) or 2 (actions): +, the catalogue's row, its form filled with text, back. */
    void pick(Create_Custom_Activity screen, int page, int row, String text) {
        // The tab is selected before pressing +, as a user would.
        screen.tabs.getTabAt(page).select();
        Intent pickIntent = tapFab(screen, page);
        // Page 1 must launch Add_Condition_Activity and any other page Add_Action_Activity.
        assertEquals((page == 1 ? Add_Condition_Activity.class : Add_Action_Activity.class).getName(), pickIntent.getComponent().getClassName());
        // Both pickers are held as Add_Action_Activity, which compiles only because
        // Add_Condition_Activity extends it. tapRow relies on the same type.
        Add_Action_Activity picker = page == 1 ? Robolectric.buildActivity(Add_Condition_Activity.class, pickIntent).setup().get()
                : Robolectric.buildActivity(Add_Action_Activity.class, pickIntent).setup().get();
        Intent form = tapRow(picker, row);
        finishForm(picker, form, text);
        assertTrue(picker.isFinishing());
        // The picker's own result, carrying the filled form, goes to the scenario screen under the
        // intent the fab started.
        shadowOf(screen).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    Intent tapFab(Create_Custom_Activity screen, int page) {
        screen.pages[page].getView().findViewById(R.id.fab).performClick();
        // getNextStartedActivityForResult removes the recorded start it returns, so successive
        // calls see successive starts.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Taps a row of the catalogue once it is loaded; returns the form it opens. */
    Intent tapRow(Add_Action_Activity picker, int row) {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.list);
        // Catalogue rows load from the server, so the list is laid out again on each check until
        // the wanted row exists.
        JobSupport.waitFor(() -> layout(list).getChildCount() > row);
        list.getChildAt(row).performClick();
        return shadowOf(picker).getNextStartedActivityForResult().intent;
    }

    /** Taps a row of a page's list; returns the form it opens. */
    Intent tapRow(Create_Custom_Activity screen, int page, int row) {
        // Page rows are already held locally, so one layout pass is enough and no wait is needed.
        layout(list(screen, page)).getChildAt(row).performClick();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The form screen once its template is loaded. */
    static Edit_Custom_Activity form(Intent intent) {
        Edit_Custom_Activity edit = Robolectric.buildActivity(Edit_Custom_Activity.class, intent).setup().get();
        // The form adds its fields only after its template loads, so a first child in formfrag
        // marks it as ready.
        JobSupport.waitFor(() -> ((ViewGroup) edit.findViewById(R.id.formfrag)).getChildCount() > 0);
        return edit;
    }

    static AppCompatEditText input(Edit_Custom_Activity edit) {
        // Returns the first AppCompatEditText in depth-first order; the forms used here each have
        // one.
        return find(edit.findViewById(R.id.formfrag), AppCompatEditText.class);
    }

    /** Types text in the form's (only) input, submits it with Up and hands the result to the screen that opened it. */
    static void finishForm(Activity opener, Intent intent, String text) {
        Edit_Custom_Activity edit = form(intent);
        input(edit).setText(text);
        // Up submits the form, and RESULT_OK shows the form accepted the input.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is matched to the opener's request by this same intent.
        shadowOf(opener).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    RecyclerView list(Create_Custom_Activity screen, int page) {
        return layout((RecyclerView) screen.pages[page].getView().findViewById(R.id.list));
    }

    static RecyclerView layout(RecyclerView list) {
        // A fixed 480 by 800 measure and layout makes the RecyclerView create and bind its child
        // rows for the test.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    JsonArray scenarios() {
        return StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "scenarios");
    }

    JsonObject scenario(long id) {
        // The message names the missing id if the assertion fails.
        JsonObject s = StubApiServer.find(scenarios(), "id", new JsonPrimitive(id));
        assertNotNull("scenario " + id + " stored", s);
        return s;
    }

    static String value(JsonObject entry) {
        // Reads the first entry of the values array; an entry without values throws instead of
        // returning null.
        return entry.getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString();
    }

    /**
     * Searches depth first, returning the root itself if it matches, otherwise the first match
     * among descendants in child order, or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
