package it.evvaria.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.d.a.aw;
import com.d.a.ay;
import com.d.a.s;
import com.d.a.t;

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

/**
 * Holds one connection shared by all callers through the static field.
 */
public class AmqpConnector {
    public static s connection;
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
     * Synchronized so that concurrent callers cannot each build a connection and overwrite the
     * field.
     */
    public synchronized static s getConnection(final Context context)
    {
        int apiKey=0;

        apiKey=context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE;

        // A new connection is built only when there is none or d() returns false. Otherwise the
        // existing one is returned unchanged.
        if(connection==null || !connection.d()) {
	        Log.d("rabbit","crate");
	        t factory = new t();

            try {
                factory.b(5000);
                factory.c(5000);
                int resource;
                //pick the truststore matching the API level
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                    resource= R.raw.rabbitstoreb;
                else
                    resource=R.raw.rabbitstorev;
                // Android reads BKS keystores through its bundled Bouncy Castle provider.
                KeyStore trustStore = KeyStore.getInstance("BKS");
                InputStream trustStoreStream = context.getResources().openRawResource(resource);
                // The store password is computed from the saved token. If the token changes, the
                // bundled store no longer loads, and the catch below runs.
                trustStore.load(trustStoreStream, AppUtils.decrypt("1F7470A4DF16E2ED7F62F64CB4677A25", AppUtils.getToken(context).trim()).toCharArray());

                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
                trustFactory.init(trustStore);
                // Server certificates are checked only against the bundled store, not the system
                // CAs.
                SSLContext c = SSLContext.getInstance("TLSv1.2");
                c.init(null, trustFactory.getTrustManagers(), new SecureRandom());

                factory.a(c);
                factory.a(RabbitConfig.getHost(context));
                factory.b(context.getString(R.string.user));
                factory.c(AppUtils.getToken(context).trim());
                factory.a(true);
                factory.d(10000);
                factory.b(true);

                factory.d(context.getString(R.string.virHost));
                // 5671 is the standard port for AMQP over TLS.
                factory.a(5671);

                connection = factory.i();

                // Failures are broadcast so that other components can react without holding a
                // reference to this class.
                connection.a(new aw() {

                    @Override
                    public void a(ay arg0) {
                        context.sendBroadcast(new Intent("com.cynodex.amqp.fail"));
                    }
                });

            } catch (Exception e) {
                // After any failure the field keeps its previous value, which may be null. Callers
                // must handle a null return.
                e.printStackTrace();
            }
        } else {
            Log.d("rabbit","!=null");
        }
        return connection;
    }


}
