/*
 * Checks Edit_Actuator_Activity reached from the Add_Actuators list. edit(row) opens the list,
 * waits for its adapter, taps a row and builds the editor from the intent the list started; save()
 * clicks the save item and waits for the editor to finish. Results are read back from the
 * actuators the stub server stores for the signed-in user, the DatabaseHelper widgets table and
 * Robolectric's AppWidgetManager shadow. Rows 0, 1 and 2 are the seeded actuators 201, 202 and
 * 203, as the inline comments describe them.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.database.DatabaseHelper;
import it.evvaria.widget.WidgetController_Do_Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubApiServer;

/** The actuator editor, opened from the actuator list as a user does: save (savemyactuator), widgets renamed. */
@RunWith(RobolectricTestRunner.class)
public class Edit_Actuator_ActivityTest {

    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    /** Opens the list and taps the row of the given actuator; returns the editor it starts. */
    private Edit_Actuator_Activity edit(int row) {
        // The editor is opened through the list rather than built directly, so it gets the extras
        // the list puts in its intent.
        Add_Actuators list = Robolectric.buildActivity(Add_Actuators.class).setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        // The adapter is set only after the list loads, so the test waits for it before tapping.
        JobSupport.waitFor(() -> rows.getAdapter() != null);
        // Passes a null view, with position and id both equal to the row.
        rows.performItemClick(null, row, row);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Edit_Actuator_Activity.class, intent).setup().get();
    }

    private Edit_Actuator_Activity save(Edit_Actuator_Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.save_edit);
        // Finishing marks the end of the asynchronous save whether it succeeded or not; callers
        // check the result code.
        JobSupport.waitFor(editor::isFinishing);
        return editor;
    }

    private JsonObject stored(int id) {
        // Finds the stored record by numeric id among the user's actuators.
        return StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuators"),
                "id", new JsonPrimitive(id));
    }

    @Test
    public void savesTheNewNameKeepsTheStarAndRenamesItsWidget() {
        // Registers a do-button widget with Robolectric's widget manager, so there is a widget for
        // the save to rename.
        int widgetId = shadowOf(AppWidgetManager.getInstance(JobSupport.context()))
                .createWidget(WidgetController_Do_Button.class, R.layout.widget_do_button);
        DatabaseHelper db = new DatabaseHelper(JobSupport.context());
        db.insertWidget(db.getWritableDatabase(), widgetId, 201, "Luce", "t");  // as the widget's set-up stores it

        Edit_Actuator_Activity editor = edit(0);  // "Luce", starred
        ((EditText) editor.findViewById(R.id.editText1)).setText("Luce tavolo");
        ((EditText) editor.findViewById(R.id.editText2)).setText("tavolo");
        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Luce tavolo", shadowOf(editor).getResultIntent().getStringExtra("name"));
        JsonObject luce = stored(201);
        assertEquals("Luce tavolo", luce.get("name").getAsString());
        assertEquals("tavolo", luce.get("vocal_tag").getAsString());
        // Fields the form leaves alone (starred, actuator type and icon) must come through the
        // save unchanged.
        assertTrue(luce.get("starred").getAsBoolean());
        assertEquals(1, luce.getAsJsonObject("configuration").get("actuator_type").getAsInt());
        assertEquals("bulb", luce.getAsJsonObject("configuration").get("icon").getAsString());

        // The widgets table row for this widget must carry the new name.
        Cursor row = db.getReadableDatabase().rawQuery("select name from widgets where widgetId=?", new String[]{"" + widgetId});
        row.moveToFirst();
        assertEquals("Luce tavolo", row.getString(0));
        row.close();
        // The widget's displayed text is refreshed with the new name too.
        assertEquals("Luce tavolo", ((TextView) shadowOf(AppWidgetManager.getInstance(JobSupport.context()))
                .getViewFor(widgetId).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aLinkedStatusSensorIsShownAndKeptOnSave() {
        Edit_Actuator_Activity editor = edit(1);  // "Lampada", timed 2.5 s, state read from sensor 401
        Spinner sensors = editor.findViewById(R.id.sensors);
        // The list fills in steps (header rows, then the stored link): wait for the linked sensor.
        JobSupport.waitFor(() -> sensors.getAdapter() != null && "Stato luce\nLuce soggiorno".equals(sensors.getSelectedItem()));
        save(editor);

        JsonObject conf = stored(202).getAsJsonObject("configuration");
        // The link to sensor 401 and the 2.5 second timing are written back, and no bistabile key
        // is added.
        assertEquals(401, conf.get("status").getAsLong());
        assertEquals(2.5, conf.get("actuator_timing").getAsDouble(), 0.001);
        assertFalse("not made bistable", conf.has("bistabile"));
    }

    @Test
    public void eachOpeningSavesOnlyItsOwnActuatorsSettings() {
        // Saving 203 and then 201 shows that one editor's settings do not leak into the other: 201
        // gets no color and no vocal_tag.
        save(edit(2));  // "Lampadina RGB", red
        assertEquals("[255,0,0]", stored(203).getAsJsonObject("configuration").get("color").toString());
        save(edit(0));  // "Luce", no vocal tag
        assertFalse(stored(201).getAsJsonObject("configuration").has("color"));
        assertFalse("an empty vocal tag is left out", stored(201).has("vocal_tag"));
    }

    @Test
    public void aFailedSaveClosesTheEditorCancelled() {
        Edit_Actuator_Activity editor = edit(0);
        // The token is expired after the editor has opened, so only the save request fails.
        editor.getSharedPreferences("EVVARIA", 0).edit().putString("token", "expired").commit();
        ((EditText) editor.findViewById(R.id.editText1)).setText("Luce tavolo");
        save(editor);
        // A failed save closes the editor with RESULT_CANCELED, and the stored name stays Luce.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Luce", stored(201).get("name").getAsString());
    }
}
