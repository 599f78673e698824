/*
 * Packs one location fix into a JSON message and publishes it over AMQP to the sensor_logs
 * exchange, with a routing key built from the stored token. sendPosition builds the message on the
 * caller's thread and hands it to AsyncTasks on the shared thread pool. SensorLogTask publishes on
 * a channel from GateConsumer, while SensorSyncTask connects first and then chains a
 * SensorLogTask. A static counter of unfinished SensorLogTasks, shared by every PositionSender,
 * decides when the shared AmqpConnector.connection may be closed.
 */
package it.evvaria.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.cynodex.application.CynoDexApplication;

import it.evvaria.command.AmqpConnector;
import it.evvaria.command.GateConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class PositionSender {

    Context context;
    String[] requestParams;
    /**
     * Incremented in each SensorLogTask constructor and decremented at the end of its
     * doInBackground, across all PositionSender instances.
     */
    private static final AtomicInteger pendingLogTasks = new AtomicInteger();

    public PositionSender(Context context){
        this.context = context;
    }

    public void sendPosition(String lat, String lon,String accuracy, String speed, String time){
        SharedPreferences sp = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        JSONObject pos = new JSONObject();
        JSONObject conf = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray payload= new JSONArray();

        // With token abc the route is sensor.in.abc; with no stored token the concatenation gives
        // sensor.in.null.
        String route= "sensor.in."+sp.getString("token", null);

        try {
            // Payload order is fixed (latitude, longitude, accuracy, speed, time, all strings),
            // and param_num 5 equals its length.
            payload.put(lat);
            payload.put(lon);
            payload.put(accuracy);
            payload.put(speed);
            payload.put(time);

            conf.put("vendor_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // A missing serial is put as null, which org.json treats as removing the key, so conf
            // then lacks that field.
            conf.put("smartgate_serial", sp.getString("defaultGateSerial", null));
            conf.put("smartbee_serial",sp.getString("beeAppSerial", null));

            pos.put("device_id", 31);
            pos.put("product_id", 3);

            // time_measured is the send time in milliseconds, separate from the fix time carried
            // in the payload.
            data.put("time_measured", System.currentTimeMillis());
            data.put("payload", payload);
            data.put("param_num", 5);
            data.put("param_type", 5);

            pos.put("data", data);
            pos.put("conf", conf);


           // Kept in a field because SensorSyncTask.onPostExecute reuses it to publish after
           // connecting; a second sendPosition on the same instance before then would overwrite
           // it.
           requestParams = new String[]{route, pos.toString()};

            try {

                // When the shared AmqpConnector.connection exists and is open, the message is published
                // directly; otherwise SensorSyncTask connects first.
                if (AmqpConnector.connection != null && AmqpConnector.connection.isOpen()) {

                    new SensorLogTask().
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);

                } else {
                    try {
                        new SensorSyncTask().
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (AlreadyClosedException  | NullPointerException e){
                e.printStackTrace();
                try {
                    new SensorSyncTask().
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects on a pool thread. Errors are swallowed, and onPostExecute starts
     * SensorLogTask only if the connect succeeded.
     */
    private class SensorSyncTask extends AsyncTask<String , Void, String> {

        /**
         * Each task makes its own GateConsumer; connect() returning null or throwing counts as
         * failure.
         */
        GateConsumer sensorSync;

        SensorSyncTask(){
            sensorSync = new GateConsumer(context);
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                if (sensorSync.connect() == null)
                    return null;
            } catch (Exception e) {
                return null;
            }
            // The non-null string only tells onPostExecute, which runs on the main thread, that
            // the connect succeeded.
            return "connected";
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                // Chains the publish using the outer instance's requestParams field.
                new SensorLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    class SensorLogTask extends AsyncTask <String, Void, Void>{
        GateConsumer sensorSync;
        SensorLogTask(){
            sensorSync = new GateConsumer(context);
            // Counted at creation, on the thread building the task, so a queued task that has not
            // yet run still keeps the connection open.
            pendingLogTasks.incrementAndGet();
        }
        @Override
        protected Void doInBackground(String... argo) {

            try {
                Channel channel = sensorSync.getChannel();

                if (channel != null) {

                    // The body is the JSON text's default-charset bytes, with no message
                    // properties; the channel is closed after this one message.
                    channel.basicPublish("sensor_logs", argo[0], null, argo[1].getBytes());
                    channel.close();

                }
                // Logged even when getChannel returned null and nothing was published, but not
                // after an exception.
                Log.d("myposition","inviato");

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // close the shared connection when the application no longer needs it
                if (pendingLogTasks.decrementAndGet() == 0 && !((CynoDexApplication) context.getApplicationContext()).isAppInForeground()) {
                     AmqpConnector.connection.close();
                }
            } catch (Exception e){
               }



            return null;
        }
    }
}
