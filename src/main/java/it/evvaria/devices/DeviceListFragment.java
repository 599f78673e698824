/*
 * Loads the account's devices on a background task into the devices list. That list backs a
 * SimpleAdapter and is also read by position when a row is tapped, so its order must match the
 * adapter's rows. onCreateView wires the views and starts the first load, and onRefresh starts
 * another. The rename and unlink dialogs run DeviceTask with the row's id; a successful DeviceTask
 * starts a fresh LoadDevicesTask, while a failed one only shows a toast. A failed load clears the
 * list and shows the empty text.
 */
package it.evvaria.devices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The devices (phones, tablets) linked to the account, from getMyDevices, with pull to refresh. A
 * tap renames a device (saveDevice), a long tap unlinks it (deleteDevice); either reloads the list.
 */
public class DeviceListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    ListView listView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Hidden while a load runs; shown when a load fails or returns no usable rows.
     */
    TextView emptyText;
    /**
     * One map per row, in the order of the server's list: "id" (Long), "name", "details".
     */
    List<HashMap<String, Object>> devices = new ArrayList<>();

    /**
     * Runs getMyDevices off the main thread. Any caught failure cancels the task, so onCancelled
     * handles it instead of onPostExecute.
     */
    class LoadDevicesTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyText.setVisibility(View.GONE);
            // Posted to the layout's message queue rather than set directly, so the spinner is
            // turned on only after the view is attached, which matters when the task starts from
            // onCreateView.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            try {
                // A new ApiClient is built for each load from the current activity.
                // NullPointerException is caught along with the network and JSON errors, so it
                // also ends in onCancelled.
                return new ApiClient(getActivity()).getMyDevices();
            } catch (TimeoutException | IOException | JSONException | NullPointerException e) {
                e.printStackTrace();
                // Once the task is cancelled, AsyncTask calls onCancelled and never onPostExecute,
                // so this path never hands a null array to onPostExecute.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            refreshLayout.setRefreshing(false);
            // The list and the adapter are cleared together, so no row is left whose position
            // would index a stale map.
            devices.clear();
            listView.setAdapter(null);
            emptyText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            super.onPostExecute(data);
            refreshLayout.setRefreshing(false);
            // The fragment may have been detached while the request ran, and without an activity
            // the adapter can't be built. The spinner is turned off before this check.
            if (getActivity() == null) {
                return;
            }
            devices.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject device = data.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the row count can be lower
                // than the array length.
                if (device == null) {
                    continue;
                }
                HashMap<String, Object> row = new HashMap<>();
                // optLong gives 0 when the id is missing. The value is stored boxed as a Long,
                // which the (Long) casts in the dialogs rely on.
                row.put("id", device.optLong("id"));
                // A device never renamed shows its model, as linkdevice sent it.
                String name = device.optString("name", "");
                // A missing or empty name, or the text "null" (what optString yields for a JSON
                // null), falls back to the model.
                if (TextUtils.isEmpty(name) || name.equals("null")) {
                    name = device.optString("device_model", "");
                }
                row.put("name", name);
                // Example: type "tablet", model "M2" and no platform give "tablet M2 ", which
                // trims to "tablet M2". If all three are missing, the spaces trim to an empty
                // string.
                row.put("details", (device.optString("device_type", "") + " " + device.optString("device_model", "")
                        + " " + device.optString("platform", "")).trim());
                devices.add(row);
            }
            // A new adapter is built on each load. It maps the "name" and "details" keys of each
            // map to the two text views of row_device.
            listView.setAdapter(new SimpleAdapter(getActivity(), devices, R.layout.row_device,
                    new String[]{"name", "details"}, new int[]{R.id.textView1, R.id.textView2}));
            emptyText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Renames (name != null) or unlinks (name == null) one device, then reloads the list.
     */
    class DeviceTask extends AsyncTask<Void, Void, Void> {
        /**
         * The boxed id from the row map. saveDevice gets its decimal text through String.valueOf,
         * while deleteDevice takes the Long itself.
         */
        final Long id;
        final String name;

        DeviceTask(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ApiClient apiClient = new ApiClient(getActivity());
                if (name != null) {
                    apiClient.saveDevice(String.valueOf(id), name);
                } else {
                    apiClient.deleteDevice(id);
                }
            } catch (TimeoutException | IOException | JSONException | NullPointerException e) {
                e.printStackTrace();
                // On failure onCancelled shows the error toast and no reload is started, so the
                // list stays as it was.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // getActivity is null once the fragment is detached; then no toast is shown and, on
            // success, no reload either.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.operriuscita, Toast.LENGTH_SHORT).show();
                // Reloads from the server, so the list shows the new name or drops the unlinked
                // device.
                new LoadDevicesTask().execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_list_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        emptyText = (TextView) rootView.findViewById(R.id.textView1);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes devices directly. This holds because the adapter on screen
                // was built from this same list.
                showRenameDialog(devices.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(devices.get(position));
                // Returning true consumes the long press, so the rename dialog does not open as
                // well.
                return true;
            }
        });

        // Each new view starts its own load, so a recreated view fetches the list again.
        new LoadDevicesTask().execute();
        return rootView;
    }

    void showRenameDialog(final HashMap<String, Object> device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(R.string.name);
        // Prefilled with the shown name, which may be the model fallback rather than a saved name.
        input.setText((String) device.get("name"));
        builder.setView(input);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideKeyboard(getActivity());
                // The text is trimmed, so a name of only spaces counts as empty and is refused
                // with a toast; the dialog closes in either case.
                String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getActivity(), R.string.noempty, Toast.LENGTH_LONG).show();
                } else {
                    new DeviceTask((Long) device.get("id"), name).execute();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    void showDeleteDialog(final HashMap<String, Object> device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle((String) device.get("name"));
        builder.setMessage(R.string.msg_deletedevice);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null name selects the unlink branch of DeviceTask.
                new DeviceTask((Long) device.get("id"), null).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new task; a load already running is not cancelled.
        new LoadDevicesTask().execute();
    }
}
