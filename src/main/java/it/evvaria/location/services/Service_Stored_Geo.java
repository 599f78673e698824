/*
 * Loads the user's pins from the server on a background task, registers a geofence for each, then
 * stops itself. A failed load starts a fresh PinsLoadTask, up to three retries counted in
 * retryCount, and then the service stops. Registration is handed to GeofenceRegistrar, whose work
 * may finish after this service has stopped.
 */
package it.evvaria.location.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;

import it.evvaria.api.ApiClient;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;
import it.evvaria.model.Pins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Service_Stored_Geo extends Service {

    /**
     * Shared by every PinsLoadTask of this service instance; with the limit of 3 the load runs at
     * most four times.
     */
    int retryCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new PinsLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class PinsLoadTask extends AsyncTask<Void, Void, Void> {

        Pins pins;
        Context context;

        PinsLoadTask(Context context){
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ApiClient api = new ApiClient(context);
                pins = api.getPins();
            } catch (IOException | TimeoutException | JSONException| NullPointerException  e) {
                e.printStackTrace();
                // Cancelling makes onCancelled run on the main thread instead of onPostExecute,
                // and that is what triggers the retry.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Failures seen with retryCount 0, 1 and 2 each start a new task; the fourth failure
            // sees 3 and stops the service.
            if(retryCount<3) {
                retryCount++;
                new PinsLoadTask(Service_Stored_Geo.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                stopSelf();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only status 0 registers fences; any other status leads straight to stopSelf.
            if (pins.getStatus() == 0) {
                List<Geofence> geofences = new ArrayList<>();
                for (Pins.Data.PinData pin : pins.getData().getPinData()) {
                    // The pin id becomes the geofence request id, so reloading the same pins
                    // reuses the same ids.
                    Geofence gf = new GeofenceBuilder(String.valueOf(pin.id), pin.lat, pin.lon, pin.radius).build();
                    geofences.add(gf);
                }
                // One registrar for every pin: with null ids it removes everything on the shared
                // PendingIntent, then adds all the fences.
                new GeofenceRegistrar(context, geofences,null);
            }
            // Stopping does not wait for GeofenceRegistrar, whose work runs only when its client
            // connects.
            stopSelf();
        }
    }
}
