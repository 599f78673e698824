package it.evvaria.activity.scenariocustom;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Custom_Action;
import it.evvaria.model.ParserScenario;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the actions a custom scenario can run (getScenarioActions). Picking one opens
 * Edit_Custom_Activity on that action's form; once the form is submitted, this returns RESULT_OK
 * with "data" = the picked Custom_Action.Data and "data_action" = {"id": its scenarioIFDO_id,
 * "values": the form's values} as JSON text. Add_Condition_Activity does the same for conditions.
 */
public class Add_Action_Activity extends AppCompatActivity {

    /**
     * Row taps of ActionAdapter: item is the row's Custom_Action.Data and index its position.
     */
    public interface ItemSelectListener {
        void onItemSelected(Object item, int index);
    }

    static final int REQUEST_FORM = 2;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView emptyView;
    Custom_Action customAction = new Custom_Action();
    ActionAdapter adapter;
    /**
     * The row whose form is open, kept until the form's result comes back.
     */
    Custom_Action.Data selectedData;

    /**
     * The list to choose from; runs off the main thread.
     */
    protected Custom_Action loadItems(ApiClient api) throws IOException, JSONException, TimeoutException {
        return api.getScenarioActions();
    }

    /**
     * Extra under which the picked entry's {"id", "values"} JSON text is returned.
     */
    protected String resultKey() {
        return "data_action";
    }

    protected int titleId() {
        return R.string.cc_new_action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_custom);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleId());
        recyclerView = (RecyclerView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (TextView) findViewById(R.id.empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ActionAdapter(customAction, new ItemSelectListener() {
            @Override
            public void onItemSelected(Object item, int index) {
                selectedData = (Custom_Action.Data) item;
                // The form is the one of this action or condition, so the template id is its
                // scenarioIFDO_id. Without "popolateform" the form opens empty and without delete.
                Intent intent = new Intent(Add_Action_Activity.this, Edit_Custom_Activity.class);
                ParserScenario.Configscenarioprot configscenarioprot = new ParserScenario().new Configscenarioprot();
                configscenarioprot.setId(selectedData.getScenarioIFDO_id() + "");
                intent.putExtra("scenarioPrototypessingle", configscenarioprot);
                intent.putExtra("title", selectedData.getName());
                startActivityForResult(intent, REQUEST_FORM);
            }
        });
        recyclerView.setAdapter(adapter);

        // After a recreation the list and the open row come back from the saved state.
        if (savedInstanceState != null && savedInstanceState.getSerializable("items") != null) {
            customAction.setData((List<Custom_Action.Data>) savedInstanceState.getSerializable("items"));
            selectedData = (Custom_Action.Data) savedInstanceState.getSerializable("selected");
            showList();
        } else {
            new LoadTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (customAction.getData() != null) {
            outState.putSerializable("items", new ArrayList<>(customAction.getData()));
        }
        outState.putSerializable("selected", selectedData);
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
     * The form returns RESULT_OK with "data" = JSON array text of {value, subtype, name} only when
     * it was valid; anything else leaves the list open for another pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORM && resultCode == RESULT_OK && data != null && selectedData != null) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("id", selectedData.getScenarioIFDO_id());
                entry.put("values", new JSONArray(data.getStringExtra("data")));

                // A copy of its own, so the extra does not carry the whole list with it.
                Custom_Action.Data picked = new Custom_Action().new Data();
                picked.setScenarioIFDO_id(selectedData.getScenarioIFDO_id());
                picked.setName(selectedData.getName());
                picked.setIcon(selectedData.getIcon());

                Intent result = new Intent();
                result.putExtra("data", picked);
                result.putExtra(resultKey(), entry.toString());
                setResult(RESULT_OK, result);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
        }
    }

    void showList() {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the list behind the progress bar. Any caught failure cancels the task, so
     * onCancelled shows the network error instead of the list.
     */
    class LoadTask extends AsyncTask<Void, Void, Custom_Action> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Custom_Action doInBackground(Void... params) {
            try {
                return loadItems(new ApiClient(Add_Action_Activity.this));
            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(Add_Action_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Custom_Action result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A status other than 0 is a refusal from the server: the list stays empty.
            if (result == null || result.getStatus() != 0) {
                Toast.makeText(Add_Action_Activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
            } else {
                customAction.setData(result.getData());
            }
            showList();
        }
    }
}
