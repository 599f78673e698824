/*
 * Starts or stops Service_Position when a broadcast arrives, based on stored preferences and on
 * whether the GPS provider is on. Positioning is considered only when the "position_enabled" flag
 * (default true) is set and a "token" is stored. With GPS on, the service is started. With GPS
 * off, the flag is cleared and the service is stopped.
 */
package it.evvaria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;

import it.evvaria.devices.HomeFragment;
import it.evvaria.location.services.Service_Position;

public class GPS_BroadCast extends BroadcastReceiver {
  public GPS_BroadCast() {
  }

  @Override public void onReceive(Context context, Intent intent) {

    SharedPreferences prefs = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

    try {
      if (HomeFragment.promptAllowed) {
        prefs.edit().putBoolean("position_enabled", true).commit();
      }
    } catch (Exception ee) {

    }
    // This read comes after the commit above, so a flag just forced to true through
    // HomeFragment.promptAllowed is already seen here.
    if (prefs.getBoolean("position_enabled", true) &&
        prefs.getString("token", null) != null) {

      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

        // Android O and later require a foreground-service start when a service is launched from a
        // broadcast receiver in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

          context.startForegroundService(new Intent(context, Service_Position.class));
        } else {

          context.startService(new Intent(context, Service_Position.class));
        }
      } else {

        context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("position_enabled", false).apply();
        Intent i = new Intent(context, Service_Position.class);
        context.stopService(i);
      }
    }
  }
}
