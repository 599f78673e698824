/*
 * Exercises Add_IR_Activity for bee 103 against the stub server and a GateCommands subscription,
 * which returns the commands the app sends (await) and injects gate reports (deliver). learn() is
 * the shared first step: it asks the server to learn, checks the stored flag, then delivers
 * LEARNED so the result panel with the code and its two possible controllers appears. The tests
 * then test and save the code as an actuator, link a chosen controller, or open
 * Full_Controller_Activity and let a command go unacknowledged.
 */
package it.evvaria.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.activity.R;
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

/** The IR bee's remote: learn a code, test it, save it, link a known controller or try it in full. */
@RunWith(RobolectricTestRunner.class)
public class Add_IR_ActivityTest {

    /** What the gate reports after the learn request: the code pressed and the controllers that send it. */
    private static final String LEARNED = "{\"message_type\":8,\"data\":[{\"bee_id\":103,\"code_type\":1,\"code_len\":32,"
            + "\"code_value\":[224,224,64,191],\"possible_controllers\":["
            + "{\"brand\":\"LG\",\"rc_controller_id\":502,\"rc_controller_name\":\"TV\",\"command_name\":\"Power\"},"
            + "{\"brand\":\"Samsung\",\"rc_controller_id\":501,\"rc_controller_name\":\"TV\",\"command_name\":\"Power\"}]}]}";

    private StubApiServer server;
    private GateCommands commands;
    private Add_IR_Activity activity;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        // Opened before the activity is built, and closed in tearDown even when a test fails.
        commands = GateCommands.open().subscribe();
        // as the IR bee's details start it
        activity = Robolectric.buildActivity(Add_IR_Activity.class,
                new Intent(JobSupport.context(), Add_IR_Activity.class).putExtra("filter", 103)).setup().get();
    }

    @After
    public void tearDown() {
        commands.close();
    }

    /** Learn: the server is asked to learn the next press; the gate then reports the code. */
    private void learn() throws Exception {
        // Learning is under way once the research view shows.
        activity.findViewById(R.id.button_ir).performClick();
        JobSupport.waitFor(() -> activity.findViewById(R.id.research).getVisibility() == View.VISIBLE);
        // Checked on the stored user's JSON as text, so "learning":true anywhere in that user
        // matches.
        assertTrue(user().toString().contains("\"learning\":true"));
        commands.deliver(LEARNED);
        // Asserted right after deliver, with no looper idle in between.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finalL).getVisibility());
    }

    private JsonObject user() {
        return server.userByEmail("mario.rossi@example.com");
    }

    private JsonObject lastActuator() {
        // The newest actuator is the last element of the array; get(-1) throws if the user has
        // none.
        JsonArray all = StubApiServer.coll(user(), "actuators");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    @Test
    public void learnsTestsAndSavesACode() throws Exception {
        learn();
        // Testing sends one command with the learned code and shows the loader; the
        // acknowledgement for bee 103 hides it again.
        activity.findViewById(R.id.button7).performClick();  // test
        JSONObject test = commands.await(1);
        assertEquals(6, test.getInt("command_type"));
        assertEquals(103, test.getInt("smartBeeID"));
        assertEquals("[224,224,64,191]", test.getJSONObject("data").getJSONArray("code_value").toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
        commands.deliver(CommandRecorder.ack(103));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());

        activity.findViewById(R.id.button8).performClick();  // save
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // A positive click with an empty name leaves the dialog showing.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("an empty name keeps the dialog open", name.isShowing());
        // The name field is the first child of the dialog's custom view container.
        EditText field = (EditText) ((android.view.ViewGroup) name.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        field.setText("TV spegni");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving finishes the activity, so the actuator is read from the server only after that.
        JobSupport.waitFor(activity::isFinishing);

        JsonObject saved = lastActuator();
        assertEquals("TV spegni", saved.get("name").getAsString());
        assertEquals(103, saved.get("beeID").getAsInt());
        // The code sits in a configuration object nested inside the actuator's configuration.
        assertEquals("[224,224,64,191]", saved.getAsJsonObject("configuration").getAsJsonObject("configuration").get("code_value").toString());
    }

    @Test
    public void linksTheChosenController() throws Exception {
        learn();
        Spinner controllers = activity.findViewById(R.id.spinner6);
        // The spinner lists both controllers as brand plus controller name, Samsung TV at position
        // 1.
        assertEquals(2, controllers.getCount());
        assertEquals("Samsung TV", controllers.getItemAtPosition(1));
        controllers.setSelection(1);
        // Idled so that the selection listener has run before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button81).performClick();  // add the controller
        JobSupport.waitFor(activity::isFinishing);
        // The name joins the controller label and "Vol+", not the "Power" command name in LEARNED.
        assertEquals("Samsung TV Vol+", lastActuator().get("name").getAsString());
    }

    @Test
    public void triesTheFullControllerAndReportsAnUnconfirmedCommand() throws Exception {
        learn();
        ((Spinner) activity.findViewById(R.id.spinner6)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the full controller for the selected controller, passing its id 501 as a long
        // extra.
        activity.findViewById(R.id.button71).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(501L, full.getLongExtra("id", -1));

        // Robolectric only records the started intent, so the activity is built from it by hand.
        Full_Controller_Activity controller = Robolectric.buildActivity(Full_Controller_Activity.class, full).setup().get();
        RecyclerView grid = controller.findViewById(R.id.grid);
        // The grid fills in later; two cells are expected, the second labelled Vol+.
        JobSupport.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        assertEquals("Vol+", ((TextView) grid.getChildAt(1).findViewById(R.id.textView54)).getText().toString());
        grid.getChildAt(1).performClick();
        // Tapping a cell sends that command for bee 103, with a code different from the learned
        // one.
        JSONObject vol = commands.await(1);
        assertEquals(103, vol.getInt("smartBeeID"));
        assertEquals("[224,224,224,31]", vol.getJSONObject("data").getJSONArray("code_value").toString());
        assertEquals(32, vol.getJSONObject("data").getInt("code_len"));

        // Advancing the clock 7 seconds without delivering an acknowledgement brings the failure
        // toast and hides the loader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));  // no acknowledgement
        assertEquals("Comando non inviato correttamente", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, controller.findViewById(R.id.loader).getVisibility());
    }
}
