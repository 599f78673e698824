package it.evvaria;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.command.CommandRecorder;

import java.lang.reflect.Field;

import stubserver.StubApiServer;

/** What the gate job tests share: the signed-in seed user with its gate "Casa", and the AMQP link. */
public final class GateTestSupport {

    /** The seed user's gate, also its default gate. */
    public static final String SERIAL = "SG-0001-A7F3";
    public static final String LABEL = "Casa";
    public static final String EMAIL = "mario.rossi@example.com";

    private GateTestSupport() {
    }

    /**
     * Host start-up, the stand-in server, the signed-in user with its default gate stored as
     * linkdevice stores it, and a recorded AMQP link (tearDown() after the test).
     */
    public static CommandRecorder signedInWithGate() throws Exception {
        freshLocalBroadcasts();
        JobSupport.signedIn();
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", SERIAL).commit();
        return CommandRecorder.install();
    }

    /** Closes the recorded AMQP link and drops the test's broadcast receivers. */
    public static void tearDown() throws Exception {
        CommandRecorder.uninstall();
        freshLocalBroadcasts();
    }

    /**
     * The support library keeps one LocalBroadcastManager in a static field, which outlives the
     * test's application: the screens of other tests would still receive the gate's broadcasts.
     * Its receivers are dropped; the instance stays, as libraries (Facebook's token tracking) hold it.
     */
    private static void freshLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object manager = instance.get(null);
        if (manager == null) return;
        for (String name : new String[]{"mReceivers", "mActions"}) {
            Field map = LocalBroadcastManager.class.getDeclaredField(name);
            map.setAccessible(true);
            ((java.util.Map<?, ?>) map.get(manager)).clear();
        }
    }

    /** A copy of the gate with this serial in the stand-in's store, or null. */
    public static JsonObject storedGate(String serial) {
        StubApiServer server = StubApiServer.startShared();
        synchronized (server) {  // the server's handlers change the store under this lock
            JsonObject gate = StubApiServer.find(StubApiServer.coll(server.userByEmail(EMAIL), "gates"),
                    "serial", new JsonPrimitive(serial));
            return gate == null ? null : gate.deepCopy();
        }
    }

    /** Changes the stored gate as the gate's own reports to the server would. */
    public static void updateStoredGate(String serial, String key, boolean value) {
        StubApiServer server = StubApiServer.startShared();
        synchronized (server) {
            StubApiServer.find(StubApiServer.coll(server.userByEmail(EMAIL), "gates"), "serial", new JsonPrimitive(serial))
                    .addProperty(key, value);
        }
    }
}
