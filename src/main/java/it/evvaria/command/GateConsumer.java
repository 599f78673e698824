/*
 * Subscribes the device to messages from one gate and hands each body to a listener on the thread
 * that created the consumer. The constructor captures the default gate serial, Android ID and
 * host. connect takes the process-wide connection from AmqpConnector and opens a fresh channel.
 * startConsuming needs that open channel to declare and bind a per-gate, per-device queue and to
 * register a consumer that forwards and acknowledges each delivery. The static connection is
 * shared by every instance, while each instance owns its channel.
 */
package it.evvaria.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GateConsumer {

    public String queueName;

    private String gateSerial;

    Context context;

    private DefaultConsumer consumer;
    protected boolean consuming;
    protected Channel channel;

    private String tmpQueuePrefix = "smartgate_";

    private MessageListener listener;

    private String exchangeName = "gate_exchange";

    private String clientId;

    String host;

    /**
     * Static, so every instance and CommandSender.publish see the connection last returned to any
     * instance's connect; it is null until a connect has run.
     */
    static Connection sharedConnection;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper: a
     * GateConsumer must be built on a thread that has one, and onMessage runs there. setListener
     * must be called before the first delivery, since the listener is not null-checked.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] message = msg.getData().getByteArray("message");

            if (message != null) {
                listener.onMessage(message);
            }

        }
    };

    public GateConsumer(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        //a default gate serial is required
        if (preferences.getString("defaultGateSerial", null) == null) {
            throw new NullPointerException();
        }

        gateSerial = preferences.getString("defaultGateSerial", null);

        clientId = RabbitConfig.getAndroidId(ctx);

        context = ctx;

        host = RabbitConfig.getHost(context);

    }


    /**
     * Each call replaces this instance's channel, closing the old one and ignoring errors. When
     * AmqpConnector returns null, createChannel throws NullPointerException, which becomes a null
     * return.
     */
    public synchronized Connection connect() {
        try {
            sharedConnection=AmqpConnector.getConnection(context);
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            channel = sharedConnection.createChannel(); //create new channel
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
     * Without a stored channel it creates one on the shared connection but does not store it, so
     * each such call opens another channel; any failure, including no connection yet, gives null.
     */
    public synchronized Channel getChannel() {
        try {
            if (channel != null)
                return channel;
            return sharedConnection.createChannel();
        } catch (IOException e) {
            return null;
        } catch (AlreadyClosedException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }


    }

    public void startConsuming() {
        // For serial A1 and client id x the queue is smartgate_A1_x, bound with routing key
        // gate.A1_x.
        String routingKey = "gate." + gateSerial + "_" + clientId;
        Map<String, Object> parameters = new HashMap<String, Object>();

        // Values are milliseconds: messages older than 20 s are dropped and the queue is deleted
        // after 20 s unused; it is also declared non-durable, non-exclusive and auto-delete.
        parameters.put("x-message-ttl", 20000);
        parameters.put("x-expires", 20000);
        try {
            if (channel != null && channel.isOpen()) {

                //create new queue
                queueName = getChannel().queueDeclare(tmpQueuePrefix + gateSerial + "_" + clientId, false, false, true, parameters).getQueue();
                //bind queue to exchange with the gate routing key
                channel.queueBind(queueName, exchangeName, routingKey);

                //create new rabbitmq android consumer
                consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag,
                                  Envelope envelope,
                                  com.rabbitmq.client.AMQP.BasicProperties properties, byte[] body) {
                        // handleDelivery runs on the client's consumer thread, so the body is
                        // copied into a Bundle and posted to the handler.
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("message", body);
                        msg.setData(bundle);
                        handler.sendMessage(msg);

                        // basicConsume without an autoAck flag leaves acknowledgement manual, so
                        // each delivery is acked here once posted, without waiting for the
                        // listener.
                        Channel deliveryChannel = this.getChannel();
                        if (deliveryChannel != null) {
                            try {
                                deliveryChannel.basicAck(envelope.getDeliveryTag(), false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                };

                try {
                    channel.basicConsume(tmpQueuePrefix + gateSerial + "_" + clientId, consumer);
                    consuming = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Closes this consumer's channel, which ends its subscription. It waits for the broker, so it
     * must not run on the main thread.
     */
    public synchronized void close() {
        try {
            if (channel != null && channel.isOpen())
                channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MessageListener {
        void onMessage(byte[] msg);
    }
}
