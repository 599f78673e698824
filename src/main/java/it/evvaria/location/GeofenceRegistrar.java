/*
 * Replaces the app's registered geofences with a given list through the Google Play services
 * location APIs. The constructor only builds and connects a GoogleApiClient. The real work waits
 * for onConnected, which first removes the old fences (by id when ids are given, otherwise all
 * fences on the shared PendingIntent). It then adds the new list if a location permission is
 * granted, and disconnects. Transitions reach GeofenceTransitionsIntentService through that
 * PendingIntent.
 */
package it.evvaria.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public   class GeofenceRegistrar implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private List<String> geofenceIds;
    private List<Geofence> geofences;
    private Context context;
    private PendingIntent geofencePendingIntent;
    private GoogleApiClient googleApiClient;

    public GeofenceRegistrar(Context context, List<Geofence> geofences, List<String> geofenceIds) {
        this.context = context;
        this.geofences = geofences;
        this.geofenceIds = geofenceIds;

        // The instance registers itself for both callbacks, so everything after construction is
        // driven by the connection result; connect is asynchronous and returns at once.
        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a device already inside a fence at registration get an enter
        // transition at once, not only on a later crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private PendingIntent buildPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Request code 0 and the same target service give an equal PendingIntent on every build,
        // so removing by it matches fences added by any earlier registrar.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }





    @Override
    public void onConnected(Bundle bundle) {
        // Built only once connected; onConnectionSuspended removes with it, so it stays null until
        // the first connection.
        geofencePendingIntent = buildPendingIntent();

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

        try {
            // With a null id list every fence on the shared PendingIntent goes, so the add below
            // replaces the whole set; with ids, only those fences are removed.
            if (geofenceIds != null) {
                geofencingClient.removeGeofences(geofenceIds);
            } else {
                geofencingClient.removeGeofences(geofencePendingIntent);
            }

            // Either permission suffices; with neither, the old fences are still removed and
            // nothing new is registered.
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )   {
            geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent);}

        } catch (Exception e) {
        }
        // Disconnecting right after issuing the requests is possible because the GeofencingClient
        // calls do not go through googleApiClient.
        googleApiClient.disconnect();

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Works only when the constructor's context is an Activity, since the resolution
                // UI is launched from it.
                connectionResult.startResolutionForResult(((Activity) context), 9000);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            int errorCode = connectionResult.getErrorCode();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Removes only fences tied to the PendingIntent from onConnected; before a first
        // connection it is null and nothing happens.
        if (geofencePendingIntent != null) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient,geofencePendingIntent);
        }
    }
}
