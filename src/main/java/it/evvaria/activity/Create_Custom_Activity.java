package it.evvaria.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;

import it.evvaria.api.ApiClient;
import it.evvaria.devices.NotificationFragment;
import it.evvaria.fragments.scenario.ScenarioActionsFragment;
import it.evvaria.fragments.scenario.ScenarioConditionsFragment;
import it.evvaria.fragments.scenario.ScenarioCustomFragment;
import it.evvaria.fragments.scenario.ScenarioSummary;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.ParserScenario;
import it.evvaria.model.Scenario_Dash;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen of a custom scenario, new or existing, in tabs: 0 home (name, icon, enabled),
 * 1 conditions, 2 actions and, for an existing scenario, 3 its notifications. All pages are added
 * at once, stacked, and only the selected one is visible, so the save reads every page. The save action sends
 * the whole scenario with savemyscenario and finishes with RESULT_OK.
 *
 * Extras: "data" (Scenario_Dash.Data) for an existing scenario, with "counter_notif" (unread
 * count, optional); or "scenarioPrototypessingle" (ParserScenario.Configscenarioprot) and "name"
 * for a new scenario started from a prototype; or none for a new empty one.
 */
public class Create_Custom_Activity extends AppCompatActivity {

    /**
     * Static so the home page can switch tabs by index (ScenarioCustomFragment); the newest
     * instance's tabs.
     */
    public static TabLayout tabLayout;

    private static final String PAGE_TAG = "custom_page_";

    /**
     * The scenario being edited; null for a new one.
     */
    Scenario_Dash.Data scenario;
    /**
     * The prototype a new scenario starts from; null when not started from the prototype list.
     */
    ParserScenario.Configscenarioprot scenarioPrototype;
    Fragment[] pages;
    int selectedPage;
    TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scenario = (Scenario_Dash.Data) getIntent().getSerializableExtra("data");
        scenarioPrototype = (ParserScenario.Configscenarioprot) getIntent().getSerializableExtra("scenarioPrototypessingle");

        if (savedInstanceState == null) {
            // The pages' flags are static: a new screen starts with nothing changed.
            ScenarioConditionsFragment.changed = false;
            ScenarioActionsFragment.changed = false;
        }

