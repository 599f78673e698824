/*
 * Lets the user build a named group of actuators, or edit one when the launching intent carries a
 * nonzero "id". On start, a background task fetches the actuator list and fills the multi-select
 * spinner in data order. When editing, it also fills in the name and ticks the actuators listed in
 * the "actuators" extra. The save menu item maps the ticked spinner indices back to actuator ids
 * through the shared actuators field and sends them with the name and group id through ApiClient.
 * It then closes the screen with RESULT_OK, or with RESULT_CANCELED when the request fails, and it
 * relies on the load having filled actuators.
 */
package it.evvaria.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.model.Actuators;
import it.evvaria.utils.MultiSelectSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class ActuatorGroup extends AppCompatActivity {
    MultiSelectSpinner actuatorSpinner;
    /**
     * Set by the load task and read by the save task, which indexes into its data array.
     */
    Actuators actuators;
    private List<Actuators.Data> actuatorList;
    private EditText nameInput;
    /**
     * Collects the ids of ticked actuators in the save task before they are sent.
     */
    JSONArray selectedIds = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actuator_group);
        actuatorSpinner = (MultiSelectSpinner) findViewById(R.id.group_actuators);
        nameInput = (EditText) findViewById(R.id.editText1);
        setTitle("Crea Stanza");
        // Loading starts at once; the spinner stays empty until the fetch completes.
        new LoadActuatorsTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // Going back reports RESULT_OK without sending anything.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
                break;
            case R.id.save_edit:
                // The background call and the UI callbacks are split across saveGroup and
                // finishSave; any failure calls cancel(true), so AsyncTask runs onCancelled
                // instead of onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(ActuatorGroup.this);
                        progressDialog.setMessage(getString(R.string.progress));
                        progressDialog.show();
                    }

                    protected Void saveGroup(Void... params) {
                        try {
                            for (Integer i : actuatorSpinner.getSelectedIndicies()) {
                                // A spinner index maps straight to data because populateSpinner
                                // added the names in the same order as getData.
                                selectedIds.put(actuators.getData()[i].getId());
                            }
                            ApiClient client = new ApiClient(ActuatorGroup.this);
                            // The "id" extra defaults to 0, the same value populateSpinner treats
                            // as a new group.
                            client.createActuatorsGroup(getIntent().getIntExtra("id", 0), nameInput.getText().toString(), selectedIds);
                        } catch (TimeoutException | IOException | JSONException e) {
                            e.printStackTrace();
                            cancel(true);
                        }
                        return null;
                    }

                    protected void finishSave(Void v) {
                        super.onPostExecute(v);
                        progressDialog.dismiss();
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                        overridePendingTransition(R.anim.fade_in,
                                R.anim.fade_out);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        progressDialog.dismiss();
                        Intent res = new Intent();
                        // A failed save still closes the screen, reporting RESULT_CANCELED.
                        setResult(Activity.RESULT_CANCELED, res);
                        finish();
                        overridePendingTransition(R.anim.fade_in,
                                R.anim.fade_out);

                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return saveGroup(params);
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        finishSave(v);
                    }

                }.execute();
                break;
        }
        // Both handled items still pass through to the superclass.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fetches the actuators in the background; success leads to populateSpinner, and any failure
     * leads to showError through onCancelled.
     */
    class LoadActuatorsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActuatorGroup.this);
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.show();
        }

        protected Void loadActuators(Void... params) {
            ApiClient client = new ApiClient(ActuatorGroup.this);
            try {
                actuators = client.getRemoteControlDevices();
                return null;
            } catch (TimeoutException e) {
                cancel(true);
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cancel(true);
            return null;
        }

        protected void showError(Void result) {
            // Runs the default onCancelled before dismissing the dialog and showing the connection
            // error.
            super.onCancelled(result);
            progressDialog.dismiss();
            Toast.makeText(ActuatorGroup.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
        }

        protected void populateSpinner(Void result) {
            super.onPostExecute(result);
            // An exception from dismissing is printed and ignored so the list still fills.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Status 0 is the only outcome that fills the spinner; a null result or any other
            // status shows the operation error toast.
            if (actuators != null && actuators.getStatus() == 0) {
                actuatorList = new ArrayList<Actuators.Data>();
                String[] elenco = new String[actuators.getData().length];
                int i = 0;
                for (Actuators.Data actuator : actuators.getData()) {
                    actuatorList.add(actuator);
                    elenco[i] = actuator.getName();
                    i++;
                }
                actuatorSpinner.setItems(elenco);
                if (getIntent().getIntExtra("id", 0) != 0) {
                    try {
                        nameInput.setText(getIntent().getStringExtra("name"));
                        // The extra must hold a JSON array of objects with an integer "id".
                        JSONArray actuatorIDs = new JSONArray(getIntent().getStringExtra("actuators"));
                        // selected[z] gets the data index of the z-th preset actuator. An id with
                        // no match keeps -1, which ticks nothing.
                        int[] selected = new int[actuatorIDs.length()];
                        Arrays.fill(selected, -1);
                        // With data ids 5, 7, 9 and preset ids 9, 2, selected becomes {2, -1}.
                        for (int l=0;l<actuators.getData().length;l++) {
                            for (int z=0;z<actuatorIDs.length();z++) {
                                if ((actuators.getData()[l].getId() == (actuatorIDs.getJSONObject(z).getInt("id")))) selected[z] = l;
                            }
                        }
                        actuatorSpinner.setSelection(selected);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            } else {
                if (actuators != null)
                    actuators.getError();
                Toast.makeText(ActuatorGroup.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadActuators(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            populateSpinner(result);
        }

        @Override
        protected void onCancelled(Void result) {
            showError(result);
        }

    }

}
