package it.evvaria.location;

import android.content.Context;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import it.evvaria.command.AmqpConnector;
import it.evvaria.command.GateConsumer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The broker can't be reached here (its trust store's password is hidden), so the app's shared AMQP connection is
 * one that keeps what is published on it: {exchange, routing key, body}.
 */
public final class BrokerStandIn {

    public static final List<String[]> published = new CopyOnWriteArrayList<>();
    private static volatile boolean open;

    private BrokerStandIn() {
    }

    /** The connection open and joined by the app's gate consumer, as after the app's start. */
    public static void connect(Context context) {
        published.clear();
        open = true;
        AmqpConnector.connection = proxy(Connection.class, (name, args) -> {
            if (name.equals("isOpen")) return open;
            if (name.equals("close")) open = false;
            if (name.equals("createChannel")) {
                if (!open) throw new IOException("connection closed");
                return channel();
            }
            return null;
        });
        new GateConsumer(context).connect();
    }

    /** Closed and dropped: later sends find no connection, as without the broker. */
    public static void disconnect() {
        open = false;
        AmqpConnector.connection = null;
    }

    private static Channel channel() {
        return proxy(Channel.class, (name, args) -> {
            if (name.equals("basicPublish") && args.length == 4)
                published.add(new String[]{(String) args[0], (String) args[1], new String((byte[]) args[3])});
            return name.equals("isOpen") ? Boolean.TRUE : null;
        });
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("hashCode")) return System.identityHashCode(self);
            if (method.getName().equals("equals")) return self == args[0];
            if (method.getName().equals("toString")) return "BrokerStandIn." + type.getSimpleName();
            Object result = answer.answer(method.getName(), args == null ? new Object[0] : args);
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
                return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            return result;
        }));
    }
}
