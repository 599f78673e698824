/*
 * Subscribes to the default gate's messages on a RabbitMQ broker and hands each message body to a
 * listener. Callers construct it, set a listener and call connect() to open a channel on the
 * shared connection from AmqpConnector. They then call bindQueue() to declare and bind a
 * per-device queue and start a manual-ack consumer. Deliveries arrive on the RabbitMQ client's
 * consumer thread and are posted through a Handler to the thread that built the object, where the
 * listener runs. close() shuts only the channel.
 */
package com.cynodex.wear;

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

import it.evvaria.command.AmqpConnector;
import it.evvaria.command.RabbitConfig;

import java.io.IOException;
import java.nio.channels.AlreadyConnectedException;
import java.util.HashMap;
import java.util.Map;

public class RabbitGateClient {


	 // the queue that will receive the messages
	public String queueName; // queue name is returned by the broker

	/**
	 * Despite its name this holds the channel, not the connection; every queue call and ack goes
	 * through it.
	 */
	protected Channel connection;
	protected boolean connected;



	private DefaultConsumer consumer;
	String username;
	private String exchangeName = "gate_exchange"; //name of exchange
	private String gateSerial, deviceId;
    /**
     * Static, so all instances share the last connection AmqpConnector returned; getConnection()
     * falls back to it to open a new channel.
     */
    public static Connection connectionFactory;
    Context context;


	private MessageListener listener;

	public interface MessageListener {
		public void onMessage(byte[] message);
	}

	/**
	 * Throws NullPointerException when no "defaultGateSerial" is stored, so callers check that
	 * preference first.
	 */
	public RabbitGateClient(Context context) {

		SharedPreferences prf = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

		if (prf.getString("defaultGateSerial", null) == null) {
			// no default gate registered
			throw new NullPointerException();
		} else {
			gateSerial = prf.getString("defaultGateSerial", null);
		}

		deviceId = RabbitConfig.getAndroidId(context);
        this.context = context;

        username = RabbitConfig.getHost(context);
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false on any failure; Rabbit_Wear_Service then skips bindQueue().
	 */
	public boolean connect() {
		try {
            connectionFactory =  AmqpConnector.getConnection(context);
			connection = connectionFactory.createChannel();

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void bindQueue() {

		// With gate serial G1 and device id D9, the routing key is "gate.G1_D9" and the queue is
		// "smartgate_G1_D9_wearable".
		final String routingKey = "gate." + gateSerial + "_" + deviceId;

        Map<String, Object> args = new HashMap<>();
        // Messages expire after 20000 ms in the queue, and the queue itself is deleted after 20000
        // ms unused. It is also declared non-durable, non-exclusive and auto-delete.
        args.put("x-message-ttl", 20000);
        args.put("x-expires", 20000);

        try {
            // Does nothing unless the channel is open, so connect() must succeed first.
            if (connection != null && connection.isOpen()) {
                queueName = connection.queueDeclare("smartgate_" + gateSerial + "_" + deviceId + "_wearable", false, false, true, args).getQueue();
                
                // bind the queue to the gate exchange
                connection.queueBind(queueName, exchangeName, routingKey);

                // the consumer that hands each body to the listener and acks it
                startConsuming.run();
                try {
                    // autoAck is false, so each delivery stays unacknowledged until handleDelivery
                    // acks it; startConsuming must run first, or the consumer is null.
                    connection.basicConsume("smartgate_" + gateSerial + "_" + deviceId + "_wearable", false, consumer);
                    connected = true;
                } catch (IOException | AlreadyConnectedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException  e) {
            e.printStackTrace();
        }
	}

    /**
     * Returns the stored channel if set, else a new channel on the shared connection, or null when
     * that fails or no connection exists.
     */
    public Channel getConnection() {
        try {


            if (connection != null) {
                return connection;
            } else
                return connectionFactory.createChannel();
        } catch (IOException | NullPointerException | AlreadyClosedException e) {
            e.printStackTrace();
		}
		return null;
	}

    private Handler handler = new Handler();

    final Runnable startConsuming = new Runnable() {
        @Override
        public void run() {

            // handleDelivery runs on the client's consumer thread, so it copies the body into a
            // Message for messageHandler instead of calling the listener directly.
            consumer = new DefaultConsumer(connection) {
                @Override
                public void handleDelivery(String consumerTag,
                        Envelope envelope, com.rabbitmq.client.AMQP.BasicProperties properties,
                        byte[] body) {

                    Message msg = messageHandler.obtainMessage();

                    Bundle b = new Bundle();
                    b.putByteArray("message", body);
                    msg.setData(b);
                    messageHandler.sendMessage(msg);

                    if (connection != null) {
                        try {
                            // Acks only this delivery tag (multiple is false), right after the
                            // message is queued, so the ack does not wait for the listener.
                            connection.basicAck(envelope.getDeliveryTag(), false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };


        }
    };

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructed this object. setListener must be called before deliveries arrive, because
	 * any non-null body goes straight to the listener.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] msgData = msg.getData().getByteArray("message");

			if (msgData != null) {
				listener.onMessage(msgData);
			}
		}
	};



	/**
	 * Closes only the channel and swallows any error; the shared connection in connectionFactory
	 * stays open.
	 */
	public synchronized void close() {
		connected = false;

        try {
            connection.close();
        } catch (Exception e) {

        }
	}
	
	
}
