/*
 * Handles geofence transition intents sent through the PendingIntent that GeofenceRegistrar
 * registers, and starts Service_Position on an enter or exit transition. Errored events and any
 * other transition type are dropped. IntentService runs onHandleIntent on a worker thread, one
 * intent at a time.
 */
package it.evvaria.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import it.evvaria.location.services.Service_Position;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent positionServiceIntent = null;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // The error code is read but not reported; the intent is simply dropped.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            return;
        }


        int geofenceTransition = geofencingEvent.getGeofenceTransition();


        // Enter and exit take identical paths. The triggering location and positionServiceIntent
        // are set but not passed on; the started service gets a fresh intent with no extras.
        if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
            Location loc = geofencingEvent.getTriggeringLocation();
            positionServiceIntent = new Intent(this, Service_Position.class);
            // From Android O a background start must use startForegroundService, which obliges
            // Service_Position to call startForeground promptly, as its onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent ss = new Intent(this, Service_Position.class);
                this.startForegroundService(ss);
            }else{
            this.startService(new Intent(this, Service_Position.class));
            }

        }  else if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
            Location loc = geofencingEvent.getTriggeringLocation();
            positionServiceIntent = new Intent(this, Service_Position.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               Intent ss= new Intent(this, Service_Position.class);
                this.startForegroundService(ss);
            }else{
                this.startService(new Intent(this, Service_Position.class));
            }
        } else {
            return;
        }

    }


}
