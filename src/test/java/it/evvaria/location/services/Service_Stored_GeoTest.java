/*
 * Runs Service_Stored_Geo under Robolectric against the signed-in test account. It checks what the
 * service handed to the geofence registrar, whose shadow records each registrar in the static made
 * list instead of connecting. One test expects all stored pins in a single registrar. The other
 * uses a refused token and expects retries, then no registrar at all. Both wait for the service to
 * stop itself before asserting.
 */
package it.evvaria.location.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import it.evvaria.JobSupport;
import it.evvaria.location.ShadowGeofenceRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stored pins: the account's pins (getPins) registered again as geofences. */
@RunWith(RobolectricTestRunner.class)
public class Service_Stored_GeoTest {

    @Before
    public void setUp() throws Exception {
        JobSupport.signedIn();
        // made is static and outlives each test, so it is emptied here; otherwise registrars from
        // earlier tests would be counted.
        ShadowGeofenceRegistrar.made.clear();
    }

    @Test
    public void everyStoredPinIsRegisteredInOneGo() {
        Service_Stored_Geo service = Robolectric.buildService(Service_Stored_Geo.class).create().get();
        // The service stops itself when it is done, so everything it registered is recorded once
        // this returns.
        JobSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, ShadowGeofenceRegistrar.made.size());
        ShadowGeofenceRegistrar registrar = ShadowGeofenceRegistrar.made.get(0);
        assertNull(registrar.replacedIds);
        assertEquals(2, registrar.geofences.size());
        // 3 is enter plus exit (1 | 2) in Play services' transition flags; the order of the two
        // fences follows the order of the pins.
        assertTrue(registrar.geofences.get(0).toString(), registrar.geofences.get(0).toString().contains("CIRCLE id:301 transitions:3 45.100000, 9.200000 100m"));
        assertTrue(registrar.geofences.get(1).toString(), registrar.geofences.get(1).toString().contains("CIRCLE id:302 transitions:3 45.478100, 9.227400 300m"));
    }

    @Test
    public void refusedLoadsAreRetriedThenTheServiceStopsWithoutFences() {
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        Service_Stored_Geo service = Robolectric.buildService(Service_Stored_Geo.class).create().get();
        JobSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The count ends at exactly three refused loads before the service gives up.
        assertEquals(3, service.retryCount);
        assertTrue(ShadowGeofenceRegistrar.made.isEmpty());
    }
}
