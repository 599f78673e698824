/*
 * Foreground service that gathers fused location updates for about one minute after it is created.
 * Each fix goes to PositionSender while a token is stored and a network is available. onCreate
 * enters the foreground, builds the location client, callback and request, connects a
 * GoogleApiClient and starts a 60 second timer that stops the service. Updates are requested only
 * once the client reports connected, and onDestroy and onConnectionSuspended remove them and
 * disconnect. onLocationChanged applies the callback's per-fix handling to a single fix.
 */
package it.evvaria.location.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import it.evvaria.activity.R;
import it.evvaria.location.PositionSender;
import it.evvaria.utils.AppUtils;

public class Service_Position extends Service implements  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Used only to learn when Play services is connected; the updates themselves go through
     * locationClient.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Bounds each run by calling stopSelf when 60 000 ms have passed.
     */
    CountDownTimer stopTimer ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {

        try {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A null looper delivers results on the calling thread's looper, the main thread
                // here.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } catch (Exception e){}
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a connection no updates can come, so the service ends at once.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        try {
            // Nothing reconnects after this, so collection stops until the timer ends the service.
            locationClient.removeLocationUpdates(locationCallback);
            apiClient.disconnect();
        } catch (Exception  e){}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: a service started with startForegroundService has to call
        // startForeground within a few seconds or the app is stopped. The notification id must be
        // non-zero, and from Android O the notification needs an existing channel and an icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("mybees_Service", "mybees Service", NotificationManager.IMPORTANCE_HIGH));
        startForeground( 1992, new NotificationCompat.Builder(this, "mybees_Service").setSmallIcon(R.drawable.ic_stat_name).build());
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        locationCallback  = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // One result may batch several fixes; each is sent as its own message through a
                // new PositionSender.
                List<Location> locationList = locationResult.getLocations();
                for (Location location : locationList) {
                    //gestione posizione
                    SharedPreferences sp = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

                    // The token is read again for every fix, so fixes are dropped while it is
                    // missing, and one stored mid-run takes effect on the next fix.
                    if (sp.getString("token", null) == null){
                        // não enviar nada
                    }else {
                        if (AppUtils.isNetworkAvailable(Service_Position.this)) {
                            Log.d("myposition", "aggiornato " + location.getLatitude() + "  " + location.getLongitude() + "    " + location.getAccuracy());
                            PositionSender ps = new PositionSender(Service_Position.this);
                            // Speed is sent as "-1" when the fix has none; a fix at 45.1, 9.2 with
                            // 12.5 m accuracy and no speed gives payload 45.1, 9.2, 12.5, -1, then
                            // its time.
                            ps.sendPosition(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                                    String.valueOf(location.getAccuracy()),
                                    location.hasSpeed() == true ? String.valueOf(location.getSpeed()) : "-1",
                                    String.valueOf(location.getTime()));
                        } else {
                        }
                    }
                }
            }
        };

        // connect is asynchronous; onConnected reads locationRequest, which the lines below set
        // before onCreate returns.
        apiClient.connect();
        locationRequest = LocationRequest.create();
        // Updates are wanted every 10 s but accepted as often as every 3 s, so one 60 s run yields
        // at most about 20 fixes.
        locationRequest.setInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(3000);

       // onCreate runs once per service instance, and a further start while running does not call
       // it again, so repeated starts do not extend the minute.
       if(stopTimer != null){
            stopTimer.cancel();
        }
         // The 5 s ticks do nothing; only onFinish acts.
         stopTimer = new CountDownTimer(60000, 5000) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish() {stopSelf(); }
        };
        stopTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Each cleanup step has its own try, so a failure in one does not skip the next.
            stopTimer.cancel();
        } catch (Exception e) {}
        try {
            locationClient.removeLocationUpdates(locationCallback);
            apiClient.disconnect();
        } catch (Exception e) {}
    }

    @Override
    public void onLocationChanged(Location location) {

        SharedPreferences sp = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sp.getString("token", null) == null){
           //não enviar nada
        }else {
            if (AppUtils.isNetworkAvailable(Service_Position.this)) {
                Log.d("myposition", "aggiornato " + location.getLatitude() + "  " + location.getLongitude() + "    " + location.getAccuracy());
                PositionSender ps = new PositionSender(Service_Position.this);
                ps.sendPosition(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                        String.valueOf(location.getAccuracy()),
                        location.hasSpeed() == true ? String.valueOf(location.getSpeed()) : "-1",
                        String.valueOf(location.getTime()));
            } else {
            }
        }

    }
 }
