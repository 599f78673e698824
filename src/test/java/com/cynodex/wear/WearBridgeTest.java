/*
 * Feeds ListenerServiceWear and Rabbit_Wear_Service the messages and changed data items the data
 * layer would hand them. The backend is the signed-in stub server, and the AMQP side is a proxy
 * Connection whose Channel records publishes, consumer subscriptions and acks into three lists.
 * setUp must run before each test: it seeds the default gate serial, clears the service's static
 * actuator cache, gives each AsyncTask its own daemon thread, and sets AmqpConnector.connection
 * before the service is created. Tests then poll with JobSupport.waitFor until the lists, the log
 * or the server's store show the result. tearDown nulls the static connection fields and resets
 * the AsyncTask executor.
 */
package com.cynodex.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.gson.JsonElement;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;

import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.command.AmqpConnector;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubApiServer;

/**
 * G5: the phone's side of the watch bridge. The watch and the Wearable data layer (Play services)
 * are not on these machines: their messages and data items are handed to ListenerServiceWear as
 * the data layer would; replies to the watch stop at the data layer. The gate command goes out on,
 * and the gate's replies come in from, a stand-in AMQP link put where AmqpConnector keeps its connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WearBridgeTest {

    private StubApiServer server;
    private ListenerServiceWear service;
    /**
     * One entry per four-argument basicPublish: exchange, routing key and body as a string. It is
     * copy-on-write because task threads add to it while the test thread reads it.
     */
    private final List<String[]> published = new CopyOnWriteArrayList<>();
    /**
     * The raw argument arrays of each basicConsume call, read by index in
     * gateRepliesReachTheWatchBridge.
     */
    private final List<Object[]> subscribed = new CopyOnWriteArrayList<>();
    /**
     * The delivery tags passed to basicAck, in call order.
     */
    private final List<Long> acked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets the store to seed data and signs the seed user in, so prefs hold the token that
        // the first test expects in the routing key.
        server = JobSupport.signedIn();
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", "SG-0001-A7F3").commit();
        // Replies to the watch wait for its node list, which only Play services give: each task
        // gets its own thread, so one left waiting holds up no other.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        });
        // The cache is a static field, so it outlives a test; null makes the service fetch the
        // list again, and the last test depends on it staying null.
        cachedActuators().set(null, null);  // a process that has not served the watch yet
        // The channel dispatches on the method name alone; any other method returns TRUE when it
        // returns boolean and null otherwise, so calls such as isOpen report success without a
        // broker.
        Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "basicPublish":
                    // Only the (exchange, routingKey, props, body) overload is recorded; other
                    // publish overloads are silently ignored.
                    if (a.length == 4) published.add(new String[]{(String) a[0], (String) a[1], new String((byte[]) a[3])});
                    return null;
                case "queueDeclare":
                    // The DeclareOk echoes the queue name that was passed: declaring "q" makes
                    // getQueue return "q".
                    return Proxy.newProxyInstance(AMQP.Queue.DeclareOk.class.getClassLoader(), new Class<?>[]{AMQP.Queue.DeclareOk.class},
                            (q, qm, qa) -> qm.getName().equals("getQueue") ? a[0] : null);
                case "basicConsume":
                    subscribed.add(a);
                    return "consumer";
                case "basicAck":
                    acked.add((Long) a[0]);
                    return null;
                default:
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        // Every createChannel returns the same recording channel, and boolean queries answer true,
        // so the code sees an open link.
        AmqpConnector.connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (p, m, a) -> m.getName().equals("createChannel") ? channel : m.getReturnType() == boolean.class ? Boolean.TRUE : null);
        service = Robolectric.setupService(ListenerServiceWear.class);
    }

    @After
    public void tearDown() {
        // These are static fields and would otherwise carry this test's proxies into the next
        // test.
        AmqpConnector.connection = null;
        RabbitGateClient.connectionFactory = null;
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Reflective handle on the private static "actuators" field, shared by setUp and the tests
     * that check whether the list was cached.
     */
    private static Field cachedActuators() throws Exception {
        Field f = ListenerServiceWear.class.getDeclaredField("actuators");
        f.setAccessible(true);
        return f;
    }

    /**
     * Request id and source node are fixed; the body is encoded with the platform's default
     * charset.
     */
    static MessageEvent message(String path, String body) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return body.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    /** A changed data item as the data layer hands it on: path and DataMap of the watch's request. */
    public static DataEventBuffer changed(PutDataMapRequest request) {
        // The URI keeps the request's path under host "watch", and getData returns the serialized
        // DataMap, so the service reads back the keys that command() put.
        DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://watch" + request.getUri().getPath()); }
            public byte[] getData() { return request.asPutDataRequest().getData(); }
            public DataItem setData(byte[] data) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Only iteration is overridden to yield the single event; the wrapped DataHolder itself
        // holds no rows.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() { return Collections.singletonList(event).iterator(); }
        };
    }

    /** What the watch's actuator page puts when an actuator is tapped. */
    static PutDataMapRequest command(int id, int type, float seconds) {
        // "mills" carries seconds: the first test sends 2.5 and expects relay_value 2500, a factor
        // of 1000 applied by the service.
        PutDataMapRequest request = PutDataMapRequest.create("/wear-app-command");
        request.getDataMap().putInt("id", id);
        request.getDataMap().putInt("type", type);
        request.getDataMap().putFloat("mills", seconds);
        request.getDataMap().putString("reps", "0");
        request.getDataMap().putInt("status", 1);
        return request;
    }

    /**
     * Each getNextStartedService call removes the intent from Robolectric's queue, so a second
     * call sees only services started since the first.
     */
    private boolean gateListenerStarted() {
        Application app = (Application) JobSupport.context();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Rabbit_Wear_Service.class.getName())) return true;
        return false;
    }

    /** The actuators whose switch-over the server handed on to the gates, in order. */
    private List<Integer> commanded() {
        // Read under the server's lock, since its handlers change the store on other threads.
        List<Integer> ids = new ArrayList<>();
        synchronized (server) {
            for (JsonElement c : StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuatorCommands"))
                ids.add(c.getAsJsonObject().get("actuatorID").getAsInt());
        }
        return ids;
    }

    @Test
    public void watchGetsTheStarredActuatorsAndItsTapSendsTheGateCommand() throws Exception {
        // An empty "/wear-app-rec" asks for the actuator list; the service starts the gate
        // listener at once and fills the cache in the background.
        service.onMessageReceived(message("/wear-app-rec", ""));
        assertTrue(gateListenerStarted());
        // The lambda cannot throw checked exceptions, so reflection failures are turned into
        // assertion errors.
        JobSupport.waitFor(() -> {
            try {
                return cachedActuators().get(null) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A tap on actuator 202 of type 0 held for 2.5 s.
        service.onDataChanged(changed(command(202, 0, 2.5f)));
        JobSupport.waitFor(() -> !published.isEmpty());
        String token = JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null);
        // Traced from the tap: exchange "sensor_logs", key "commands.plugin."+token, command_type
        // 6, the serial from prefs, and 2.5 s × 1000 = 2500 as relay_value.
        assertEquals("sensor_logs", published.get(0)[0]);
        assertEquals("commands.plugin." + token, published.get(0)[1]);
        JSONObject sent = new JSONObject(published.get(0)[2]);
        assertEquals(6, sent.getInt("command_type"));
        assertEquals(202, sent.getInt("actuatorID"));
        assertEquals("SG-0001-A7F3", sent.getString("smartgate_serial"));
        assertEquals(2500.0, sent.getJSONObject("data").getDouble("relay_value"), 0.001);
    }

    @Test
    public void gateRepliesReachTheWatchBridge() throws Exception {
        // Only onCreate runs here, and that alone must subscribe through the proxy channel.
        Robolectric.buildService(Rabbit_Wear_Service.class).create();
        JobSupport.waitFor(() -> !subscribed.isEmpty());
        // The arguments are basicConsume(queue, autoAck, consumer), so index 1 is autoAck and
        // index 2 the Consumer that the test calls directly.
        Object[] subscription = subscribed.get(0);
        assertEquals(false, subscription[1]);  // acked by the app once handed on
        ((Consumer) subscription[2]).handleDelivery("consumer", new Envelope(7, false, "gate_exchange", "gate"), null,
                "{\"message_type\":1,\"nonce\":77}".getBytes());
        // The service logs each delivery under "msg_wear"; the first entry must be the gate's JSON
        // with its nonce unchanged.
        JobSupport.waitFor(() -> !ShadowLog.getLogsForTag("msg_wear").isEmpty());
        assertEquals(77, new JSONObject(ShadowLog.getLogsForTag("msg_wear").get(0).msg).getInt("nonce"));
        // The envelope's delivery tag 7 must be acked exactly once, after the message is handed
        // on.
        assertEquals(Arrays.asList(7L), acked);
    }

    @Test
    public void watchVoiceCommandRunsOnTheServer() {
        service.onMessageReceived(message("/wear-app-voice", "accendi la lampada"));
        // The server must turn the spoken phrase into exactly one command, for actuator 202.
        JobSupport.waitFor(() -> commanded().equals(Arrays.asList(202)));
    }

    @Test
    public void watchCanOpenThePhoneApp() {
        service.onMessageReceived(message("/wear-app-start", ""));
        Intent started = shadowOf((Application) JobSupport.context()).getNextStartedActivity();
        assertEquals(Main_mybees.class.getName(), started.getComponent().getClassName());
        // The activity is started from a service context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aTapBeforeThePhoneLoadedTheListIsDroppedNotACrash() throws Exception {
        // No "/wear-app-rec" came first, so the actuator cache is still the null left by setUp.
        service.onDataChanged(changed(command(202, 0, 2.5f)));
        // A condition that is already true skips the sleep loop, so this only idles the main
        // looper once before the check.
        JobSupport.waitFor(() -> true);
        assertTrue(published.isEmpty());
    }
}
