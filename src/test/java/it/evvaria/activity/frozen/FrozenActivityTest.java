/*
 * Robolectric tests of the pending-command screen, run against the signed-in stub API server. Each
 * test builds the activity and waits for its RecyclerView to show the two seeded commands. It then
 * taps a row's execute or discard button and checks the resulting dialog or toast, together with
 * the server's frozenCommands and sentCommands collections. Because store() reads from the server
 * reference set in setUp, the assertions see the same data the screen's requests changed. The list
 * fills asynchronously after setup, so waitRows keeps advancing the paused main looper in 50 ms
 * steps.
 */
package it.evvaria.activity.frozen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** D5: the commands waiting for the user's confirmation, executed or discarded. */
@RunWith(RobolectricTestRunner.class)
public class FrozenActivityTest {

    /**
     * Set by JobSupport.signedIn before each test; the collections that store reads live in this
     * server's user record.
     */
    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    JsonArray store(String name) {
        // Looks the collection up again on every call, so a size read after a click reflects what
        // the screen's request removed or added.
        return StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), name);
    }

    /** Waits, letting frames pass, until the list shows n rows. */
    static void waitRows(RecyclerView list, int n) {
        JobSupport.waitFor(() -> {
            // Each pass runs the main-looper tasks due within 50 ms; without it, posted adapter
            // updates never run and the child count stays stale.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getChildCount() == n;
        });
    }

    static String message(AlertDialog dialog) {
        // Reads the framework message view inside the AlertDialog, so it expects a dialog shown
        // with a plain message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listExecuteAndDiscardPendingCommands() {
        Frozen_Activity screen = Robolectric.buildActivity(Frozen_Activity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Two rows are the seeded pending commands, and row 0 holds the command with id 601.
        waitRows(list, 2);
        assertEquals("Apri cancello", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The expected detail string is built with the same pattern in the JVM's default time
        // zone, so the check holds in any zone.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(1700000000000L)),
                ((TextView) list.getChildAt(0).findViewById(R.id.detail)).getText().toString());

        list.getChildAt(0).findViewById(R.id.exe).performClick();
        // The confirmation dialog appears only after the server replies, so the test polls instead
        // of asserting at once.
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Command sent: Apri cancello", message((AlertDialog) ShadowDialog.getLatestDialog()));
        // Executing row 0 leaves one pending command and puts id 601 first in sentCommands.
        assertEquals(1, store("frozenCommands").size());
        assertEquals(601, store("sentCommands").get(0).getAsJsonObject().get("id").getAsInt());

        // The remaining command moved up to the first row, and its buttons act on it.
        waitRows(list, 1);
        assertEquals("Accendi luce soggiorno", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Clears the recorded latest dialog, so the next wait cannot be satisfied by the dialog
        // left over from the execute step.
        ShadowDialog.reset();
        list.getChildAt(0).findViewById(R.id.notexe).performClick();
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Command discarded: Accendi luce soggiorno", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(0, store("frozenCommands").size());
        assertEquals(1, store("sentCommands").size());
        // With no pending command left, the empty-state view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.not_commands).getVisibility());
    }

    @Test
    public void aCommandNoLongerPendingShowsTheServerError() {
        Frozen_Activity screen = Robolectric.buildActivity(Frozen_Activity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        waitRows(list, 2);
        // Meanwhile the command was confirmed elsewhere (a push notification's button).
        StubApiServer.remove(store("frozenCommands"), "id", new JsonPrimitive(601));
        list.getChildAt(0).findViewById(R.id.exe).performClick();
        // The refusal surfaces as a toast carrying the server's error text, and nothing is
        // appended to sentCommands.
        JobSupport.waitFor(() -> "Command not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, store("sentCommands").size());
    }
}
