package it.evvaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cynodex.application.CynoDexApplication;

import it.evvaria.command.AmqpConnector;
import it.evvaria.command.CommandRecorder;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The gate commands a test's screen publishes, on CommandRecorder's stand-in link (the broker itself
 * is not rebuilt), counted and read in order.
 */
public final class GateCommands {

    private final CommandRecorder recorder;

    private GateCommands(CommandRecorder recorder) {
        this.recorder = recorder;
    }

    /** Opens the stand-in link as the app's shared one; the user's default gate is the seed's. */
    public static GateCommands open() {
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", "SG-0001-A7F3").commit();  // as linkdevice stores it
        GateCommands commands = new GateCommands(CommandRecorder.install());
        setGateConsumerConnection(AmqpConnector.connection);
        return commands;
    }

    /** Drops the stand-in link again. */
    public void close() {
        CommandRecorder.uninstall();
    }

    /** Starts the app's gate consumer, as the main screen does once the device is linked. */
    public GateCommands subscribe() {
        ((CynoDexApplication) JobSupport.context()).initialize();
        JobSupport.waitFor(recorder::subscribed);
        return this;
    }

    /** A gate's message handed to the app's consumer; the screens' receivers have run on return. */
    public void deliver(String json) throws Exception {
        recorder.deliver(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public int count() {
        return recorder.sent().size();
    }

    /** The routing key of the i-th command published. */
    public String key(int i) {
        return recorder.sent().get(i).routingKey;
    }

    /** The i-th command published. */
    public JSONObject get(int i) {
        return recorder.sent().get(i).command;
    }

    /** Waits until the n-th command is published and returns it. */
    public JSONObject await(int n) {
        JobSupport.waitFor(() -> count() >= n);
        return get(n - 1);
    }

    /** GateConsumer keeps its own reference to the shared connection (a package field). */
    private static void setGateConsumerConnection(Object c) {
        try {
            Field f = Class.forName("it.evvaria.command.GateConsumer").getDeclaredField("sharedConnection");
            f.setAccessible(true);
            f.set(null, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
