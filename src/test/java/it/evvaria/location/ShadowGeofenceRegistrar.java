package it.evvaria.location;

import android.content.Context;

import com.google.android.gms.location.Geofence;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Play services' geofencing has no host here: a registrar keeps what it was asked to register (its geofences and
 * the ids to replace) instead of connecting. Named in robolectric.properties, so every test runs with it.
 */
@Implements(GeofenceRegistrar.class)
public class ShadowGeofenceRegistrar {

    /** One entry per registrar made, in order. */
    public static final List<ShadowGeofenceRegistrar> made = new ArrayList<>();

    public List<Geofence> geofences;
    public List<String> replacedIds;

    @Implementation
    protected void __constructor__(Context context, List<Geofence> geofences, List<String> geofenceIds) {
        this.geofences = geofences;
        this.replacedIds = geofenceIds;
        made.add(this);
    }
}
