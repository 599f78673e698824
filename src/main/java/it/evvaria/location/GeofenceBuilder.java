package it.evvaria.location;

import com.google.android.gms.location.Geofence;

/**
 * One circular geofence around a pin: request id = the pin id, radius in metres, never expires,
 * and fires on enter and on exit (the two transitions GeofenceTransitionsIntentService handles).
 */
public class GeofenceBuilder {

    private final String id;
    private final double lat;
    private final double lon;
    private final float radius;

    public GeofenceBuilder(String id, double lat, double lon, float radius) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    /**
     * Throws IllegalArgumentException, like Geofence.Builder, for a radius that is not positive or
     * a position outside the valid range.
     */
    public Geofence build() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