        // Pages restored by the fragment manager after a recreation are found by tag; the others
        // are created and added together.
        FragmentManager fm = getFragmentManager();
        pages = new Fragment[scenario != null ? 4 : 3];
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = fm.findFragmentByTag(PAGE_TAG + i);
            if (pages[i] == null) {
                pages[i] = newPage(i);
                ft.add(R.id.frame, pages[i], PAGE_TAG + i);
            }
        }
        ft.commit();
        fm.executePendingTransactions();

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabLayout = tabs;
        tabs.addTab(tabs.newTab().setText(R.string.cc_tab_home));
        tabs.addTab(tabs.newTab().setText(R.string.cc_tab_conditions));
        tabs.addTab(tabs.newTab().setText(R.string.cc_tab_actions));
        if (scenario != null) {
            CharSequence title = getString(R.string.not_dash);
            if (getIntent().getCharSequenceExtra("counter_notif") != null) {
                title = title + " (" + getIntent().getCharSequenceExtra("counter_notif") + ")";
            }
            tabs.addTab(tabs.newTab().setText(title));
        }

        // The page itself is shown in onPostCreate, once the pages have their views.
        selectedPage = savedInstanceState != null ? savedInstanceState.getInt("page", 0) : 0;
        tabs.getTabAt(selectedPage).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                AppUtils.hideKeyboard(Create_Custom_Activity.this);
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The page fragment for a tab index, with the arguments each page reads.
     */
    Fragment newPage(int position) {
        Bundle b = new Bundle();
        Scenario_Dash.CustomLogic logic = scenario != null ? scenario.getCustomLogic() : null;
        Fragment f;
        switch (position) {
            case 0:
                f = new ScenarioCustomFragment();
                if (scenario != null) {
                    b.putSerializable("data", scenario);
                }
                if (getIntent().getStringExtra("name") != null) {
                    b.putString("name", getIntent().getStringExtra("name"));
                }
                break;
            case 1:
                f = ScenarioConditionsFragment.newInstance();
                if (logic != null) {
                    b.putSerializable("conditions", logic);
                }
                break;
            case 2:
                f = ScenarioActionsFragment.newInstance();
                if (logic != null) {
                    b.putSerializable("actions", logic);
                }
                break;
            default:
                f = new NotificationFragment();
                b.putInt("scenarioID", scenario.getId());
                b.putBoolean("details", true);
                break;
        }
        f.setArguments(b);
        return f;
    }

    /**
     * Shows one page; the others stay laid out but invisible, so their views keep working (the
     * conditions page's operator reaches the home page's summary line). The shown page gets
     * setUserVisibleHint(true), which sets its title (and loads the notifications page).
     */
    void showPage(int position) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getView() != null) {
                pages[i].getView().setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
            }
        }
        selectedPage = position;
        pages[position].setUserVisibleHint(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The pages have their views by now; the conditions page writes its operator into the
        // home page's summary line.
        ScenarioSummary.operatorLabel = ScenarioCustomFragment.summaryView;
        showPage(selectedPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", selectedPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tabLayout == tabs) {
            tabLayout = null;
            ScenarioSummary.operatorLabel = null;
            ScenarioCustomFragment.summaryView = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_scenario_, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.hideKeyboard(this);
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            saveScenario();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scenario as savemyscenario takes it: "id" (existing) or "scenarioPrototypeId" (new from
     * a prototype), "name", for a new one "enabled", and "customLogic" with the same keys the
     * server sends back (conditions, actions, icon, exec_conf). Each condition carries the
     * operator chosen on the conditions page. Null when there is no condition or no action.
     */
    JSONObject buildScenarioJson() throws JSONException {
        JSONArray conditionsJson = ScenarioConditionsFragment.conditionsJson;
        JSONArray actionsJson = ScenarioActionsFragment.actionsJson;
        if (conditionsJson == null || actionsJson == null || conditionsJson.length() == 0 || actionsJson.length() == 0) {
            return null;
        }
        ScenarioCustomFragment homePage = (ScenarioCustomFragment) pages[0];
        ScenarioConditionsFragment conditionsPage = (ScenarioConditionsFragment) pages[1];
        ScenarioActionsFragment actionsPage = (ScenarioActionsFragment) pages[2];

        // Entries are JSON objects (loaded) or their text (added on the page): both parse.
        String operator = conditionsPage.getOperator2();
        JSONArray conditions = new JSONArray();
        for (int i = 0; i < conditionsJson.length(); i++) {
            JSONObject condition = new JSONObject(conditionsJson.get(i).toString());
            condition.put("operator", operator);
            conditions.put(condition);
        }
        JSONArray actions = new JSONArray();
        for (int i = 0; i < actionsJson.length(); i++) {
            actions.put(new JSONObject(actionsJson.get(i).toString()));
        }

        JSONObject logic = new JSONObject();
        logic.put("conditions", conditions);
        logic.put("actions", actions);
        logic.put("exec_conf", actionsPage.isExecEnabled());
        // A picked icon is sent as a file name the home page shows again, e.g.
        // "scenari_icona_weather" becomes "p-scenari-icona-weather.png" (drawable
        // p_scenari_icona_weather); otherwise the scenario keeps its icon.
        if (homePage.getIconName() != null) {
            logic.put("icon", "p-" + homePage.getIconName().replace("_", "-") + ".png");
        } else if (scenario != null && scenario.getCustomLogic() != null && scenario.getCustomLogic().getIcon() != null) {
            logic.put("icon", scenario.getCustomLogic().getIcon());
        }

        JSONObject scenarioData = new JSONObject();
        if (scenario != null) {
            scenarioData.put("id", scenario.getId());
        } else {
            if (scenarioPrototype != null) {
                scenarioData.put("scenarioPrototypeId", scenarioPrototype.getId());
            }
            // An existing scenario's switch saves at once; a new one's is sent with the scenario.
            scenarioData.put("enabled", ((SwitchCompat) findViewById(R.id.switch3)).isChecked());
        }
        String name = ScenarioCustomFragment.nameView.getText().toString();
        scenarioData.put("name", TextUtils.isEmpty(name) ? "default name" : name);
        scenarioData.put("customLogic", logic);
        return scenarioData;
    }

    /**
     * Sends the scenario behind a progress dialog. On success registers the geofences the server
     * returns for position conditions (as the scenario form does) and finishes with RESULT_OK.
     */
    void saveScenario() {
        final JSONObject scenarioData;
        try {
            scenarioData = buildScenarioJson();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            return;
        }
        if (scenarioData == null) {
            Toast.makeText(this, R.string.cc_need_condition_action, Toast.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            JSONObject response;
            ProgressDialog progressDialog = new ProgressDialog(Create_Custom_Activity.this);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.progress));
                progressDialog.show();
            }

            // Any caught failure cancels the task, so onCancelled shows the network error.
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    response = new ApiClient(Create_Custom_Activity.this).saveScenario(scenarioData);
                } catch (IOException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    cancel(true);
                }
                return null;
            }

            // The screen may have been left meanwhile: a failed dismiss must not end the callback.
            void dismissProgress() {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                dismissProgress();
                Toast.makeText(Create_Custom_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                dismissProgress();
                // A status other than 0 keeps the screen open with the server's error, if any.
                if (response == null || response.optInt("status", 0) != 0) {
                    String error = response != null ? response.optString("error", null) : null;
                    Toast.makeText(Create_Custom_Activity.this, error != null ? error : getString(R.string.erroreoper), Toast.LENGTH_LONG).show();
                    return;
                }
                registerGeofences(response);
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    /**
     * Each "additionalData" entry {id, lat, lon, radius} of the save response is a geofence for a
     * position condition; the position service starts when the preference allows it.
     */
    void registerGeofences(JSONObject response) {
        if (response.isNull("additionalData")) {
            return;
        }
        try {
            JSONArray jsonArray = response.getJSONArray("additionalData");
            if (jsonArray.length() == 0) {
                return;
            }
            List<String> ids = new ArrayList<>();
            List<Geofence> geofences = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ids.add(jsonObject.get("id") + "");
                geofences.add(new GeofenceBuilder(String.valueOf(jsonObject.get("id")),
                        jsonObject.getDouble("lat"),
                        jsonObject.getDouble("lon"),
                        (float) jsonObject.getDouble("radius")).build());
            }
            new GeofenceRegistrar(this, geofences, ids);

            SharedPreferences prefs = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
            if (prefs.getBoolean("position_enabled", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, Service_Position.class));
                } else {
                    startService(new Intent(this, Service_Position.class));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
