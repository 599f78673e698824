/*
 * Handles watch traffic on the phone side: Wearable API messages and data items become server
 * calls, actuator commands or replies to every connected node. A message is acted on only when a
 * non-empty token is stored; otherwise the service sends an empty "/wear-app-token" message to
 * each connected node. A "/wear-app-rec" message loads the starred actuators into the static
 * actuators field and republishes the raw JSON as a data item. Later "/wear-app-command" items are
 * matched against that list by id. Node lookups block, so every send runs inside an AsyncTask.
 */
package com.cynodex.wear;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import it.evvaria.activity.Main_mybees;
import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Actuators;
import it.evvaria.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenerServiceWear extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks{

    /**
     * Built and connected in onCreate; shared by the node lookup, the data item put and every
     * message send.
     */
    private GoogleApiClient apiClient;
    private CommandSender controller;
    /**
     * Static, so it outlives one service instance; written by LoadActuatorsTask.onPostExecute and
     * read in onDataChanged, and null until the first successful load.
     */
    private  static Actuators actuators = null;


    public ListenerServiceWear() {
        super();
    }

    /**
     * Blocks on await() until the node list arrives, so it is called only from doInBackground of
     * the send tasks; the set drops duplicate ids.
     */
    private Collection<String> getConnectedNodeIds() {
        HashSet<String> results = new HashSet<String>();
        NodeApi.GetConnectedNodesResult nodes = (Wearable.NodeApi.getConnectedNodes(this.apiClient)).await();

        for(Node node : nodes.getNodes()) {
            results.add(node.getId());
        }

        return results;
    }


    /**
     * Writes the raw actuator JSON as a data item at "/count"; the current time in "upd" makes
     * every put differ, so the Data API syncs it again even when the JSON is unchanged.
     */
    private void publishActuators(String json){
        PutDataMapRequest dataMap = PutDataMapRequest.create("/count");
        dataMap.getDataMap().putString("actuators", json);
        dataMap.getDataMap().putLong("upd", System.currentTimeMillis());

        PutDataRequest request = dataMap.asPutDataRequest();
        Wearable.DataApi.putDataItem(apiClient, request);
    }

    /**
     * The result callback is empty, so a failed send is neither retried nor reported.
     */
    private void sendMessage(String node, String path, byte[] body){

        Wearable.MessageApi.sendMessage(apiClient, node, path, body).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {

                    }
                }
        );

    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    public void onCreate() {
        super.onCreate();
        Log.d("wear_mybees","create");
        controller = new CommandSender(this);
        this.apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        this.apiClient.connect();
    }

    /**
     * Each changed command item names an actuator id and a type. The id is looked up in the loaded
     * list; if several entries share it the last one wins, and no match leaves actuator null when
     * it is passed to the sender. Types outside 0 to 3 send nothing.
     */
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        Iterator iterator = dataEvents.iterator();

        while(iterator.hasNext()) {
            DataEvent event = (DataEvent)iterator.next();
            // Deleted items fall into the else branch and are ignored.
            if(event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // Commands are resolved against the list "/wear-app-rec" loaded; before it there
                // is none (e.g. in a process started since the watch opened its list).
                if(item.getUri().getPath().compareTo("/wear-app-command") == 0 && actuators != null) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    Actuators.Data actuator = null;
                    Actuators.Data[] data = actuators.getData();

                    for (Actuators.Data data1 : data) {
                        if (data1.getId() == dataMap.getInt("id"))
                            actuator = data1;
                    }

                    // types 0 and 2 carry a duration, types 1 and 3 a status
                    if (dataMap.getInt("type") == 0 || dataMap.getInt("type") == 2) {
                        // Scales "mills" by 1000 before sending, e.g. 1.5 becomes 1500.0; type 2
                        // also passes the "reps" string and type 0 passes null.
                        float mills = dataMap.getFloat("mills") * 1000;
                        if (dataMap.getInt("type") == 0)
                            controller.sendActuatorCommand(actuator, mills, null, true);
                        else if (dataMap.getInt("type") == 2)
                            controller.sendActuatorCommand(actuator, mills, dataMap.getString("reps"), true);

                    } else if (dataMap.getInt("type") == 1 || dataMap.getInt("type") == 3) {
                        // Takes the status from the item in place of a duration, with no reps.
                        controller.sendActuatorCommand(actuator, dataMap.getInt("status"), null, true);
                    }
                }
            } else {
                event.getType();
            }
        }

    }


    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches on the message path; when the "EVVARIA" preferences hold no non-empty "token",
     * the else branch handles every path the same way.
     */
    public void onMessageReceived(MessageEvent messageEvent) {

        if (!getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", "").equals("")) {

        if(!getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", "").equals("")) {
            // Makes sure Rabbit_Wear_Service runs before the path is handled, starting it only
            // when AppUtils reports it stopped.
            if (!AppUtils.isServiceRunning(Rabbit_Wear_Service.class, this))
                startService(new Intent(this, Rabbit_Wear_Service.class));
            }

            if (messageEvent.getPath().equals("/wear-app-rec")) {
                new LoadActuatorsTask().execute();

            } else if (messageEvent.getPath().equals("/wear-app-voice")) {
                // The message body, decoded with the platform charset, goes to the speech-to-text
                // call off the main thread; a non-null reply is relayed as JSON text on
                // "/wear-app-speak".
                new AsyncTask<String, Void, Void>() {

                    JSONObject response = null;

                    @Override
                    protected Void doInBackground(String... params) {
                        ApiClient client = new ApiClient(ListenerServiceWear.this);
                        try {
                            response = client.sendSttCommand(params[0]);
                        } catch (TimeoutException e) {
                            // Cancelling makes AsyncTask call onCancelled instead of
                            // onPostExecute, so nothing is relayed; the other failures leave
                            // response null, which also relays nothing.
                            cancel(true);
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (response != null) {
                            new SendToNodesTask().execute(new String[]{"/wear-app-speak", response.toString()});
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }
                }.execute(new String(messageEvent.getData()));

            } else if (messageEvent.getPath().equals("/wear-app-start")) {
                if (!getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", "").equals("")) {
                    Intent i = new Intent(this, Main_mybees.class);
                    // A service has no activity task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } else if (messageEvent.getPath().equals("/wear-app-stop-service")) {

                try {
                    Log.d("rabbit", "close wear service");
                    // Any failure while stopping the gate service is swallowed.
                    this.stopService(new Intent(Intent.ACTION_MAIN).setClass(this, Rabbit_Wear_Service.class));
                } catch (Exception e) {

                }

            }


        } else {

            new SendTokenTask().execute("/wear-app-token");

        }
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
    }

    /**
     * params[0] is the message path and params[1] the body, sent as platform-charset bytes to
     * every connected node.
     */
    private class SendToNodesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            for(String nodeid : getConnectedNodeIds()) {

                sendMessage(nodeid, params[0], params[1].getBytes());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Sends params[0] as the path with an empty body to every connected node.
     */
    private class SendTokenTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            for(String nodeid : getConnectedNodeIds()) {

                sendMessage(nodeid, params[0], new byte[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fetches the starred actuators as raw JSON in the background. On success onPostExecute
     * replaces the static list and publishes the JSON; on failure both keep their previous state.
     */
    class LoadActuatorsTask extends AsyncTask<Void, Void, Void> {

        String json;


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient client = new ApiClient(ListenerServiceWear.this);
            try {

                json = client.getStarredActuatorsRaw();

            } catch (TimeoutException e) {
                // A timeout cancels the task so onPostExecute is skipped; the other failures leave
                // json null, which onPostExecute skips as well.
                cancel(true);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (json != null) {
                Gson gson = new Gson();
                InputStream is = new ByteArrayInputStream(json.getBytes());
                JsonReader reader = new JsonReader(new InputStreamReader(is));
                // Once this is set, "/wear-app-command" items can be resolved in onDataChanged.
                actuators = gson.fromJson(reader, Actuators.class);

                publishActuators(json);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


    }
}
