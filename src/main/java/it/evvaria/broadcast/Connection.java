/*
 * Relays each broadcast it receives as an app-local broadcast with action "cheange_connetion", so
 * in-process listeners learn of connectivity changes without registering a system receiver.
 */
package it.evvaria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Connection extends BroadcastReceiver {
  public Connection() {
  }

  @Override public void onReceive(Context context, Intent intent) {

    Intent mI = new Intent("cheange_connetion");
    LocalBroadcastManager.getInstance(context).sendBroadcast(mI);       // notify the app that connectivity changed
  }
}
