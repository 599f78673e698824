/*
 * Loads the bee types in the background and shows only those in FORM_TYPES; a tap opens that
 * type's form. PrototypeLoadTask fetches the types off the main thread into prototypes, then fills
 * rows in place on the main thread and refreshes the adapter. The list click reads "ProductID"
 * back from a row, and openForm starts the form for request code 1, which onActivityResult
 * matches. A failed load cancels the task, so onCancelled shows the error and a retry action
 * instead of onPostExecute building the list.
 */
package it.evvaria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.api.ApiClient;
import it.evvaria.model.PrototypeSmartBee;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Adds an IoT (virtual) bee. Lists the bee types the account may create
 * (getinstantiablesmartbeeprototypes) among those with a form: 2 Facebook page, 5 day and time,
 * 7 weather, 11 Smart Pin. The chosen type's form runs in Container_Activity; when it saves, its
 * RESULT_OK and "data" (the savesmartbee response) go back to the caller unchanged.
 */
public class Add_Internet_Of_Things_Activity extends AppCompatActivity {

    /**
     * Product IDs with a form, in the order they are listed.
     */
    static final int[] FORM_TYPES = {5, 7, 2, 11};

    ListView listView;
    ProgressBar progressBar;
    TextView emptyText;
    /**
     * One row per listed type, under "ProductID", "titolo", "descrizione" and "icona".
     */
    List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Written by the background load and read in onPostExecute. It stays null until a load
     * succeeds, and a failed load leaves the previous value.
     */
    PrototypeSmartBee prototypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_internet_of_things);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.add_iot_title);

        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        emptyText = (TextView) findViewById(R.id.textView1);

        // The adapter keeps the rows list itself, so rows must be changed in place, never
        // replaced. Its from-keys must match those written by row(). "icona" holds an int drawable
        // resource, which SimpleAdapter binds as the ImageView's image.
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.row_iot_type,
                new String[]{"titolo", "descrizione", "icona"},
                new int[]{R.id.textView1, R.id.textView2, R.id.imageView1}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unboxes the Integer that row() stored under "ProductID".
                openForm((int) rows.get(position).get("ProductID"));
            }
        });

        new PrototypeLoadTask().execute();
    }

    /**
     * Starts the form of the chosen type with request code 1. A Smart Pin needs a location
     * provider, as in SmartPinFragment; without one the location settings are offered instead.
     */
    void openForm(int productID) {
        // A Smart Pin is opened only if the network or GPS provider is on. If both are off, the
        // dialog replaces the form, and after turning one on the user must tap the row again.
        if (productID == 11) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.title_dialogform));
                alertDialog.setMessage(getString(R.string.msg_loc));
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.create().show();
                return;
            }
        }

        Intent intent = new Intent(this, Container_Activity.class);
        intent.putExtra("type", productID);
        // Request code 1 is the one onActivityResult checks before passing the result back.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A form that saved ends this screen too; cancelled forms leave the type list open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Passes the form's intent on as it came, so the caller gets the same "data" extra.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills rows with the instantiable types that have a form. On failure a snackbar offers to
     * load again.
     */
    class PrototypeLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any of the caught exceptions skips the assignment. cancel(true) then makes
                // onCancelled run in place of onPostExecute.
                prototypes = new ApiClient(Add_Internet_Of_Things_Activity.this).getInstantiableSmartBeePrototypes();
            } catch (TimeoutException | NullPointerException | IOException | JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // Cleared first so that a reload does not add the same types a second time.
            rows.clear();
            if (prototypes != null && prototypes.getData() != null) {
                // The outer loop over FORM_TYPES sets the order, whatever order the server sends.
                // The break keeps one row per type. For example, a reply with types 11, 2, 3, 2
                // gives two rows: 2 (FaceBee), then 11 (Smart Pin). Type 3 is dropped because it
                // has no form.
                for (int type : FORM_TYPES) {
                    for (PrototypeSmartBee.Data d : prototypes.getData()) {
                        if (d != null && d.getProductID() == type) {
                            rows.add(row(type));
                            break;
                        }
                    }
                }
            }
            ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
            // Shown when the reply held none of the form types, or no data at all.
            emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            // The indefinite snackbar stays until its action is used. Reload starts a fresh task,
            // since an AsyncTask instance runs only once.
            Snackbar.make(listView, R.string.neterror, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.reload, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new PrototypeLoadTask().execute();
                        }
                    }).show();
        }
    }

    /**
     * Builds the map one list row binds to. It is called only with FORM_TYPES values, so the
     * default branch is reached only by 11, the Smart Pin.
     */
    Map<String, Object> row(int productID) {
        Map<String, Object> row = new HashMap<>();
        row.put("ProductID", productID);
        switch (productID) {
            case 2:
                row.put("titolo", "FaceBee");
                row.put("descrizione", getString(R.string.iot_facebook_desc));
                row.put("icona", R.drawable.facebook);
                break;
            case 5:
                row.put("titolo", "BeeTime");
                row.put("descrizione", getString(R.string.iot_time_desc));
                row.put("icona", R.drawable.datatime);
                break;
            case 7:
                row.put("titolo", "BeeWeather");
                row.put("descrizione", getString(R.string.iot_weather_desc));
                row.put("icona", R.drawable.weather);
                break;
            default:
                row.put("titolo", getString(R.string.btnsmartpin));
                row.put("descrizione", getString(R.string.iot_pin_desc));
                row.put("icona", R.drawable.smartpin);
                break;
        }
        return row;
    }
}
