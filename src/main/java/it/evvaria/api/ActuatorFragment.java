/*
 * Shows on the watch a list of actuators that arrives as JSON in a local broadcast, and turns a
 * tap on a row into a Wearable data item. onCreate builds and connects a GoogleApiClient for the
 * Wearable API, and onCreateView attaches the adapter. onStart and onStop register and unregister
 * the receiver, so updates arrive only while the page is started. The receiver replaces the shared
 * actuators array and notifies the adapter, which reads that array for its count and its rows;
 * each row's click passes its element to sendCommand, and onDestroy disconnects the client.
 */
package it.evvaria.api;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import it.evvaria.activity.R;
import it.evvaria.model.Actuators;

/**
 * Watch page (column 0 of MainActivity) listing the starred actuators the phone publishes on
 * "/count". Wear_Service relays them as the local broadcast "it.evvaria.send.wear" (extra
 * data_act = Actuators JSON). A tap puts the data item "/wear-app-command" that the phone's
 * ListenerServiceWear turns into the actuator command.
 */
public class ActuatorFragment extends Fragment {

    /**
     * Built and connected in onCreate and disconnected in onDestroy; every putDataItem in
     * sendCommand goes through it.
     */
    private GoogleApiClient apiClient;
    /**
     * A new instance is made in each onStart, so onStop always unregisters the one registered
     * last.
     */
    private ActuatorReceiver actuatorReceiver;
    /**
     * Created in onCreateView. The receiver that notifies it is registered only in onStart, which
     * comes after onCreateView, so the adapter is set by the time a broadcast arrives.
     */
    private ActuatorAdapter adapter;
    /**
     * Starts empty, so getItemCount is 0 before the first broadcast. The receiver replaces the
     * whole array, while sendCommand changes the status of its elements in place.
     */
    private Actuators.Data[] actuators = new Actuators.Data[0];

    public ActuatorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new GoogleApiClient.Builder(getActivity()).addApi(Wearable.API).build();
        apiClient.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wear_actuators_fragment, container, false);
        WearableListView listView = (WearableListView) rootView.findViewById(R.id.wear_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ActuatorAdapter();
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        actuatorReceiver = new ActuatorReceiver();
        // The filter matches only the action, so every local intent with this action reloads the
        // list from its data_act extra.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actuatorReceiver,
                new IntentFilter("it.evvaria.send.wear"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actuatorReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        apiClient.disconnect();
    }

    /**
     * Same fields and values as the phone's actuator buttons: types 0 and 2 send the timing in
     * seconds (ListenerServiceWear scales it to ms), type 2 also the repetitions, type 3 the
     * status 1, type 1 the opposite of the current status. "upd" makes each tap a change.
     */
    void sendCommand(Actuators.Data actuator) {
        int type = actuator.getConfiguration().getActuator_type();
        PutDataMapRequest dataMap = PutDataMapRequest.create("/wear-app-command");
        dataMap.getDataMap().putInt("id", actuator.getId());
        dataMap.getDataMap().putInt("type", type);
        dataMap.getDataMap().putFloat("mills", actuator.getConfiguration().getActuator_timing());
        dataMap.getDataMap().putString("reps", String.valueOf(actuator.getConfiguration().getReps()));
        // Worked values: type 3 always sends 1; for any other type a status of 0 sends 1 and any
        // non-zero status sends 0. The field is written for every type, so types 0 and 2 carry it
        // too.
        dataMap.getDataMap().putInt("status", type == 3 ? 1 : (actuator.getStatus() == 0 ? 1 : 0));
        dataMap.getDataMap().putLong("upd", System.currentTimeMillis());
        Wearable.DataApi.putDataItem(apiClient, dataMap.asPutDataRequest());
        // Only toggles (type 1) update their local status, so a second tap sends the opposite
        // value before the phone publishes a new list. For example, status 0 sends 1 and becomes
        // 1, and the next tap sends 0.
        if (type == 1)
            actuator.setStatus(actuator.getStatus() == 0 ? 1 : 0);
    }

    private class ActuatorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("data_act");
            // An intent without the extra leaves the current list unchanged.
            if (json == null)
                return;
            try {
                // A parse failure, such as malformed JSON, is caught below and also keeps the
                // previous list.
                Actuators received = new Gson().fromJson(json, Actuators.class);
                // A reply without data keeps the old list rather than clearing it, while an empty
                // data array does empty the page.
                if (received != null && received.getData() != null) {
                    actuators = received.getData();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the icon and the name view of one row_wear_actuator row, looked up once when the row
     * is created.
     */
    private class ActuatorHolder extends RecyclerView.ViewHolder {
        ImageView circle;
        TextView name;

        ActuatorHolder(View itemView) {
            super(itemView);
            circle = (ImageView) itemView.findViewById(R.id.circle);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private class ActuatorAdapter extends RecyclerView.Adapter<ActuatorHolder> {

        @Override
        public ActuatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActuatorHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_wear_actuator, parent, false));
        }

        @Override
        public void onBindViewHolder(ActuatorHolder holder, int position) {
            // The element is captured as final, so a click sends the actuator that was bound to
            // this row.
            final Actuators.Data actuator = actuators[position];
            int type = actuator.getConfiguration().getActuator_type();
            // Icon by actuator type: 0 and 2 share the timelapse icon, 3 gets the remote icon, and
            // 1 or any other value falls to the lamp icon.
            if (type == 0 || type == 2) {
                holder.circle.setImageResource(R.drawable.ic_timelapse_grey600_48dp);
            } else if (type == 3) {
                holder.circle.setImageResource(R.drawable.ic_remote_grey600_48dp);
            } else {
                holder.circle.setImageResource(R.drawable.ic_wb_incandescent_grey600_48dp);
            }
            holder.name.setText(actuator.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommand(actuator);
                }
            });
        }

        @Override
        public int getItemCount() {
            return actuators.length;
        }
    }
}
