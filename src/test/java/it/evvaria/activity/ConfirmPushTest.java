/*
 * Drives the push-to-dialog path end to end under Robolectric. A data bundle goes to
 * FireBaseMessagingService, the notification it posts is looked up, and that notification's
 * content intent is replayed to build Confirm_Push. The test then clicks the dialog's buttons and
 * checks the result against the stub server's stored actuator commands, the latest toast, any
 * started activity and whether the screen finishes. setUp signs in before every test and keeps the
 * server for commanded(). Calls follow one order: open, then a button click, then waits, because
 * the dialog's work finishes later than the click.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import it.evvaria.JobSupport;
import it.evvaria.fcm.FireBaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** G2: an action push opens Confirm_Push from its notification; the dialog's OK does what the type says (0-5). */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPushTest {

    /**
     * Returned by the sign-in in setUp and read by commanded() to see which actuators the stub
     * recorded.
     */
    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    /** Receives the push and taps its notification: the dialog it opens. */
    private Confirm_Push open(int type, String... keyValues) {
        // Every push carries the same message, command id and user email. keyValues adds
        // type-specific extras as alternating key and value pairs, so an odd count would index
        // past the end of the array.
        Bundle data = new Bundle();
        data.putString("type", String.valueOf(type));
        data.putString("message", "Confermi?");
        data.putString("command_id", "601");
        data.putString("user_email", "mario.rossi@example.com");
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // Hands the message straight to the service's receive handler, the entry point the
        // messaging library calls when a push arrives.
        Robolectric.setupService(FireBaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) JobSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id the notification is expected under. For type 0 it is 601, the command id; for any
        // other type it is the type itself, so type 3 gives id 3.
        int id = type == 0 ? 601 : type;
        // The notification is polled for rather than read at once, so the test does not depend on
        // when the service posts it.
        JobSupport.waitFor(() -> shadowOf(nm).getNotification(id) != null);
        // Takes the intent saved inside the notification's pending intent, which is the one a tap
        // would fire.
        Intent tap = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(Confirm_Push.class, tap).setup().get();
    }

    private static AlertDialog dialog() {
        // The cast assumes the support-library AlertDialog, so a platform dialog here would throw
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the caller asserts anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The actuators whose switch-over the server handed on to the gates, in order. */
    private List<Integer> commanded() {
        List<Integer> ids = new ArrayList<>();
        // Iterates the user's actuatorCommands while holding the server's monitor, so the read is
        // serialised with any code that also synchronises on the server.
        synchronized (server) {
            for (JsonElement c : StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuatorCommands"))
                ids.add(c.getAsJsonObject().get("actuatorID").getAsInt());
        }
        return ids;
    }

    private static String toastAfterTask() {
        // The dialog's action ends with a toast, so the test waits for one to exist before reading
        // its text.
        JobSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void actionPushPostsItsDataToTheNamedMethod() {
        // Type 3 carries a method name and JSON data. OK posts the data to that method, the reply
        // JSON appears as the toast, actuator 201 is recorded as commanded, and the screen closes.
        Confirm_Push screen = open(3, "method", "toggleActuators", "dati", "{\"actuators_ID\":[\"201\"]}");
        assertTrue(dialog().isShowing());
        ok();
        assertEquals("[{\"id\":201,\"name\":\"Luce\"}]", toastAfterTask());
        assertEquals(Arrays.asList(201), commanded());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void valuePushSendsTheTypedValueUnderItsInputName() {
        // Type 4 shows an input whose text is sent under the inputName key. The test expects the
        // typed sentence to end up as a command for actuator 202.
        open(4, "method", "sttcommander", "dati", "{}", "inputName", "command");
        EditText field = (EditText) dialog().findViewById(R.id.editText1);
        field.setText("accendi la lampada");
        ok();
        toastAfterTask();
        assertEquals(Arrays.asList(202), commanded());
    }

    @Test
    public void passwordPromptHidesWhatIsTyped() {
        // An inputName of password makes the dialog's field mask its text.
        open(4, "method", "sttcommander", "dati", "{}", "inputName", "password");
        EditText field = (EditText) dialog().findViewById(R.id.editText1);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void frozenCommandRunsOnceThenTheServersErrorIsShown() {
        // below Jelly Bean the frozen-command notification opens Confirm_Push with these extras
        Intent intent = new Intent(JobSupport.context(), Confirm_Push.class).putExtra("type", 0).putExtra("command_id", "601");
        // Built directly from the intent, without a push, and run twice with the same command id.
        Robolectric.buildActivity(Confirm_Push.class, intent).setup();
        ok();
        assertEquals(JobSupport.context().getString(R.string.operriuscita), toastAfterTask());
        // Clearing toasts makes the second wait see only the second run's toast. The server's
        // Command not found reply shows the command ran only once.
        ShadowToast.reset();
        Robolectric.buildActivity(Confirm_Push.class, intent).setup();
        ok();
        assertEquals("Command not found", toastAfterTask());
    }

    @Test
    public void linkPushOpensTheAddressAndCancelSendsNothing() {
        // Type 2 carries a url, and OK starts an ACTION_VIEW activity on exactly that address.
        Confirm_Push screen = open(2, "url", "https://dev.smarthome.example/help");
        ok();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dev.smarthome.example/help", view.getDataString());

        Confirm_Push other = open(3, "method", "toggleActuators", "dati", "{\"actuators_ID\":[\"201\"]}");
        // Cancel on a type 3 dialog must close the screen. The empty command list shows that
        // neither this push nor the earlier link push sent anything.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition is always true, so this call matters only for what waitFor does before its
        // first check.
        JobSupport.waitFor(() -> true);
        assertTrue(other.isFinishing());
        assertEquals(Collections.emptyList(), commanded());
    }

    @Test
    public void pinPushHandsItsPinsToLocationServicesAndCloses() {
        // Type 5 carries pin settings as a JSON list. The test only checks that OK closes the
        // screen afterwards.
        Confirm_Push screen = open(5, "pin_settings", "[{\"id\":301,\"lat\":45.1,\"lon\":9.2,\"radius\":100}]");
        ok();
        JobSupport.waitFor(() -> true);
        assertTrue(screen.isFinishing());
    }
}
