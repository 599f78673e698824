/*
 * Configuration screen for the action-button widget. onCreate reads the widget id from the
 * launching intent and starts ActuatorLoaderTask, which fetches starred actuators off the main
 * thread and fills a grid with one cell per actuator. Tapping a cell stores the widget id,
 * actuator id, name and saved token in the widgets table, draws the widget with that name and a
 * tap handler, and returns RESULT_OK with the widget id. A failed fetch returns RESULT_CANCELED
 * instead.
 */
package it.evvaria.widget;

import android.content.Context;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.database.DatabaseHelper;
import it.evvaria.model.Actuators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ConfigureDoActivity extends AppCompatActivity {
    GridView gridView;
    /**
     * Stays INVALID_APPWIDGET_ID if the launching intent carries no extras.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * The host expects RESULT_OK paired with the same widget id it passed in, so that it keeps the
     * configured widget.
     */
    private void returnResult() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    void updateWidget(String s) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_do_button);

        // The action is addressed explicitly to WidgetBroadcast, which forwards the widget id to
        // UpdeteServiceDoButton. WidgetController_Do_Button.onUpdate builds the same intent, so a
        // later redraw keeps this tap behavior.
        Intent intent = new Intent("widget_do_button_mybees", null, this, WidgetBroadcast.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Using the widget id as the request code keeps each widget's PendingIntent distinct.
        // Intents that differ only in extras would otherwise share one PendingIntent, and every
        // widget would send the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, widgetId, intent, 0);
        views.setTextViewText(R.id.textView, s);
        views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_do);
        getSupportActionBar().setTitle(R.string.select_Widget);
        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setVisibility(View.VISIBLE);
        // Starting the task before widgetId is read causes no problem. widgetId is only used in
        // the click handler, and onPostExecute is posted to the main thread, so it runs only after
        // onCreate returns.
        new ActuatorLoaderTask().execute();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    class ActuatorLoaderTask extends AsyncTask<Void, Void, Void> {
        Actuators actuators;
        List<HashMap<String, Object>> items;
        SimpleAdapter adapter;

        protected Void loadActuators(Void... voids) {
            ApiClient apiClient = new ApiClient(ConfigureDoActivity.this);
            try {
                actuators = apiClient.getStarredActuators();
            } catch (TimeoutException | JSONException | IOException e) {
                e.printStackTrace();
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                // showActuators never runs with a null actuators.
                cancel(true);
            }
            return null;
        }

        protected void showActuators(Void voids) {
            super.onPostExecute(voids);
            items = new ArrayList<>();
            // Each map holds only "name", which the adapter binds to textView1. List position i
            // matches index i of getData(), and both the icon lookup and the click handler rely on
            // that.
            for (Actuators.Data actuator : actuators.getData()) {
                items.add(new HashMap<String, Object>() {
                    {
                        put("name", actuator.getName());
                    }
                });

            }
            adapter = new SimpleAdapter(ConfigureDoActivity.this, items, R.layout.cell_gridview, new String[]{"name"}, new int[]{R.id.textView1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ImageView image = (ImageView) view.findViewById(R.id.imageView2);
                    int actuator_type = actuators.getData()[position].getConfiguration().getActuator_type();
                    // Types 0 and 2 get the timelapse icon and type 3 the remote icon, both tinted
                    // light grey. Type 1 gets the bulb icon untinted, and any other type keeps the
                    // image from the cell layout.
                    if (actuator_type == 0 || actuator_type == 2) {
                        image.setImageResource(R.drawable.ic_timelapse_grey600_48dp);
                        image.setColorFilter(android.support.v4.content.ContextCompat.getColor(ConfigureDoActivity.this, R.color.grigiochiaro));
                    } else if (actuator_type == 1) {
                        image.setImageResource(R.drawable.ic_wb_incandescent_grey600_48dp);

                    } else if (actuator_type == 3) {
                        image.setImageResource(R.drawable.ic_remote_grey600_48dp);
                        image.setColorFilter(android.support.v4.content.ContextCompat.getColor(ConfigureDoActivity.this, R.color.grigiochiaro));
                    }
                    return view;
                }
            };
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    DatabaseHelper dbHelper = new DatabaseHelper(ConfigureDoActivity.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The token is copied from the "EVVARIA" preferences into the row so the
                    // widget service can authenticate with it later. It is null if no token is
                    // saved.
                    dbHelper.insertWidget(db, widgetId, actuators.getData()[i].getId(), actuators.getData()[i].getName(), getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null));
                    dbHelper.close();
                    updateWidget(actuators.getData()[i].getName());
                    returnResult();
                }
            });
        }

        protected void handleCancelled(Void voids) {
            super.onCancelled(voids);
            // RESULT_CANCELED tells the host the widget was not configured.
            setResult(RESULT_CANCELED);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void[] objects) {
            return loadActuators(objects);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            handleCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showActuators(aVoid);
        }
    }
}
