package it.evvaria.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The modules a gate can install (Details_Smart_Gate_Activity, extra "gatebee_id" = the gate id
 * as a String). The list comes from ApiClient.getGateBeeModules:
 * {"status":0,"data":[{"id":prototype id,"name":s,"description":s?,"form":[...]?}]}, or
 * {"status":n,"error":s}. A module with a non-empty "form" is configured by
 * Configure_Modules_Activity (extras req = the module's JSON, name, module_id, gatebee_id), which
 * installs it itself; one without a form is installed here after a confirmation, with the same
 * body Configure_Modules_Activity sends: [{"prototype_id":id,"configuration":[{}]}].
 */
public class Install_Modules_Activity extends AppCompatActivity {

    static final int CONFIGURE_REQUEST = 1;

    ListView listView;
    ProgressBar progressBar;
    TextView emptyText;
    String gateId;
    List<JSONObject> modules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_modules);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.install);

        gateId = getIntent().getStringExtra("gatebee_id");

        listView = (ListView) findViewById(R.id.list_modules);
        progressBar = (ProgressBar) findViewById(R.id.progress_modules);
        emptyText = (TextView) findViewById(R.id.empty_modules);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openModule(modules.get(position));
            }
        });

        new LoadModulesTask().execute();
    }

    /**
     * A module with a form goes to its configuration screen; one without is installed as it is.
     */
    void openModule(final JSONObject module) {
        final String name = module.optString("name");
        final String moduleId = module.opt("id") != null ? String.valueOf(module.opt("id")) : null;
        JSONArray form = module.optJSONArray("form");

        if (form != null && form.length() > 0) {
            Intent intent = new Intent(this, Configure_Modules_Activity.class);
            intent.putExtra("req", module.toString());
            intent.putExtra("name", name);
            intent.putExtra("module_id", moduleId);
            intent.putExtra("gatebee_id", gateId);
            startActivityForResult(intent, CONFIGURE_REQUEST);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setMessage(R.string.module_install_confirm);
        builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new InstallModuleTask(moduleId).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Configure_Modules_Activity returns RESULT_OK once the server accepted the module.
        if (requestCode == CONFIGURE_REQUEST && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.operriuscita, Toast.LENGTH_LONG).show();
            new LoadModulesTask().execute();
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
     * Loads the gate's modules. A failed call cancels the task, which shows the network error.
     */
    class LoadModulesTask extends AsyncTask<Void, Void, Void> {
        JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                response = new ApiClient(Install_Modules_Activity.this).getGateBeeModules(gateId);
                return null;
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cancel(true);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(Install_Modules_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            List<HashMap<String, String>> rows = new ArrayList<>();
            try {
                // A refused reload keeps the rows shown and the modules they stand for.
                if (response.getInt("status") != 0) {
                    Toast.makeText(Install_Modules_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                    return;
                }
                modules.clear();
                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    final JSONObject module = data.getJSONObject(i);
                    modules.add(module);
                    rows.add(new HashMap<String, String>() {
                        {
                            put("name", module.optString("name"));
                            put("description", module.optString("description"));
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Install_Modules_Activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
            listView.setAdapter(new SimpleAdapter(Install_Modules_Activity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"name", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
            emptyText.setVisibility(modules.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Installs a module that needs no configuration.
     */
    class InstallModuleTask extends AsyncTask<Void, Void, Void> {
        String moduleId;
        JSONObject response;
        final ProgressDialog dialog = new ProgressDialog(Install_Modules_Activity.this);

        InstallModuleTask(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.progress));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray body = new JSONArray();
                JSONObject module = new JSONObject();
                module.put("prototype_id", moduleId);
                module.put("configuration", new JSONArray().put(new JSONObject()));
                body.put(module);
                response = new ApiClient(Install_Modules_Activity.this).installGateModules(gateId, body);
                return null;
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cancel(true);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
            Toast.makeText(Install_Modules_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            try {
                if (response.getInt("status") == 0) {
                    Toast.makeText(Install_Modules_Activity.this, R.string.operriuscita, Toast.LENGTH_LONG).show();
                    new LoadModulesTask().execute();
                } else
                    Toast.makeText(Install_Modules_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Install_Modules_Activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
        }
    }
}
