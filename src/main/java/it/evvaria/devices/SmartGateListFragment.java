/*
 * Lists the user's smart gates and opens one gate's details when it is tapped. LoadSmartGatesTask
 * fetches the gates off the UI thread, turns them into one titled row per gate, and binds them to
 * the list with a SimpleAdapter. A failed fetch cancels the task, and the cancel path shows the
 * empty text instead. Swipe-to-refresh, and a details activity that returns OK, both start a new
 * task. The add action replaces this screen with ConfigurationFragment.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.activity.gatebee.Details_Smart_Gate_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.model.SmartGate;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class SmartGateListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    class LoadSmartGatesTask extends AsyncTask<Void, Void, Void> {

        SmartGate smartGate;

        /**
         * This overload, which takes the result, resets the spinner, shows the empty text and
         * clears the list after doInBackground cancels.
         */
        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            refreshLayout.setRefreshing(false);
            emptyText.setVisibility(View.VISIBLE);
            listView.setAdapter(null);
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

                // The final catch takes any exception, so every failure ends in cancel and the
                // onCancelled path.
                try {
                    smartGate = new ApiClient(getActivity())
                            .getSmartGateAndBees();
                    return null;
                } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
                cancel(true);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            emptyText.setVisibility(View.GONE);
        }

        /**
         * Does nothing when no response was stored.
         */
        protected void showGates(Void result) {

            super.onPostExecute(result);

            if (smartGate != null) {

                // One row per gate in the same order as getData(), so a list position indexes the
                // array directly.
                List<HashMap<String, Object>> gatesList = new ArrayList<HashMap<String, Object>>();

                for (final SmartGate.DatiSmartGate gate : smartGate.getData()) {

                    gatesList.add(new HashMap<String, Object>() {
                        {
                            put("titolo", gate.getLabel());
                            put("serial", gate.getSerial());
                        }
                    });

                }

                    // Skipped when the fragment has no activity, since the adapter and the intent
                    // both need it as a context.
                    if (getActivity() != null) {
                        // Binds only titolo to textView1; the serial is kept in the row but is not
                        // shown.
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), gatesList,
                                R.layout.row_smartgate, new String[]{"titolo"},
                                new int[]{R.id.textView1}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                return super.getView(position, convertView, parent);
                            }
                        };
                        // An empty result shows the message for four seconds, but the empty
                        // adapter is still set, so old rows disappear.
                        if (gatesList.isEmpty()) {
                            showEmptyMessage();
                        }
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    Intent intent = new Intent(getActivity(), Details_Smart_Gate_Activity.class);
                                    // Position equals array index here because the list has no
                                    // header rows.
                                    intent.putExtra("smartgate", smartGate.getData()[position]);
                                    ActivityOptionsCompat options = ActivityOptionsCompat
                                            .makeSceneTransitionAnimation(getActivity(), view
                                                            .findViewById(R.id.imageView1),
                                                    "smart_bee");
                                    // Request code 1 is what onActivityResult checks before
                                    // reloading.
                                    startActivityForResult(intent, 1,
                                            options.toBundle());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                // Runs whenever a response exists, even if the adapter step was skipped.
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            showGates(result);
        }

    }

    ListView listView;
    SwipeRefreshLayout refreshLayout;
    TextView emptyText;

    public SmartGateListFragment() {
    }

    /**
     * Reloads the gates only when the details activity started with request code 1 returns
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if (resultCode == getActivity().RESULT_OK) {
                new LoadSmartGatesTask().execute();
            }
        }
    }

	RelativeLayout emptyLayout;

    /**
     * Makes the empty layout visible, then hides it after four seconds; the one-second tick does
     * nothing.
     */
    public void showEmptyMessage() {
        emptyLayout.setVisibility(View.VISIBLE);
        new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    emptyLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        new LoadSmartGatesTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.mysmartpinfragment, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.listviewpull);
        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.msglistempty);
        refreshLayout.setColorSchemeResources(R.color.bludone);
        emptyText = (TextView) rootView.findViewById(R.id.textView1);

            // Started last because the task touches refreshLayout and emptyText, which must
            // already be bound.
            new LoadSmartGatesTask().execute();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action swaps in ConfigurationFragment on the back stack and applies the change
        // at once.
        if (item.getItemId() == R.id.add) {
            Fragment fragment = new ConfigurationFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment).commit();
            getFragmentManager().executePendingTransactions();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title to entry 1 of menu_array on every resume. Any exception, such as a missing
     * support action bar, is ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getStringArray(R.array.menu_array)[1]);
        } catch (Exception e) {
        }
    }
}
