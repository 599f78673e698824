/*
 * Reaches Saving_activity the way a user does: setUp builds Main_mybees, lets the home fragment
 * load, clicks its details button and builds the activity from the intent that started. Rows come
 * from the stub server's "savingServiceBees" collection; resetRow() clicks a row's reset button,
 * confirms the dialog and idles the main looper, and the tests then check both the value stored on
 * the server and the message found in the window by shows().
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.ShellSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubApiServer;

/** The savings details: opened from the home header, one row per bee, each counter reset on demand. */
@RunWith(RobolectricTestRunner.class)
public class SavingActivityTest {

    StubApiServer server;
    /**
     * Kept so tearDown can destroy the main screen after each test.
     */
    ActivityController<Main_mybees> controller;
    Saving_activity saving;
    ListView rows;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        server = JobSupport.server();
        ShellSupport.signInOwner();
        controller = Robolectric.buildActivity(Main_mybees.class).setup();
        Main_mybees main = controller.get();
        // Advancing 450 ms puts the home fragment in the content frame before its view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));  // Home comes in
        View details = main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.button4);
        // A click before the listener exists would start nothing, so the test waits for one.
        JobSupport.waitFor(details::hasOnClickListeners);  // once the savings have loaded
        // Clears what the main screen started during setup, so the next intent read is the one
        // from this click.
        shadowOf(main).clearNextStartedActivities();
        details.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Saving_activity.class.getName(), next.getComponent().getClassName());
        saving = Robolectric.buildActivity(Saving_activity.class, next).setup().get();
        rows = saving.findViewById(R.id.listView3);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    View row(int position) {
        // Builds a row straight from the adapter with no recycled view, so the row need not be
        // laid out on screen.
        return rows.getAdapter().getView(position, null, rows);
    }

    void resetRow(int position) {
        row(position).findViewById(R.id.button6).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JsonObject stored(int id) {
        return StubApiServer.find(ShellSupport.stored(server, "savingServiceBees"), "id", new JsonPrimitive(id));
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given one exactly,
     * so the check does not depend on which view shows the message.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void savingsAreListedAndACounterReset() {
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Contatore energia", ((TextView) row(0).findViewById(R.id.textView1)).getText().toString());
        // 12500 Wh is 12.5 kWh, times 0.21 gives 2.625, which is shown with two decimals as
        // "2.62€".
        assertEquals("2.62€", ((TextView) row(0).findViewById(R.id.textView2)).getText().toString());  // 12500 Wh at 0.21 €/kWh
        assertEquals("CE", ((TextView) row(0).findViewById(R.id.textViewcont)).getText().toString());

        resetRow(0);
        JobSupport.waitFor(() -> stored(201).get("beeValue").getAsDouble() == 0);
        // The other bee keeps 4000, so the reset touched only row 0's bee 201.
        assertEquals(4000, stored(202).get("beeValue").getAsInt());
        String sent = saving.getString(R.string.command_send);
        JobSupport.waitFor(() -> shows(saving.getWindow().getDecorView(), sent));
    }

    @Test
    public void aFailedResetSaysSo() {
        server.reset();  // the session has expired on the server
        resetRow(1);
        String failed = saving.getString(R.string.neterror);
        JobSupport.waitFor(() -> shows(saving.getWindow().getDecorView(), failed));
        // The failed reset leaves bee 202's stored value unchanged.
        assertEquals(4000, stored(202).get("beeValue").getAsInt());
    }
}
