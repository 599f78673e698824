/*
 * Tests the SmartPin section of the main screen and the map editor behind it. setUp grants fine
 * location permission and turns on the GPS and network providers. mapReady gives the editor the
 * map from MapStandIn.create() and a "fused" location by calling its callbacks directly, and map
 * taps are simulated with onMapClick. Saves are checked in the stub server's smartbees and pinData
 * collections, and in the registrations recorded by ShadowGeofenceRegistrar, whose static list is
 * cleared before each test. Further tests cover a delete, the dialog shown with location off, and
 * the picking flow a scenario form uses.
 */
package it.evvaria.devices;

import static it.evvaria.devices.IotFlows.content;
import static it.evvaria.devices.IotFlows.last;
import static it.evvaria.devices.IotFlows.returnResult;
import static it.evvaria.devices.IotFlows.row;
import static it.evvaria.devices.IotFlows.startRequested;
import static it.evvaria.devices.IotFlows.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.find;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.location.ShadowGeofenceRegistrar;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.SmartPIN;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubApiServer;

/** The SmartPin section, the map pin editor and the geofences a saved pin registers. */
@RunWith(RobolectricTestRunner.class)
public class SmartPinFragmentTest {

    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        // The registrations list is static. Without clearing, entries from earlier tests would
        // stay in it and break the lookup from its end.
        ShadowGeofenceRegistrar.made.clear();
        Application app = (Application) JobSupport.context();
        // The permission is granted on the application before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location(true);
    }

    /**
     * Switches the GPS and network providers together; the location-off test turns both off.
     */
    static void location(boolean on) {
        LocationManager manager = (LocationManager) JobSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static ListView rows(Activity activity) {
        return (ListView) content(activity).getView().findViewById(R.id.listviewpull);
    }

    /**
     * A pin is opened by clicking the surface view of its swipe row.
     */
    static void open(ListView list, String pin) {
        ((SwipeLayout) row(list, pin).findViewById(R.id.swipe)).getSurfaceView().performClick();
    }

    /** The map is handed over, the first fix comes from the fused provider at lat/lon. */
    static SmartPinConfigFragment mapReady(Activity screen, double lat, double lon) {
        // The editor is the content fragment of the screen started for the pin.
        SmartPinConfigFragment editor = (SmartPinConfigFragment) content(screen);
        // The map is handed over first, then the location arrives through onLocationChanged as if
        // it came from the fused provider.
        editor.onMapReady(MapStandIn.create());
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        editor.onLocationChanged(fix);
        return editor;
    }

    /**
     * A pin's lat, lon and radius sit under the bee's instance_data object.
     */
    static JsonObject where(JsonObject bee) {
        return bee.getAsJsonObject("instance_data");
    }

    @Test
    public void pinPlacedOnTheMapSavedAndItsGeofencesRegistered() {
        Main_mybees main = IotFlows.openSection(4);
        JobSupport.waitFor(() -> rows(main).getAdapter() != null);
        // Two pins exist before the add.
        assertEquals(2, rows(main).getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.add);
        Activity screen = startRequested(main);
        // The first location is 45.4642, 9.19, but the later tap at 45.47, 9.18 is where the pin
        // is saved, as the server values show.
        SmartPinConfigFragment editor = mapReady(screen, 45.4642, 9.19);
        ((EditText) screen.findViewById(R.id.editText1)).setText("Palestra");
        editor.onMapClick(new LatLng(45.47, 9.18));
        ((EditText) screen.findViewById(R.id.editText4)).setText("400");
        shadowOf(screen).clickMenuItem(R.id.save_edit);
        returnResult(main, screen);

        // The new pin is the last smartbee on the server.
        JsonObject pin = last(coll(user(server), "smartbees"));
        assertEquals("Palestra", pin.get("name").getAsString());
        assertEquals(11, pin.get("productID").getAsInt());
        assertEquals(45.47, where(pin).get("lat").getAsDouble(), 1e-9);
        assertEquals(9.18, where(pin).get("lon").getAsDouble(), 1e-9);
        // The radius typed as "400" is stored as the number 400.
        assertEquals(400, where(pin).get("radius").getAsDouble(), 1e-9);
        // every pin of the account is registered again: the ids replaced, one fence each
        ShadowGeofenceRegistrar registered = ShadowGeofenceRegistrar.made.get(ShadowGeofenceRegistrar.made.size() - 1);
        String id = pin.get("id").getAsString();
        // Ids are replaced in order: pins 301 and 302, then the new one.
        assertEquals(Arrays.asList("301", "302", id), registered.replacedIds);
        assertTrue(registered.geofences.get(2).toString(),
                registered.geofences.get(2).toString().contains("CIRCLE id:" + id + " transitions:3 45.470000, 9.180000 400m"));
        // The list then reloads to three rows.
        JobSupport.waitFor(() -> rows(main).getAdapter().getCount() == 3);
    }

    @Test
    public void aPinMovedWithTheMapTapKeepsItsNameAndStartsTracking() {
        Main_mybees main = IotFlows.openSection(4);
        JobSupport.waitFor(() -> rows(main).getAdapter() != null);
        open(rows(main), "Casa");
        Activity screen = startRequested(main);
        // Opening Casa fills the form with its stored name and radius 100.
        assertEquals("Casa", ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
        assertEquals("100", ((EditText) screen.findViewById(R.id.editText4)).getText().toString());
        SmartPinConfigFragment editor = mapReady(screen, 41.9, 12.5); // the stored pin is shown, not the fix
        editor.onMapClick(new LatLng(45.11, 9.21));
        ((EditText) screen.findViewById(R.id.editText4)).setText("600");
        // Services already started are drained first, so the check at the end sees only what the
        // save starts.
        Application app = (Application) JobSupport.context();
        while (shadowOf(app).getNextStartedService() != null) ; // what the main screen started
        shadowOf(screen).clickMenuItem(R.id.save_edit);
        returnResult(main, screen);

        JsonObject pin = find(coll(user(server), "smartbees"), "id", new JsonPrimitive(301));
        // Moving the pin keeps its name.
        assertEquals("Casa", pin.get("name").getAsString());
        assertEquals(45.11, where(pin).get("lat").getAsDouble(), 1e-9);
        assertEquals(600, where(pin).get("radius").getAsDouble(), 1e-9);
        // The new radius of 600 is written to both pin 301 in smartbees and its pinData entry.
        assertEquals(600, find(coll(user(server), "pinData"), "id", new JsonPrimitive(301)).get("radius").getAsDouble(), 1e-9);
        // Saving the moved pin starts Service_Position.
        assertEquals(Service_Position.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void afterADeleteEachRowStillOpensItsOwnPin() {
        Main_mybees main = IotFlows.openSection(4);
        JobSupport.waitFor(() -> rows(main).getAdapter() != null);
        row(rows(main), "Casa").findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deleting Casa one row is left, and pin 301 is gone from both smartbees and
        // pinData.
        JobSupport.waitFor(() -> rows(main).getAdapter().getCount() == 1);
        assertNull(find(coll(user(server), "smartbees"), "id", new JsonPrimitive(301)));
        assertNull(find(coll(user(server), "pinData"), "id", new JsonPrimitive(301)));

        open(rows(main), "Ufficio");
        // The remaining row still opens pin 302: the "id" extra and the "datasmartpin" object both
        // belong to Ufficio.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("302", opened.getStringExtra("id"));
        assertEquals("Ufficio", ((SmartPIN.Data) opened.getSerializableExtra("datasmartpin")).getName());
    }

    @Test
    public void withLocationOffAPinOffersTheLocationSettings() {
        Main_mybees main = IotFlows.openSection(4);
        JobSupport.waitFor(() -> rows(main).getAdapter() != null);
        // Location is switched off only after the section has loaded, so opening a pin is the
        // first step that sees it off.
        location(false);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the main screen's own requests
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Both start queues were drained just above, so the checks below see only what opening
        // Ufficio does.
        open(rows(main), "Ufficio");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // With location off, no editor is started; a dialog is shown instead.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings activity is read only after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** A scenario form picks a pin here; a pin added meanwhile comes back as the form reads a pick. */
    @Test
    public void aPinAddedWhilePickingComesBackAsThePickedSensor() throws Exception {
        // Picking extras given as a scenario form gives them: a screen type, the accepted sensor
        // types and the selected sensor ids.
        Intent pick = new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 111)
                .putIntegerArrayListExtra("sensor_type", new ArrayList<>(Arrays.asList(12)))
                .putIntegerArrayListExtra("id_sensors", new ArrayList<>(Arrays.asList(12)));
        Activity picker = Robolectric.buildActivity(Container_Activity.class, pick).setup().get();
        JobSupport.waitFor(() -> rows(picker).getAdapter() != null);
        shadowOf(picker).clickMenuItem(R.id.add);
        Activity screen = startRequested(picker);
        // Only the map and a location are handed over; no tap is made before saving.
        mapReady(screen, 45.4642, 9.19);
        ((EditText) screen.findViewById(R.id.editText1)).setText("Palestra");
        shadowOf(screen).clickMenuItem(R.id.save_edit);
        returnResult(picker, screen);

        // The picker finishes by itself once the new pin comes back.
        assertTrue(picker.isFinishing());
        JSONObject picked = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("data")).getJSONArray("additionalData").getJSONObject(0);
        assertEquals("Palestra", picked.getString("name"));
        // The picked entry carries the pin's name and the sensor name Posizione, and its id is the
        // new bee's first sensor id.
        assertEquals("Posizione", picked.getString("sensor_name"));
        assertEquals(last(coll(user(server), "smartbees")).getAsJsonArray("sensors").get(0).getAsJsonObject().get("id").getAsInt(), picked.getInt("id"));
    }
}
