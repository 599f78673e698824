package it.evvaria.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.d.a.ab;
import com.d.a.l;
import com.d.a.o;
import com.d.a.s;
import com.d.a.w;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives messages for the default gate on a temporary queue per device. Message bodies are
 * passed to the listener through the handler.
 */
public class GateConsumer {

    public String queueName;

    private String gateSerial;

    Context context;

    private w consumer;
    protected boolean consuming;
    protected o channel;

    private String tmpQueuePrefix = "smartgate_";

    private MessageListener listener;

    private String exchangeName = "gate_exchange";

    private String clientId;

    String host;

    /**
     * Static, so every instance and CommandSender.publish see the last connection set by
     * connect().
     */
    static s sharedConnection;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. The
     * listener runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] message = msg.getData().getByteArray("message");

            if (message != null) {
                // setListener must be called before messages arrive, or this line throws.
                listener.onMessage(message);
            }

        }
    };

    public GateConsumer(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("EVVARIA", 0);

        //a default gate serial is required
        if (preferences.getString("defaultGateSerial", null) == null) {
            throw new NullPointerException();
        }

        gateSerial = preferences.getString("defaultGateSerial", null);

        // Makes the names unique per device. Serial "G1" with id "abc" gives queue
        // "smartgate_G1_abc" and routing key "gate.G1_abc".
        clientId = RabbitConfig.getAndroidId(ctx);

        context = ctx;

        host = RabbitConfig.getHost(context);

    }


    /**
     * Replaces channel on every call. Returns null when getConnection returned null or creating
     * the channel failed.
     */
    public synchronized s connect() {
        try {
            sharedConnection=AmqpConnector.getConnection(context);
            channel = sharedConnection.a(); //create new channel
            return sharedConnection;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }


    public void setListener(MessageListener listener) {
        this.listener = listener;
    }


    /**
     * Falls back to the shared connection when connect() set no channel. Returns null instead of
     * throwing when that is missing too.
     */
    public synchronized o getChannel() {
        try {
            if (channel != null)
                return channel;
            return sharedConnection.a();
        } catch (IOException e) {
            return null;
        } catch (l e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }


    }

    public void startConsuming() {
        String routingKey = "gate." + gateSerial + "_" + clientId;
        Map<String, Object> parameters = new HashMap<String, Object>();

        // Both values are in milliseconds. Unread messages and the unused queue are dropped after
        // 20 seconds.
        parameters.put("x-message-ttl", 20000);
        parameters.put("x-expires", 20000);
        try {
            // With no usable channel nothing is declared and consuming stays false. connect() must
            // run first.
            if (channel != null && channel.d()) {

                //create new queue
                queueName = getChannel().a(tmpQueuePrefix + gateSerial + "_" + clientId, false, false, true, parameters).a();
                //bind queue to exchange with the gate routing key
                channel.a(queueName, exchangeName, routingKey);

                //create new rabbitmq android consumer
                consumer = new w(channel) {
                    @Override
                    public void a(String consumerTag,
                                  ab envelope,
                                  com.d.a.a_2.b_2 properties, byte[] body) {
                        // The body goes through the handler rather than being passed straight to
                        // the listener, so the listener runs on the handler's thread.
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("message", body);
                        msg.setData(bundle);
                        handler.sendMessage(msg);

                        if (channel != null) {
                            try {
                                // This runs only after the body has been queued to the handler. A
                                // failure here does not undo that hand-off.
                                channel.a(envelope.a(), false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                };

                try {
                    // The name is built again here. It must match the one declared above.
                    channel.a(tmpQueuePrefix + gateSerial + "_" + clientId, consumer);
                    // Set only when the subscription call did not throw.
                    consuming = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    public interface MessageListener {
        void onMessage(byte[] msg);
    }
}
