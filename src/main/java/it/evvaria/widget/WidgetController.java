/*
 * App widget provider for the two-control widget in widget_lay. onUpdate wires the button and the
 * image to broadcasts back to this class, and onReceive handles them. The image opens
 * New_Actuators_activity and the button launches Activity_widget for a voice command. Both need a
 * saved token in the "EVVARIA" preferences, and the voice command is refused in offline mode.
 */
package it.evvaria.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cynodex.application.CynoDexApplication;

import it.evvaria.activity.New_Actuators_activity;
import it.evvaria.activity.R;

//Classe controller del widget

public class WidgetController extends AppWidgetProvider {
    /**
     * The intent targets this provider class explicitly. Request code 0 is shared, but the two
     * actions differ, so the two PendingIntents stay distinct.
     */
    protected PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts to onUpdate and the
        // other callbacks. The custom actions below pass through it unchanged.
        super.onReceive(context, intent);
        if ("open_widget_controller".equals(intent.getAction())) {
            if (context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null) != null) {
                if (((CynoDexApplication) context.getApplicationContext()).isInitialized() == false) {
                    ((CynoDexApplication) context.getApplicationContext()).initialize();
                }
                Intent actuatorsIntent = new Intent(context, New_Actuators_activity.class);
                actuatorsIntent.putExtra("start_widget", true);
                // NEW_TASK is required when starting an activity from a receiver's non-activity
                // context.
                actuatorsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(actuatorsIntent);
            } else {
                Toast.makeText(context, R.string.app_widget_error, Toast.LENGTH_LONG).show();
            }

        } else if ("automaticWidgetSyncButtonClick".equals(intent.getAction())) {
            if (context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null) == null) {
                Toast.makeText(context, R.string.app_widget_error, Toast.LENGTH_LONG).show();
            } else {
                if (!context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("offline_mode", false)) {
                    Intent voiceWidgetIntent = new Intent(context, Activity_widget.class);
                    voiceWidgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(voiceWidgetIntent);
                } else {
                    Toast.makeText(context, R.string.app_widget_offline, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Updating by ComponentName applies the same views to every instance of this widget at
        // once, so appWidgetIds is not iterated.
        ComponentName componentName = new ComponentName(context, WidgetController.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_lay);
        remoteViews.setOnClickPendingIntent(R.id.button, createActionIntent(context, "automaticWidgetSyncButtonClick"));
        remoteViews.setOnClickPendingIntent(R.id.imageView1, createActionIntent(context, "open_widget_controller"));
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }
}
