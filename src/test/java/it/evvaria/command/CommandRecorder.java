package it.evvaria.command;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's end of the AMQP link without a broker: an open connection put in AmqpConnector's
 * shared field, so CommandSender.publish and the app's gate consumer run their real code against
 * it. What the app publishes is recorded; a gate's reply is handed to the consumers the app
 * subscribed, as the broker would deliver it.
 */
public final class CommandRecorder {

    /** One published message: exchange, routing key and the JSON command. */
    public static final class Sent {
        public final String exchange, routingKey;
        public final JSONObject command;

        Sent(String exchange, String routingKey, JSONObject command) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.command = command;
        }
    }

    private final List<Sent> sent = new ArrayList<>();
    private final List<Consumer> consumers = new ArrayList<>();
    private int subscribes;

    private CommandRecorder() {
    }

    /** Opens the stand-in link; the next command finds it through AmqpConnector.getConnection. */
    public static CommandRecorder install() {
        final CommandRecorder recorder = new CommandRecorder();
        AmqpConnector.connection = proxy(Connection.class, (p, m, a) -> {
            switch (m.getName()) {
                case "isOpen":
                    return true;
                case "createChannel":
                    return recorder.channel();
                default:
                    return none(m.getReturnType());
            }
        });
        GateConsumer.sharedConnection = null;
        return recorder;
    }

    /** A channel of the link; closing it ends the subscriptions made on it, as the broker does. */
    private Channel channel() {
        final List<Consumer> own = new ArrayList<>();
        final boolean[] open = {true};
        return proxy(Channel.class, (p, m, a) -> {
            switch (m.getName()) {
                case "basicPublish":
                    if (a.length == 4) record((String) a[0], (String) a[1], (byte[]) a[3]);
                    return null;
                case "basicConsume":
                    synchronized (this) {
                        own.add((Consumer) a[a.length - 1]);
                        consumers.add((Consumer) a[a.length - 1]);
                        subscribes++;
                    }
                    return "consumer";
                case "queueDeclare":
                    final String queue = (String) a[0];
                    return proxy(AMQP.Queue.DeclareOk.class, (q, qm, qa) -> "getQueue".equals(qm.getName()) ? queue : none(qm.getReturnType()));
                case "isOpen":
                    return open[0];
                case "close":
                    synchronized (this) {
                        open[0] = false;
                        consumers.removeAll(own);
                    }
                    return null;
                default:
                    return none(m.getReturnType());
            }
        });
    }

    /** Drops the stand-in link, so no other test finds it. */
    public static void uninstall() {
        AmqpConnector.connection = null;
        GateConsumer.sharedConnection = null;
    }

    private synchronized void record(String exchange, String routingKey, byte[] body) {
        try {
            sent.add(new Sent(exchange, routingKey, new JSONObject(new String(body, StandardCharsets.UTF_8))));
        } catch (JSONException e) {
            throw new AssertionError("not a JSON command: " + new String(body, StandardCharsets.UTF_8), e);
        }
    }

    /** Every message published so far, oldest first. */
    public synchronized List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    /** The commands of this type published so far, oldest first. */
    public synchronized List<Sent> sent(int commandType) {
        List<Sent> list = new ArrayList<>();
        for (Sent s : sent)
            if (s.command.optInt("command_type", -1) == commandType) list.add(s);
        return list;
    }

    /** True once the app's gate consumer has subscribed. */
    public synchronized boolean subscribed() {
        return !consumers.isEmpty();
    }

    /** The subscriptions on channels still open. */
    public synchronized int subscriptions() {
        return consumers.size();
    }

    /** Every subscription made so far, ended or not. */
    public synchronized int subscribes() {
        return subscribes;
    }

    /** A gate's message (JSON) delivered to the app's subscribed consumers. */
    public void deliver(String json) throws Exception {
        List<Consumer> targets;
        synchronized (this) {
            targets = new ArrayList<>(consumers);
        }
        if (targets.isEmpty()) throw new AssertionError("the app has no gate consumer subscribed");
        for (Consumer c : targets)
            c.handleDelivery("consumer", new Envelope(1, false, "gate_exchange", "gate"), null, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A gate's acknowledgement of the command with this nonce (message_type 1). */
    public static String ack(int nonce) {
        return "{\"message_type\":1,\"nonce\":" + nonce + "}";
    }

    /** A gate's state report (message_type 5): serial, programming mode, bees connected. */
    public static String state(String serial, boolean programming, int beeConnected) {
        return "{\"message_type\":5,\"data\":[" + stateEntry(serial, programming, beeConnected) + "]}";
    }

    public static String stateEntry(String serial, boolean programming, int beeConnected) {
        return "{\"serial\":\"" + serial + "\",\"inProgrmamingMode\":" + programming + ",\"beeConnected\":" + beeConnected + "}";
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return p == a[0];
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            return handler.invoke(p, m, a);
        });
    }

    private static Object none(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }
}
