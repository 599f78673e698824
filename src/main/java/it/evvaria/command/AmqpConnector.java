/*
 * Builds and caches the one AMQP connection the app shares, over TLS on the AMQPS port.
 * getConnection returns the cached connection while it is open. Otherwise it loads a BKS trust
 * store from raw resources and wraps it in a TLSv1.2 SSLContext, then sets host, credentials,
 * virtual host and recovery. It opens the connection and attaches a shutdown listener that sends a
 * failure broadcast. The static field is the state all callers share, and the synchronized method
 * keeps two threads from building connections at once.
 */
package it.evvaria.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import it.evvaria.activity.R;
import it.evvaria.utils.AppUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AmqpConnector {
    /**
     * Null before the first successful build and after a failed one; getConnection replaces it,
     * and GateConsumer.connect reads it through that method.
     */
    public static Connection connection;
    static TrustManager[] trustManagers=new TrustManager[]{new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            throw new CertificateException("Client certificate not trusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            throw new CertificateException("Server certificate not trusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

	} };


    /**
     * Static and synchronized, so callers queue on the class and only one rebuild runs at a time;
     * a caller that waited during a rebuild then finds the new open connection and returns it.
     * Building opens a network socket, so call it from a background thread.
     */
    public synchronized static Connection getConnection(final Context context)
    {
        int apiKey=0;

        apiKey=context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE;

        // A new connection is built only when there is none or it is no longer open. Otherwise
        // the existing one is returned unchanged.
        if(connection==null || !connection.isOpen()) {
	        Log.d("rabbit","crate");
	        ConnectionFactory factory = new ConnectionFactory();

            try {
                // Both the TCP connect and the AMQP handshake give up after 5000 ms, so an
                // unreachable broker ends in the catch below instead of blocking indefinitely.
                factory.setConnectionTimeout(5000);
                factory.setHandshakeTimeout(5000);
                int resource;
                //pick the truststore matching the API level
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                    resource= R.raw.rabbitstoreb;
                else
                    resource=R.raw.rabbitstorev;
                KeyStore trustStore = KeyStore.getInstance("BKS");
                try (InputStream trustStoreStream = context.getResources().openRawResource(resource)) {
                // The store password comes from AppUtils.decrypt with the stored token as input;
                // if getToken returns null, trim() throws and the whole build ends in the catch.
                // The try-with-resources closes the raw resource stream.
                trustStore.load(trustStoreStream, AppUtils.decrypt("1F7470A4DF16E2ED7F62F64CB4677A25", AppUtils.getToken(context).trim()).toCharArray());
                }

                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
                trustFactory.init(trustStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // No key managers are passed, so no client certificate is offered, and the
                // broker's certificate must chain to an entry in the loaded store.
                sslContext.init(null, trustFactory.getTrustManagers(), new SecureRandom());

                factory.useSslProtocol(sslContext);
                factory.setHost(RabbitConfig.getHost(context));
                factory.setUsername(context.getString(R.string.user));
                // The same stored token serves as the AMQP password and as input to the trust
                // store password.
                factory.setPassword(AppUtils.getToken(context).trim());
                // With automatic and topology recovery on, the client retries a dropped network
                // link every 10000 ms and redeclares its queues, bindings and consumers.
                factory.setAutomaticRecoveryEnabled(true);
                factory.setNetworkRecoveryInterval(10000);
                factory.setTopologyRecoveryEnabled(true);

                factory.setVirtualHost(context.getString(R.string.virHost));
                factory.setPort(5671);

                // Reaching here with a non-null connection means it failed isOpen(); abort()
                // closes it without throwing on I/O errors so it is not left running beside the
                // new one.
                if (connection != null) {
                    connection.abort();
                }
                connection = factory.newConnection();

                // Fires on any shutdown of this connection, including an explicit abort, and turns
                // it into a broadcast other components can react to; it keeps the context passed
                // to the call that built the connection.
                connection.addShutdownListener(new ShutdownListener() {

                    @Override
                    public void shutdownCompleted(ShutdownSignalException arg0) {
                        context.sendBroadcast(new Intent("com.cynodex.amqp.fail"));
                    }
                });

            } catch (Exception e) {
                // After any failure the field is cleared and null is returned. Callers
                // must handle a null return.
                e.printStackTrace();
                if (connection != null) {
                    connection.abort();
                }
                connection = null;
            }
        } else {
            Log.d("rabbit","!=null");
        }
        return connection;
    }


}
