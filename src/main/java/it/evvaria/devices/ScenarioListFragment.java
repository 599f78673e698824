/*
 * Loads scenario prototypes from the server in a background AsyncTask and shows them in a
 * RecyclerView through ScenarioAdapter. onCreateView starts the load at once, and the progress bar
 * shows while loading and hides on both success and cancellation. Picking a prototype starts
 * Create_Custom_Activity from the host activity with request code 2, passing the prototype and
 * ConfigScenario_Activity.scenarioName, so the result goes to the activity rather than this
 * fragment.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.evvaria.activity.ConfigScenario_Activity;
import it.evvaria.activity.Create_Custom_Activity;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.expandable.ScenarioAdapter;
import it.evvaria.model.ParserScenario;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ScenarioListFragment extends Fragment
{

    RecyclerView recyclerView;
    List<Map<String, Object>> scenarios;
    ScenarioAdapter scenarioAdapter;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root= (ViewGroup) inflater.inflate(R.layout.scenario_fragmentmain, container, false);
        scenarios = new ArrayList<>();
        progressBar= (ProgressBar) root.findViewById(R.id.progressBar9);
        // Tints the indeterminate spinner with the bludone colour using MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.bludone), PorterDuff.Mode.MULTIPLY);
        recyclerView = (RecyclerView) root.findViewById(R.id.main_recycler);
        loadScenarios();
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void loadScenarios()
    {
        AsyncTask<Void, Void, Void> loadAsync = new AsyncTask<Void, Void, Void>()
        {
            ParserScenario scenario;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                return loadInBackground(params);
            }

            protected Void loadInBackground(Void... params)
            {
                // If the fragment is detached or the call fails, the task is cancelled, so
                // onCancelled hides the bar and shows the connection-error toast while still
                // attached.
                if (getActivity() != null)
                {
                    try
                    {
                        scenario = (new ApiClient(getActivity())
                            .getScenarioPrototypes());
                        return null;
                    }
                    catch (TimeoutException
                        | NullPointerException
                        | IOException
                        | JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                cancel(true);
                return null;
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null)
                {
                    Toast.makeText(getActivity(), R.string.connectionerror, Toast.LENGTH_LONG).show();
                }
            }

            protected void showScenarios(Void aVoid)
            {
                // Calls AsyncTask's own empty onPostExecute, not the override below, so there is
                // no recursion.
                super.onPostExecute(aVoid);
                progressBar.setVisibility(View.GONE);
                // With no data or no activity the list is left without an adapter, after the bar
                // has been hidden.
                if (scenario == null || getActivity()==null)
                    return;
                scenarioAdapter = new ScenarioAdapter(getActivity(),
                    scenario, new ScenarioSelectListener()
                {
                    @Override
                    public void onScenarioSelected(final ParserScenario.Configscenarioprot scenarioPrototype)
                    {
                        Intent intent = new Intent(getActivity(), Create_Custom_Activity.class);
                        intent.putExtra("scenarioPrototypessingle", scenarioPrototype);
                        // The name is read from the static field at the moment of selection, not
                        // when the list was built.
                        intent.putExtra("name", ConfigScenario_Activity.scenarioName);
                        // Started from the activity, not the fragment, so onActivityResult with
                        // code 2 is delivered to the activity.
                        getActivity().startActivityForResult(intent, 2);
                    }
                });
                scenarioAdapter.setExpandMode(1);
                // Layout manager and adapter are set only after a successful load; each load
                // replaces the previous adapter.
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(scenarioAdapter);
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                showScenarios(aVoid);
            }
        };
        loadAsync.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Closes the keyboard when this page becomes visible, for example when a pager switches to
        // it.
        if (isVisibleToUser)
            AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Handed to ScenarioAdapter, which calls it with the chosen prototype.
     */
    public interface ScenarioSelectListener
    {
        void onScenarioSelected(ParserScenario.Configscenarioprot prototype);
    }
}
