package it.evvaria;

import android.content.Context;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import it.evvaria.command.AmqpConnector;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the AMQP broker: an open connection whose channels keep what CommandSender
 * publishes, so a test sees each gate command the app sends (the broker itself is not rebuilt).
 */
public final class GateCommands {

    /** The routing keys and bodies published, in order. */
    public final List<String> keys = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    private GateCommands() {
    }

    /** Opens the stand-in connection as the app's shared one; the user's default gate is the seed's. */
    public static GateCommands open() {
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", "SG-0001-A7F3").commit();  // as linkdevice stores it
        GateCommands commands = new GateCommands();
        Connection connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isOpen": return true;
                        case "createChannel": return commands.channel();
                        default: return defaultValue(method.getReturnType());
                    }
                });
        AmqpConnector.connection = connection;
        setGateConsumerConnection(connection);
        return commands;
    }

    private Channel channel() {
        return (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("basicPublish") && args.length == 4 && args[3] instanceof byte[]) {
                        keys.add((String) args[1]);
                        bodies.add(new String((byte[]) args[3], StandardCharsets.UTF_8));
                    }
                    return defaultValue(method.getReturnType());
                });
    }

    /** Drops the stand-in connection again. */
    public void close() {
        AmqpConnector.connection = null;
        setGateConsumerConnection(null);
    }

    public int count() {
        return bodies.size();
    }

    /** The i-th command published, parsed. */
    public JSONObject get(int i) throws JSONException {
        return new JSONObject(bodies.get(i));
    }

    /** Waits until the n-th command is published and returns it. */
    public JSONObject await(int n) throws JSONException {
        JobSupport.waitFor(() -> bodies.size() >= n);
        return get(n - 1);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        return null;
    }

    /** GateConsumer keeps its own reference to the shared connection (a package field). */
    private static void setGateConsumerConnection(Connection c) {
        try {
            Field f = Class.forName("it.evvaria.command.GateConsumer").getDeclaredField("sharedConnection");
            f.setAccessible(true);
            f.set(null, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
