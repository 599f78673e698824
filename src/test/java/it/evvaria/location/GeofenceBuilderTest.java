package it.evvaria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The region and transitions of a pin's geofence. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceBuilderTest {

    @Test
    public void circleAroundThePinOnEnterAndExitNeverExpiring() {
        Geofence geofence = new GeofenceBuilder("7", 45.4642, 9.19, 150f).build();

        assertEquals("7", geofence.getRequestId());
        // The Play services geofence exposes its region, transitions and expiry only through
        // toString: "Geofence[CIRCLE id:7 transitions:3 45.464200, 9.190000 150m, ..., @-1]".
        String text = geofence.toString();
        int enterExit = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        assertTrue(text, text.contains("CIRCLE id:7 transitions:" + enterExit + " 45.464200, 9.190000 150m"));
        assertTrue(text, text.endsWith("@" + Geofence.NEVER_EXPIRE + "]"));
    }
}
