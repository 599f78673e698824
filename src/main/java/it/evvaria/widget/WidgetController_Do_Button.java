/*
 * App widget provider for the action-button widget. onUpdate redraws each instance from its row in
 * the widgets table, showing the stored actuator name and wiring taps to WidgetBroadcast.
 * onDeleted removes the rows of deleted widgets.
 */
package it.evvaria.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import it.evvaria.activity.R;
import it.evvaria.database.DatabaseHelper;

public class WidgetController_Do_Button extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] ids) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int id : ids) {
                // The id is bound as text to match the widgetId column; an id with no row deletes
                // nothing.
                db.delete("widgets", "widgetId=?", new String[]{id + ""});
            }
            // Any exception from opening the database or deleting rows is swallowed, so a failed
            // cleanup does not interrupt widget removal.
            dbHelper.close();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_do_button);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from widgets where widgetId=?",
                    new String[]{appWidgetId + ""});
            cursor.moveToFirst();
            // Uses the same action, target and per-widget request code as
            // ConfigureDoActivity.updateWidget, so a redraw keeps the tap handler the
            // configuration screen installed.
            Intent intent = new Intent("widget_do_button_mybees", null, context, WidgetBroadcast.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
            // A widget with no stored row keeps the layout's default text but is still wired for
            // taps. The service then fails to read a row and shows the failure icon.
            if (cursor.getCount() != 0) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                remoteViews.setTextViewText(R.id.textView, name);
            }
            cursor.close();
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        dbHelper.close();
    }
}
