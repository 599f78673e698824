/*
 * Follows the path from a geofence transition to published position fixes.
 * GeofenceTransitionsIntentService starts Service_Position for enter and exit transitions, and the
 * service's location callback hands each fix to the broker connection that CommandRecorder
 * records. setUp signs in and stores the gate and app serials that the published body must carry;
 * connect installs the recorder before GateConsumer connects, and tearDown uninstalls it.
 * transition builds the extras a geofence event carries, and fix calls the service's private
 * callback directly.
 */
package it.evvaria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import it.evvaria.JobSupport;
import it.evvaria.command.CommandRecorder;
import it.evvaria.command.GateConsumer;
import it.evvaria.location.services.Service_Position;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** A geofence transition starts position tracking, whose fixes go to the broker (sensor_logs). */
@RunWith(RobolectricTestRunner.class)
public class PositionTrackingTest {

    String token;
    Application app;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        JobSupport.server();
        // The token returned here is expected in the routing key of each published fix.
        token = JobSupport.signIn();
        app = (Application) JobSupport.context();
        // what linking this device stored (Main_mybees)
        app.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", "SG-0001-A7F3").putString("beeAppSerial", "BA-0001-5C21").commit();
    }

    @After
    public void tearDown() {
        // Undoes the install done by connect; it also runs for the test that never connects.
        CommandRecorder.uninstall();
    }

    /** The broker's link as after the app's start: the recording connection, joined by the gate consumer. */
    private CommandRecorder connect() {
        // Installed first so that the connection GateConsumer opens is the recording one.
        CommandRecorder broker = CommandRecorder.install();
        new GateConsumer(app).connect();
        return broker;
    }

    static Intent transition(int type) {
        // Only fills the triggering_location extra; no assertion reads it.
        Location where = new Location("fused");
        where.setLatitude(45.1);
        where.setLongitude(9.2);
        // These extra keys are the ones the Play services GeofencingEvent reads from the intent.
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    /** Play services' fused provider hands its fixes to the callback the service registers with it. */
    static void fix(Service_Position service, double lat, double lon) throws Exception {
        // locationCallback is private; reflection fetches the service's own instance, so the test
        // drives the same callback the fused provider would.
        Field callback = Service_Position.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Fixed accuracy and time make the payload known: 12f prints as 12.0, the time as its
        // milliseconds.
        fix.setAccuracy(12f);
        fix.setTime(1700000000000L);
        ((LocationCallback) callback.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
    }

    @Test
    public void enteringAPinStartsTrackingWhoseFixesArePublished() throws Exception {
        // onHandleIntent is called directly; a started service is then only recorded, not run.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class).create().get()
                .onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(Service_Position.class.getName(), tracking.getComponent().getClassName());

        CommandRecorder broker = connect();
        // Built from the captured intent; the foreground notification is already set after
        // create().
        Service_Position service = Robolectric.buildService(Service_Position.class, tracking).create().get();
        // What Android O and later require of a foreground service's notification.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The notification's channel must have been created in NotificationManager.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));
        assertNotNull(shown.getSmallIcon());
        fix(service, 45.47, 9.18);
        JobSupport.waitFor(() -> !broker.sent().isEmpty());

        CommandRecorder.Sent sent = broker.sent().get(0);
        assertEquals("sensor_logs", sent.exchange);
        assertEquals("sensor.in." + token, sent.routingKey);
        JSONObject body = sent.command;
        // Every payload value is a string: latitude, longitude, accuracy, then -1 and the fix
        // time.
        assertEquals("[\"45.47\",\"9.18\",\"12.0\",\"-1\",\"1700000000000\"]", body.getJSONObject("data").getJSONArray("payload").toString());
        // Both serials come from the preferences written in setUp.
        assertEquals("SG-0001-A7F3", body.getJSONObject("conf").getString("smartgate_serial"));
        assertEquals("BA-0001-5C21", body.getJSONObject("conf").getString("smartbee_serial"));
    }

    @Test
    public void leavingAPinStartsTrackingTooButDwellingOrAnErrorDoNot() {
        GeofenceTransitionsIntentService transitions = Robolectric.buildIntentService(GeofenceTransitionsIntentService.class).create().get();
        // A dwell transition and an enter carrying an error code both start no service.
        transitions.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_DWELL));
        transitions.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("gms_error_code", 1000));
        assertNull(shadowOf(app).getNextStartedService());
        transitions.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(Service_Position.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signedOutNoFixIsSent() throws Exception {
        CommandRecorder broker = connect();
        // Removing the saved token signs out after the connection is made.
        app.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().remove("token").commit();
        Service_Position service = Robolectric.buildService(Service_Position.class).create().get();
        fix(service, 45.47, 9.18);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling and then sleeping 200 ms give work on the main looper and on other threads time
        // to run before the test asserts nothing was sent.
        Thread.sleep(200);
        assertTrue(broker.sent().isEmpty());
    }
}
