/*
 * Performs the tap on a configured action-button widget. onStartCommand looks up the widget's row
 * in the widgets table, swaps its icon for a progress bar and calls refreshWidget. refreshWidget's
 * background task sends the row's actuator id to ApiClient.toggleActuators with the token stored
 * in that row. showResult then shows a check or a cross for 2000 ms, restores the bell icon and
 * stops the service. The cursor and helper fields are opened in onStartCommand and both used and
 * closed by that task.
 */
package it.evvaria.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.database.DatabaseHelper;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdeteServiceDoButton extends Service {
    private DatabaseHelper dbHelper;
    private Cursor cursor;

    public void refreshWidget(int appWidgetId) {
        // Copying the fields into finals ties this task to the cursor and helper of the current
        // start, even if a later start reassigns the fields before the task runs.
        final Cursor c = cursor;
        final DatabaseHelper helper = dbHelper;
        new AsyncTask<Void, Void, Void>() {
            JSONObject response;

            protected Void fetchStatus(Void... params) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    // The array holds a single id. If the query found no row, this read throws
                    // CursorIndexOutOfBoundsException, which is caught and reported as a failure.
                    jsonArray.put(c.getString(c.getColumnIndex("actuator_id")));
                    ApiClient apiClient = new ApiClient(UpdeteServiceDoButton.this, c.getString(c.getColumnIndex("token")));
                    response = apiClient.toggleActuators(jsonArray);
                } catch (JSONException | IOException | ClassCastException | TimeoutException | NullPointerException | CursorIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    cancel(true);
                } finally {
                    // Closing in finally releases the cursor and database on every path, including
                    // the failure that cancels the task.
                    c.close();
                    helper.close();
                }
                return null;
            }

            protected void handleStatus(Void result) {
                super.onPostExecute(result);
                try {
                    // Status 0 shows success. Any other status, or a reply without an integer
                    // status, shows the failure icon.
                    if (response.getInt("status") == 0) {
                        showResult(true, appWidgetId);
                    } else {
                        showResult(false, appWidgetId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showResult(false, appWidgetId);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void[] objects) {
                return fetchStatus(objects);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Runs instead of onPostExecute after cancel(true), so a network, JSON or lookup
                // failure still ends with the cross icon and a stop.
                showResult(false, appWidgetId);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                handleStatus(aVoid);
            }
        }.execute();
    }

    void showResult(boolean success, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_do_button);

        if (success == true) {
            views.setViewVisibility(R.id.progressBar, View.GONE);
            views.setViewVisibility(R.id.widget_image_view, View.VISIBLE);
            views.setImageViewResource(R.id.widget_image_view, R.drawable.ic_done_green_48dp);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // The Handler binds to the calling thread's looper. showResult is only called from
            // AsyncTask callbacks on the main thread, so the delayed runnable runs there. Reusing
            // views resends the earlier visibility actions with the new icon, so the progress bar
            // stays hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    views.setImageViewResource(R.id.widget_image_view, R.drawable.ic_notifications_grey600_48dp);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    stopSelf();
                }
            }, 2000);
        } else {
            views.setViewVisibility(R.id.progressBar, View.GONE);
            views.setViewVisibility(R.id.widget_image_view, View.VISIBLE);
            views.setImageViewResource(R.id.widget_image_view, R.drawable.ic_clear_black_48dp);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    views.setImageViewResource(R.id.widget_image_view, R.drawable.ic_notifications_grey600_48dp);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    stopSelf();
                }
            }, 2000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null)
            dbHelper.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // WidgetBroadcast stores the single id as an int under EXTRA_APPWIDGET_IDS, so it is read
        // back with getIntExtra under that same key.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
        dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery("select * from widgets where widgetId=?",
                new String[]{widgetId + ""});
        // If no row matches, the cursor stays before the first row and the read in fetchStatus
        // fails, which ends in the failure icon.
        cursor.moveToFirst();
        final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_do_button);
        // The widget shows the progress bar while the request runs, until showResult swaps the
        // image back in.
        views.setViewVisibility(R.id.widget_image_view, View.GONE);
        views.setViewVisibility(R.id.progressBar, View.VISIBLE);
        appWidgetManager.updateAppWidget(widgetId, views);
        refreshWidget(widgetId);
        return super.onStartCommand(intent, flags, startId);
    }
}
