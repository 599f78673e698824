/*
 * Turns gate and actuator actions into JSON commands and publishes them to the sensor_logs
 * exchange. Each send method does nothing unless a default gate serial is stored in the app's
 * private preferences. It then sets the routing key to 'commands.plugin.' plus the stored token
 * and fills a JSONObject with a numeric command_type, the device's Android ID and the gate serial.
 * The serialized text goes to publish or publishViaWear, which send on a background executor: over
 * an already open connection when one exists, otherwise after reconnecting through SendTask or
 * WearSendTask. Nothing is returned to callers; JSON and broker errors are only printed.
 */
package it.evvaria.command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.cynodex.application.CynoDexApplication;
import com.cynodex.wear.RabbitGateClient;
import com.cynodex.wear.Rabbit_Wear_Service;

import it.evvaria.model.Actuators;
import it.evvaria.model.pojo_ir.Datum;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandSender {

    /**
     * Holds the routing key of the latest command; each send method reassigns it just before
     * passing it to publish, and no other code here reads it.
     */
    private String topic = "";

    Context context;

    public CommandSender(Context context) {
        this.context = context;
    }

    /**
     * Command type 8 for the given bee id. If the token preference is missing, the key becomes
     * 'commands.plugin.null', but publish then drops the message because it checks the token
     * itself.
     */
    public void sendRemoveBee(int beeId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {

            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 8);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartbee id
                object.put("smartBeeID", beeId);
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command type 7: the payload array holds the actuator value, then the relay value as a float,
     * then the nonce only when it lies in 96..99 inclusive. For example actuatorValue 1,
     * relayValue 0.5 and nonce 97 give [1,0.5,97], while nonce 42 gives [1,0.5]; the two forms
     * differ only in array length.
     */
    public void sendActuatorValue(int pipe, int actuatorValue, float relayValue, int nonce) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {

            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 7);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartbee id
                object.put("smartBeeID", pipe);
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));

                JSONArray payload = new JSONArray();

                payload.put(actuatorValue);
                payload.put(relayValue);
                if (nonce >= 96 && nonce <= 99)
                    payload.put(nonce);

                object.put("payload", payload);


                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command type 6 for one actuator or an actuator group: the id goes under actuatorsGroupID
     * when isGroup() is true and under actuatorID otherwise, and the same id is reused as the
     * nonce. The nested data object collects optional settings, and relay_value is always written
     * from status.
     */
    public void sendActuatorCommand(Actuators.Data data, float status, String reps, boolean via_wear) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {

            JSONObject object = new JSONObject();

            JSONObject datum = new JSONObject();

            topic = "commands.plugin." + sharedPreferences.getString("token", null);


            try {
                //command type
                object.put("command_type", 6);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                //actuator or group id
                object.put(data.isGroup() ? "actuatorsGroupID" : "actuatorID", data.getId());
                //nonce (used in responses)

                object.put("nonce", data.getId());
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));

                // reps must be null or a decimal integer string: '3' becomes the number 3, while
                // non-integer text makes parseInt throw NumberFormatException, which the
                // JSONException handler does not catch, so it leaves this method.
                if (reps != null) datum.put("reps", Integer.parseInt(reps));

                //put datum configuration
                if (data.getConfiguration() != null) {
                    //if rf code value is present
                    if (data.getConfiguration().getActuator_type() == 3 && data.getConfiguration().getConfiguration() != null && data.getConfiguration().getConfiguration().getCode_value() != null) {
                        // RF code fields are written only for actuator_type 3 with a non-null
                        // nested configuration and code list; the ints are copied one by one so
                        // they serialize as a JSON array of numbers.
                        JSONArray objects = new JSONArray();
                        for (int code : data.getConfiguration().getConfiguration().getCode_value()) {
                            objects.put(code);
                        }

                        datum.put("code_value", objects);
                        datum.put("code_type", data.getConfiguration().getConfiguration().getCode_type());
                        datum.put("code_len", data.getConfiguration().getConfiguration().getCode_len());
                    }
                    //if datum have color
                    if (data.getConfiguration().getColor() != null) {
                        // Color goes out as text, not as a JSON array: Arrays.toString turns {255,
                        // 0, 0} into the string '[255, 0, 0]', which the receiver must parse.
                        datum.put("color", Arrays.toString(data.getConfiguration().getColor()));
                    }
                    //if datum have random
                    if (data.getConfiguration().getRandom() != 0) {
                        // Zero for random and period and -1 for mode are treated as not set, so
                        // those exact values are never sent.
                        datum.put("random", data.getConfiguration().getRandom());
                    }
                    //if datum have mode
                    if (data.getConfiguration().getMode() != -1) {
                        datum.put("mode", data.getConfiguration().getMode());
                    }
                    //if datum have period
                    if (data.getConfiguration().getPeriod() != 0) {
                        datum.put("period", data.getConfiguration().getPeriod());
                    }
                }
                datum.put("relay_value", status);
                object.put("data", datum);
                // via_wear only picks the transport; the JSON body and routing key are identical
                // either way.
                if (via_wear) publishViaWear(object.toString(), topic);
                else publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also command type 6, built from an IR datum: the bee id is written at the top level, inside
     * data and as the nonce, code fields are copied only when the code list is non-null, and
     * relay_value is fixed at 1.
     */
    public void sendDatumCommand(Datum datum) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {

            JSONObject object = new JSONObject();

            JSONObject datum1 = new JSONObject();

            topic = "commands.plugin." + sharedPreferences.getString("token", null);


            try {
                //command type
                object.put("command_type", 6);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                //smartbee id
                object.put("smartBeeID", datum.getBeeId());
                //nonce (used in responses)
                object.put("nonce", datum.getBeeId());
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));

                //put datum configuration
                if (datum.getCodeValue() != null) {
                    JSONArray objects = new JSONArray();
                    for (int code : datum.getCodeValue()) {
                        objects.put(code);
                    }

                    datum1.put("code_value", objects);
                    datum1.put("code_type", datum.getCodeType());
                    datum1.put("code_len", datum.getCodeLen());
                }

                datum1.put("smartBeeID", datum.getBeeId());
                datum1.put("relay_value", 1);
                object.put("data", datum1);

                publish(object.toString(), topic);

                // Logged once publish returns, which means the send was scheduled on an executor,
                // not that the broker received it.
                Log.d("send_msg", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command type 10 with only the bee id and gate serial; sendProgrammingCommand reuses type 10
     * but adds programming_mode, an empty data object, a nonce and a target serial instead of
     * smartBeeID.
     */
    public void sendBeeCommandWithoutExtra(int beeId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {

            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 10);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartbee id
                object.put("smartBeeID", beeId);
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command type 12 naming two gates: smartgate_serial is the stored default gate and
     * smartgate_target_serial is the serial passed in, with an empty data object. sendTargetReset
     * (type 13) and sendChannelCommand (type 22) share this layout, the latter putting channel_id
     * inside data.
     */
    public void sendTargetCommand(String serial, int nonce) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {
            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 12);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));
                //command extra
                object.put("data", new JSONObject());
                //nonce (used in responses)
                object.put("nonce", nonce);
                //command target
                object.put("smartgate_target_serial", serial);

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendChannelCommand(String serial, int channel_id, int nonce) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {
            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 22);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));
                //command extra
                JSONObject temp = new JSONObject();
                temp.put("channel_id", channel_id);
                object.put("data", temp);
                //nonce (used in responses)
                object.put("nonce", nonce);
                //command target
                object.put("smartgate_target_serial", serial);

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendTargetReset(String serial, int nonce) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {
            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 13);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));
                //command extra
                object.put("data", new JSONObject());
                //nonce (used in responses)
                object.put("nonce", nonce);
                //command target
                object.put("smartgate_target_serial", serial);

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendProgrammingCommand(String serial, int nonce, int mode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("defaultGateSerial", null) != null) {
            topic = "commands.plugin." + sharedPreferences.getString("token", null);

            JSONObject object = new JSONObject();

            try {
                //command type
                object.put("command_type", 10);
                //programming mode
                object.put("programming_mode", mode);
                //android_id
                object.put("client_id", Settings.Secure.getString(context.getContentResolver(), "android_id"));
                //smartgate id
                object.put("smartgate_serial", sharedPreferences.getString("defaultGateSerial", null));
                //command extra
                object.put("data", new JSONObject());
                //nonce (used in responses)
                object.put("nonce", nonce);
                //command target
                object.put("smartgate_target_serial", serial);

                publish(object.toString(), topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends only when a token is stored; params holds the routing key at index 0 and the JSON body
     * at index 1, the order every sendMessage below reads. Creating GateConsumer here relies on
     * each caller having checked defaultGateSerial, since its constructor throws
     * NullPointerException when that preference is missing.
     */
    void publish(String message, String topic) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        if (sharedPreferences.getString("token", null) != null) {
            String[] params = new String[]{topic, message};

            final GateConsumer consumer = new GateConsumer(context);

            //reuse the open connection, otherwise reconnect and send from a new task
            if (consumer.sharedConnection != null && consumer.sharedConnection.isOpen()) {
                // sharedConnection is static, so this checks whatever connection a GateConsumer
                // last obtained. A fresh consumer has no channel, so getChannel opens a new one on
                // that connection, and only the channel is closed after publishing.
                // THREAD_POOL_EXECUTOR lets sends run in parallel instead of on AsyncTask's serial
                // executor.
                new AsyncTask<String, Void, Void>() {
                    public Void sendMessage(String... agruments) {
                        try {
                            Channel channel = consumer.getChannel();
                            Log.d("rabbit", "invio comando" + agruments[1]);
                            // Publishes with no message properties and the body encoded by
                            // String.getBytes() in the platform default charset; a null channel
                            // throws NullPointerException, which the RuntimeException handler
                            // catches.
                            channel.basicPublish("sensor_logs", agruments[0], null, agruments[1].getBytes());
                            channel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        return sendMessage(params);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                ((CynoDexApplication) context.getApplicationContext()).reconnect();
                // After the application's reconnect() call, SendTask opens its own connection
                // through GateConsumer.connect on a pool thread; if none can be opened, the
                // message is dropped with a printed stack trace.
                new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }

        }
    }

    /**
     * Wear variant of publish with the same token check and parameter order. It reads connection
     * state from a new RabbitGateClient; when that is not open, it stops and restarts
     * Rabbit_Wear_Service before WearSendTask connects on its own.
     */
    void publishViaWear(String message, String topic) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        String[] params = null;

        if (sharedPreferences.getString("token", null) != null) {
            params = new String[]{topic, message};

            final RabbitGateClient wearConnector = new RabbitGateClient(context);

            //reuse the open connection, otherwise restart the wear service and send from a new task
            if (wearConnector.connectionFactory != null && wearConnector.connectionFactory.isOpen()) {
                new AsyncTask<String, Void, Void>() {
                    public Void sendMessage(String... agruments) {
                        try {
                            Channel channel = wearConnector.getConnection();
                            channel.basicPublish("sensor_logs", agruments[0], null, agruments[1].getBytes());
                            channel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        return sendMessage(params);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                // The stop intent has its class set explicitly, so that class alone decides which
                // service stops and the MAIN action does not matter.
                context.stopService(new Intent("android.intent.action.MAIN").setClass(context, Rabbit_Wear_Service.class));
                context.startService(new Intent(context, Rabbit_Wear_Service.class));
                new WearSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
        }
    }

    /**
     * Raw AsyncTask that connects by itself before sending. The cast in doInBackground works
     * because publish passes its String[] straight in as the varargs array, so the runtime array
     * type is String[].
     */
    private class SendTask extends AsyncTask {

        GateConsumer consumer;

        public SendTask() {
            consumer = new GateConsumer(context);
        }

        protected String sendMessage(String... message) {
            try {
                // connect() returns null when AmqpConnector could not build a connection, and the
                // message is then skipped; otherwise connect has just created the consumer's
                // channel, so getChannel returns it and it is closed after this single publish.
                Connection connection = consumer.connect();
                if (connection != null) {
                    try {
                        Channel channel = consumer.getChannel();
                        channel.basicPublish("sensor_logs", message[0], null, message[1].getBytes());
                        channel.close();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return sendMessage((String[]) arg0);
        }

    }

    /**
     * Same pattern for the wear path: the RabbitGateClient is created on the calling thread, and
     * sendMessage publishes only when connect() reports true, closing the channel afterwards.
     */
    private class WearSendTask extends AsyncTask {

        SharedPreferences prefs;
        RabbitGateClient wearConnector;

        public WearSendTask() {
            prefs = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
            wearConnector = new RabbitGateClient(context);
        }

        protected String sendMessage(String... message) {
            try {
                if (wearConnector.connect()) {
                    Channel channel = wearConnector.getConnection();
                    channel.basicPublish("sensor_logs", message[0], null, message[1].getBytes());
                    channel.close();


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return sendMessage((String[]) arg0);
        }

    }
}
