/*
 * Forwards the action-button widget's tap broadcast to UpdeteServiceDoButton, passing the tapped
 * widget's id.
 */
package it.evvaria.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), UpdeteServiceDoButton.class);
        // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key used when the
        // tap intent was built.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
        context.startService(serviceIntent);
    }
}
