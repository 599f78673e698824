/*
 * Checks that a gate message of type 1 becomes a local broadcast with action "Ack" that carries
 * the message's nonce as an int extra.
 */
package com.cynodex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A gate message becomes the local broadcast the screens wait for. */
@RunWith(RobolectricTestRunner.class)
public class CynoDexApplicationTest {

    @Test
    public void ackMessageIsBroadcastWithItsNonce() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver hand back the intent it gets, since it
        // can only capture effectively final locals.
        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("Ack"));

        CynoDexApplication.dispatchGateMessage(context,
                "{\"message_type\":1,\"nonce\":42}".getBytes(Charset.forName("UTF-8")));
        // Runs what is queued on the main looper, so a broadcast delivered asynchronously reaches
        // the receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(received[0]);
        // The default of -1 makes a missing extra fail instead of matching 42.
        assertEquals(42, received[0].getIntExtra("nonce", -1));
    }
}
