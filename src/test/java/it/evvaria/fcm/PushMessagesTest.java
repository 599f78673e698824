/*
 * Hands FireBaseMessagingService pushes built by push, reads the notifications it posts through
 * the shadow NotificationManager, then fires their PendingIntents and checks the stub server's
 * stored collections and the toasts shown. receive delivers a message and polls until a
 * notification with the given id exists. Frozen commands (type "0") are posted under their
 * command_id, so 601 and 602 are separate notifications; the type "3" push is found under id 3. A
 * push for another account's email posts nothing.
 */
package it.evvaria.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.Confirm_Push;
import it.evvaria.activity.Notify_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.frozen.Frozen_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** G2: push messages become notifications; the buttons of a frozen command run or discard it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Returned by signedIn; store reads the signed-in user's collections from it.
     */
    private StubApiServer server;
    private FireBaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        service = Robolectric.setupService(FireBaseMessagingService.class);
        // Read through its shadow so tests can look notifications up by id or list them all.
        notifications = shadowOf((NotificationManager) JobSupport.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** What FCM hands the service: the data keys the server sends, for the signed-in user. */
    static RemoteMessage push(String type, String message, String... keyValues) {
        // Only data keys are set: every push starts with type, message and the signed-in user's
        // email.
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("message", message);
        data.putString("user_email", "mario.rossi@example.com");
        // keyValues alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException; a later key overwrites an earlier one, which is how the
        // last test replaces user_email.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    private Notification receive(RemoteMessage message, int id) {
        service.onMessageReceived(message);
        // The notification may not be posted by the time onMessageReceived returns, so the test
        // polls for it.
        JobSupport.waitFor(() -> notifications.getNotification(id) != null);
        return notifications.getNotification(id);
    }

    private JsonArray store(String name) {
        // Reads a named collection of the signed-in user straight from the stub server, e.g.
        // sentCommands or frozenCommands.
        return StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), name);
    }

    @Test
    public void frozenCommandNotificationRunsTheCommandFromItsButton() throws Exception {
        // command_id 601 becomes the notification id; badge is sent but not asserted.
        Notification n = receive(push("0", "Apri cancello?", "command_id", "601", "badge", "2"), 601);
        assertEquals("Apri cancello?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Frozen_Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Two actions: index 0 is the dismiss button, index 1 is run.
        assertEquals(2, n.actions.length);
        assertEquals(service.getString(R.string.run), n.actions[1].title.toString());

        // Running sends command 601 to the server, shows the success toast and cancels
        // notification 601.
        n.actions[1].actionIntent.send();
        JobSupport.waitFor(() -> store("sentCommands").size() == 1);
        assertEquals(new JsonPrimitive(601), store("sentCommands").get(0).getAsJsonObject().get("id"));
        assertEquals(1, store("frozenCommands").size());
        JobSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(service.getString(R.string.operriuscita), ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(601));
    }

    @Test
    public void dismissButtonDiscardsTheCommandAndShowsTheServersText() throws Exception {
        Notification n = receive(push("0", "Accendi luce soggiorno?", "command_id", "602"), 602);
        // the button's broadcast names its receiver: Android 8+ delivers no implicit broadcast to a manifest receiver
        Intent dismiss = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("Dismiss", dismiss.getAction());
        assertEquals(Action_Broadcast.class.getName(), dismiss.getComponent().getClassName());

        n.actions[0].actionIntent.send();
        // Discarding stores one frozen command and sends nothing; the toast shows the message
        // without its trailing question mark.
        JobSupport.waitFor(() -> store("frozenCommands").size() == 1);
        JobSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Command discarded: Accendi luce soggiorno", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store("sentCommands").size());
    }

    @Test
    public void watchRunActionOfEachNotificationCarriesItsOwnCommand() {
        // Two notifications are posted in turn; the first one's watch action still carrying 601
        // shows that the second did not overwrite its extras.
        Notification first = receive(push("0", "Apri cancello?", "command_id", "601"), 601);
        receive(push("0", "Accendi luce soggiorno?", "command_id", "602"), 602);
        PendingIntent watchRun = new NotificationCompat.WearableExtender(first).getActions().get(0).getActionIntent();
        assertEquals("601", shadowOf(watchRun).getSavedIntent().getStringExtra("command_id"));
    }

    @Test
    public void infoAndActionPushesOpenTheirScreens() {
        // Three pushes: an info push, then two of type "3"; only the last is awaited, under id 3.
        service.onMessageReceived(push("1", "Gate Casa connected"));
        service.onMessageReceived(push("3", "Spegnere la luce?", "method", "toggleActuators", "dati", "{\"actuators_ID\":[\"201\"]}"));
        Notification action = receive(push("3", "Spegnere la luce?", "method", "toggleActuators", "dati", "{}"), 3);

        Notification info = null;
        // The info notification is found by its group, since the test does not know its id.
        for (Notification n : notifications.getAllNotifications())
            if ("info_notify_mybees".equals(n.getGroup())) info = n;
        assertNotNull(info);
        assertEquals(Notify_Activity.class.getName(), shadowOf(info.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent confirm = shadowOf(action.contentIntent).getSavedIntent();
        assertEquals(Confirm_Push.class.getName(), confirm.getComponent().getClassName());
        // The type string "3" arrives in the confirm screen's intent as the int 3.
        assertEquals(3, confirm.getIntExtra("type", -1));
        assertEquals("toggleActuators", confirm.getStringExtra("method"));
        // a newer message of the same type replaces the older one
        assertEquals("{}", confirm.getStringExtra("dati"));
    }

    @Test
    public void noNotificationForAnAccountNotOnThisPhone() {
        // The user_email pair replaces the signed-in address, so the push names another account.
        service.onMessageReceived(push("1", "Hello", "user_email", "someone.else@example.com"));
        // The condition is already true, so nothing is waited for before the count is checked.
        JobSupport.waitFor(() -> true);
        assertEquals(0, notifications.size());
    }
}
