package com.cynodex.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import it.evvaria.command.AmqpConnector;
import it.evvaria.command.GateConsumer;
import it.evvaria.model.MSG_type;
import it.evvaria.model.MSG_type_Upd;
import it.evvaria.model.Msg_type_Upd_Programming;
import it.evvaria.model.RealTime_upd;
import it.evvaria.model.SmartBee;
import it.evvaria.model.pojo_ir.IRData;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Owns the app-wide gate consumer. Its messages become the local broadcasts the screens wait for
 * (see dispatchGateMessage), whichever screen is open.
 * It also counts the started activities, so background work can tell whether the app is visible.
 */
public class CynoDexApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "CynoDexApplication";

    /**
     * The consumer of the default gate's queue. Built on the main thread, so its handler (and the
     * listener) runs there.
     */
    private GateConsumer gateConsumer;

    /** The gate serial gateConsumer was built for. */
    private String consumerSerial;

    /** True while a connect task runs, so a second call does not start another one. */
    private boolean starting;

    /** Set when the default gate changed while a connect task was running. */
    private boolean restartPending;

    /** Activities between onStart and onStop. Read from background threads. */
    private volatile int startedActivities;

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * True while the gate consumer is connecting, or is subscribed on an open connection. After a
     * failed connection or a shutdown it is false again, so the callers' initialize() retries.
     */
    public boolean isInitialized() {
        if (starting) {
            return true;
        }
        try {
            return gateConsumer != null && gateConsumer.queueName != null
                    && AmqpConnector.connection != null && AmqpConnector.connection.isOpen();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the gate consumer for the default gate. Nothing happens without a token or a
     * default gate serial (GateConsumer requires one); the connection itself runs on a pool
     * thread and a failure only leaves isInitialized() false.
     */
    public void initialize() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    startGateConsumer();
                }
            }
        });
    }

    /**
     * Drops the current consumer and opens the shared connection and the consumer again. Called by
     * CommandSender when the shared connection is missing or closed.
     */
    public void reconnect() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!starting) {
                    stopGateConsumer();
                    startGateConsumer();
                }
            }
        });
    }

    /**
     * Called after each link of the device. Restarts the consumer when the default gate changed
     * or when it is not running.
     */
    public void syncAll() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                String serial = getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("defaultGateSerial", null);
                boolean gateChanged = serial != null && !serial.equals(consumerSerial);
                if (gateChanged) {
                    if (starting) {
                        restartPending = true;
                        return;
                    }
                    stopGateConsumer();
                }
                if (!isInitialized()) {
                    startGateConsumer();
                }
            }
        });
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public boolean isAppInForeground() {
        return startedActivities > 0;
    }

    /**
     * Turns one gate message into the local broadcasts its receivers wait for:
     * 1 is "Ack" with int "nonce";
     * 2, a device update, is "Actuator_Upd" with the MSG_type_Upd as "msg", and "Edit_Actuator"
     * with the first update's event text as "msg" when it has one;
     * 3, a scenario update, is "Update_Dash" with the MSG_type as "msg" and "Update_Scenario_Info"
     * with it as "extended";
     * 5 is "Upd_Programming" with the Msg_type_Upd_Programming as "msg";
     * 7 is "UPD_List_Bess_Connected" with the SmartBee as "msg".
     * The code names no number for a sensor's real-time reading and a learned IR code: 4 is chosen
     * for the reading ("UPD_Graph_Bees" with the RealTime_upd as "msg") and 8 for the IR code
     * ("UPD_IR_DATA" with the IRData as "msg"). Other types and unreadable messages are dropped.
     */
    public static void dispatchGateMessage(Context context, byte[] data) {
        try {
            String json = new String(data, Charset.forName("UTF-8"));
            JSONObject obj = new JSONObject(json);
            Intent intent;
            switch (obj.getInt("message_type")) {
                case 1:
                    intent = new Intent("Ack");
                    intent.putExtra("nonce", obj.getInt("nonce"));
                    break;
                case 2:
                    MSG_type_Upd update = new Gson().fromJson(json, MSG_type_Upd.class);
                    if (update.getData().length > 0 && update.getData()[0].getEvent() != null)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("Edit_Actuator").putExtra("msg", update.getData()[0].getEvent()));
                    intent = new Intent("Actuator_Upd");
                    intent.putExtra("msg", update);
                    break;
                case 3:
                    MSG_type scenario = new Gson().fromJson(json, MSG_type.class);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("Update_Scenario_Info").putExtra("extended", scenario));
                    intent = new Intent("Update_Dash");
                    intent.putExtra("msg", scenario);
                    break;
                case 4:
                    intent = new Intent("UPD_Graph_Bees");
                    intent.putExtra("msg", new Gson().fromJson(json, RealTime_upd.class));
                    break;
                case 5:
                    intent = new Intent("Upd_Programming");
                    intent.putExtra("msg", new Gson().fromJson(json, Msg_type_Upd_Programming.class));
                    break;
                case 7:
                    intent = new Intent("UPD_List_Bess_Connected");
                    intent.putExtra("msg", new Gson().fromJson(json, SmartBee.class));
                    break;
                case 8:
                    intent = new Intent("UPD_IR_DATA");
                    intent.putExtra("msg", new Gson().fromJson(json, IRData.class));
                    break;
                default:
                    return;
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            Log.d(TAG, "gate message dropped", e);
        }
    }

    /**
     * Main thread only. The listener is set before the subscription starts, so no message reaches
     * a consumer without one.
     */
    private void startGateConsumer() {
        SharedPreferences preferences = getSharedPreferences("EVVARIA", MODE_PRIVATE);
        String serial = preferences.getString("defaultGateSerial", null);
        if (preferences.getString("token", null) == null || serial == null) {
            return;
        }

        final GateConsumer consumer;
        try {
            consumer = new GateConsumer(this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        consumer.setListener(new GateConsumer.MessageListener() {
            @Override
            public void onMessage(byte[] msg) {
                dispatchGateMessage(CynoDexApplication.this, msg);
            }
        });
        gateConsumer = consumer;
        consumerSerial = serial;
        starting = true;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (consumer.connect() != null) {
                        consumer.startConsuming();
                        return consumer.queueName != null;
                    }
                } catch (Exception e) {
                    // No broker, no trust store or no network: the consumer stays down and the
                    // next initialize() tries again.
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                starting = false;
                Log.d(TAG, "gate consumer " + (connected ? "started" : "not connected"));
                if (restartPending) {
                    restartPending = false;
                    stopGateConsumer();
                    startGateConsumer();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Main thread only. Closes the old consumer's channel on a pool thread; the shared connection
     * stays open for CommandSender.
     */
    private void stopGateConsumer() {
        final GateConsumer old = gateConsumer;
        gateConsumer = null;
        consumerSerial = null;
        if (old == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                old.close();
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
