/*
 * Relays gate messages from the broker to the watch. onCreate connects the Wearable API client,
 * and when a default gate serial is stored it builds a RabbitGateClient, connects and binds it in
 * the background and registers a listener; with no serial the service stops itself. The listener
 * parses each message as JSON on the main thread and, depending on its type, forwards a nonce or
 * the whole update to every connected node. onDestroy closes the gate channel and disconnects the
 * Wearable client.
 */
package com.cynodex.wear;

import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to the default gate's queue and forwards its messages to the connected wearable nodes
 */

public class Rabbit_Wear_Service extends Service {


    private GoogleApiClient apiClient;


    public Rabbit_Wear_Service() {

    }

    /**
     * Blocks on await(), so it is called only from doInBackground of the forwarding tasks; the set
     * removes duplicate ids.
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
     * Sends the body as platform-charset bytes; a failed result is ignored.
     */
    private void sendMessage(String node, String path, String body){

        Wearable.MessageApi.sendMessage(apiClient, node, path, body.getBytes()).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        if(!sendMessageResult.getStatus().isSuccess()){

                        }
                    }
                }
        );

    }
    /**
     * Stays null when no default gate serial is stored.
     */
    public RabbitGateClient gateClient;

    /**
     * Time of the last forwarded type 2 measurement, kept across all gate messages; it starts at
     * 0.
     */
    long lastTimeMeasured = 0;

    /**
     * Start-only service; returning null means clients cannot bind to it.
     */
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();

        this.apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        this.apiClient.connect();

        Log.d("rabbit","wear start");


        String gateSerial = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("defaultGateSerial", null);
        if (gateSerial != null) {
            // Built here on the main thread, so its handler, and therefore the listener below,
            // runs on the main looper.
            this.gateClient = new RabbitGateClient(this);

            // Connecting and binding do network I/O, so they run on the thread pool instead of the
            // main thread, without waiting behind tasks on the default serial executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (gateClient.connect())
                            gateClient.bindQueue();

                    } catch (AlreadyClosedException e) {
                        // A closed connection during setup stops the service and calls
                        // startService for it again.
                        Rabbit_Wear_Service.this.stopSelf();
                        Rabbit_Wear_Service.this.startService(new Intent(Rabbit_Wear_Service.this, Rabbit_Wear_Service.class));
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The listener is set while the bind may still be pending; deliveries reach it only
        // through the main-looper handler, which cannot run before onCreate returns.
        if(gateClient !=null) {
            gateClient.setListener(new RabbitGateClient.MessageListener() {
                @Override
                public void onMessage(byte[] message) {
                    try {
                        InputStream is = new ByteArrayInputStream(message);
                        JsonReader reader = new JsonReader(new InputStreamReader(is));

                        try {
                            JSONObject obj = new JSONObject(new String(message));
                            Log.d("msg_wear", obj.toString());

                            // Sends the "nonce" as text on "/wear-bees-ack", e.g. 42 becomes "42".
                            if (obj.getInt("message_type") == 1) {
                                // command ack: forward the nonce to the connected nodes
                                new AsyncTask<String, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(String... params) {

                                        for (String node : getConnectedNodeIds()) {
                                            sendMessage(node, "/wear-bees-ack", params[0]);
                                        }
                                        return null;
                                    }
                                }.execute(String.valueOf(obj.getInt("nonce")));
                            } else if (obj.getInt("message_type") == 2) {
                                // device update: forward it only when the measurement is new
                                JSONObject publish_data = obj.getJSONArray("data").getJSONObject(0);

                                // Only the first data entry's time is compared, and only against
                                // the last forwarded time. For example, times 1000, 1000, 2000,
                                // 1000 forward the first, third and fourth messages.
                                if (publish_data.getLong("time_measured") != lastTimeMeasured) {
                                    lastTimeMeasured = publish_data.getLong("time_measured");

                                    new AsyncTask<String, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(String... params) {

                                            for (String node : getConnectedNodeIds()) {
                                                sendMessage(node, "/wear-bees-upd", params[0]);
                                            }
                                            return null;
                                        }
                                    }.execute(obj.toString());
                                }

                            } else if (obj.getInt("message_type") == 6) {
                                // Type 6 forwards the first integer of data.payload on the same
                                // "/wear-bees-ack" path as type 1; any other type sends nothing.
                                final JSONArray capture = obj.getJSONObject("data").getJSONArray("payload");

                                new AsyncTask<String, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(String... params) {

                                        for (String node : getConnectedNodeIds()) {
                                            sendMessage(node, "/wear-bees-ack", params[0]);
                                        }
                                        return null;
                                    }
                                }.execute(String.valueOf(capture.getInt(0)));
                            }


                        } catch (Exception e) {
                            // A missing field or a body that is not JSON is logged here, and the
                            // message is dropped.
                            Log.e("msg_wear", "could not forward gate message", e);
                        }

                    } catch (Exception e) {

                    }
                }
            });
        } else {
            // With no default gate there is nothing to relay.
            this.stopSelf();
        }

	}



	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d("rabbit","destroy");
        // Closing the channel does I/O, so it runs in a background task after the service is torn
        // down.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gateClient != null)
                        gateClient.close();

                } catch (AlreadyClosedException e) {

                }
                // After the forwards queued before this close, on the same serial executor.
                apiClient.disconnect();
                return null;
            }
        }.execute();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All setup happens in onCreate, so later start requests only get Service's default
		// handling.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
