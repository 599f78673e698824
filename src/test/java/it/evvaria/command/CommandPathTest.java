package it.evvaria.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.evvaria.JobSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * H1: a gate command is built, handed to CommandSender.publish and taken to AmqpConnector, where
 * the connection stops at the bundled trust store (its password is hidden) inside the
 * connector's own catch: the command is dropped, the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandPathTest {

    private String token;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        JobSupport.server();
        token = JobSupport.signIn();
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putString("defaultGateSerial", "SG-0001-A7F3").commit();
        AmqpConnector.connection = null;
        GateConsumer.sharedConnection = null;
    }

    private static int connectionAttempts() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rabbit"))
            if (item.msg.equals("crate")) n++;
        return n;
    }

    @Test
    public void gateCommandReachesTheConnectorAndStopsAtTheTrustStore() throws Exception {
        List<String[]> handed = new CopyOnWriteArrayList<>();
        CommandSender sender = new CommandSender(JobSupport.context()) {
            @Override
            void publish(String message, String topic) {
                handed.add(new String[]{topic, message});
                super.publish(message, topic);
            }
        };
        ByteArrayOutputStream err = new ByteArrayOutputStream();  // where the catches print
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            sender.sendTargetCommand("SG-0001-A7F3", 77);  // the gate's hard reset
            // the send task and the app's gate consumer (reconnect) both ask the connector
            JobSupport.waitFor(() -> connectionAttempts() >= 2
                    && err.toString().split("because the return value of \"it.evvaria.utils.AppUtils.decrypt").length >= 3);
        } finally {
            System.setErr(stderr);
        }

        assertEquals(1, handed.size());
        assertEquals("commands.plugin." + token, handed.get(0)[0]);
        JSONObject command = new JSONObject(handed.get(0)[1]);
        assertEquals(12, command.getInt("command_type"));
        assertEquals(77, command.getInt("nonce"));
        assertEquals("SG-0001-A7F3", command.getString("smartgate_serial"));
        assertEquals("SG-0001-A7F3", command.getString("smartgate_target_serial"));
        assertTrue(err.toString().contains("at it.evvaria.command.AmqpConnector.getConnection(AmqpConnector.java:85)"));
        assertNull(AmqpConnector.connection);
    }
}
