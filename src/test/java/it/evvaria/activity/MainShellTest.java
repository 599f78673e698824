/*
 * Drives the main screen Main_mybees under Robolectric against a stub API server, checking its
 * drawer, the guard on the NFC section and the device link it keeps with the server. Each test
 * starts providers and signs the owner in before start() builds the activity, and tearDown
 * destroys whatever controller start() left. The link state is read back from the signed-in user's
 * stored "devices" collection, where linked() looks for an entry whose client_id is this device's
 * ANDROID_ID, so tests wait on the server rather than on the activity. Later tests move the
 * controller through pause, stop, start and resume to reach the background and foreground paths.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static it.evvaria.ShellSupport.ANDROID_ID;
import static it.evvaria.ShellSupport.openSection;
import static it.evvaria.ShellSupport.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;

import com.cynodex.auth.AccountHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.ShellSupport;
import it.evvaria.api.ApiClient;
import it.evvaria.broadcast.Connection;
import it.evvaria.chart.ChartFragment;
import it.evvaria.devices.DeviceListFragment;
import it.evvaria.devices.HomeFragment;
import it.evvaria.devices.NfcReadFragment;
import it.evvaria.devices.NotificationFragment;
import it.evvaria.devices.ProfileSettingsFragment;
import it.evvaria.devices.SmartBeeListFragment;
import it.evvaria.devices.SmartBeeListFragment2;
import it.evvaria.devices.SmartGateListFragment;
import it.evvaria.devices.SmartPinFragment;
import it.evvaria.devices.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubApiServer;

/** The main screen: its drawer sections, and this device's link on start, in background and on reconnect. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    StubApiServer server;
    /**
     * Set only by start(), so it stays null in a test that never opens the screen, which is why
     * tearDown checks it.
     */
    ActivityController<Main_mybees> controller;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        server = JobSupport.server();
        ShellSupport.signInOwner();
    }

    /** Its receivers are registered with the process-wide LocalBroadcastManager: unregistered here. */
    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    Main_mybees start() {
        // setup() takes the activity through create, start and resume, so the start-time link
        // request is already under way when this returns.
        controller = Robolectric.buildActivity(Main_mybees.class).setup();
        return controller.get();
    }

    JsonArray devices() {
        return ShellSupport.stored(server, "devices");
    }

    /**
     * StubApiServer.find returns null when no entry matches, so this is true only while the server
     * holds an entry for this device's ANDROID_ID.
     */
    boolean linked() {
        return StubApiServer.find(devices(), "client_id", new JsonPrimitive(ANDROID_ID)) != null;
    }

    @Test
    public void drawerOpensEverySection() {
        // NFC is declared present and switched on first because, as the next test shows, opening
        // position 8 otherwise leaves the current screen in place and the loop would fail there.
        shadowOf(JobSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(JobSupport.context())).setEnabled(true);
        Main_mybees main = start();
        assertEquals(13, main.drawerList.getCount());  // header, 11 sections, logout footer

        // The order matches drawer positions 1 to 11, position 0 being the header, so
        // screens[position - 1] is the fragment expected at each position; for example position 8
        // must open NfcReadFragment.
        Class<?>[] screens = {HomeFragment.class, SmartGateListFragment.class, SmartBeeListFragment2.class,
                SmartPinFragment.class, SmartBeeListFragment.class, ChartFragment.class, DeviceListFragment.class,
                NfcReadFragment.class, WebViewFragment.class, ProfileSettingsFragment.class, NotificationFragment.class};
        for (int position = 1; position <= screens.length; position++) {
            assertEquals(screens[position - 1], openSection(main, position).getClass());
        }
    }

    @Test
    public void nfcSectionNeedsNfcSwitchedOn() {
        shadowOf(JobSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(JobSupport.context())).setEnabled(false);
        Main_mybees main = start();
        Fragment home = openSection(main, 1);
        // Clears activities started while the screen was built, so getNextStartedActivity below
        // sees only what opening the NFC section starts.
        shadowOf(main).clearNextStartedActivities();

        // NFC present but off: the system's NFC settings open, the screen stays.
        assertEquals(home, openSection(main, 8));
        assertEquals(main.getString(R.string.nfc_enable), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // No NFC hardware: only a message.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Hardware is removed both on the shadow adapter and as a package feature, the two places
        // this test sets NFC up.
        shadowOf(JobSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertEquals(home, openSection(main, 8));
        assertEquals(main.getString(R.string.nfc_unavailable), ShadowToast.getTextOfLatestToast());
        // Null shows that no settings screen was started on this path, unlike the switched-off
        // case above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void linksOnStartUnlinksInBackgroundRelinksOnReconnect() throws Exception {
        // Firebase's listener links with the push token (Main_mybees), here before the start's own link, which sends none.
        new ApiClient(JobSupport.context()).linkDevice("fcm-token", true);
        start();
        // The link is made off the main thread, so the test waits for the server to hold this
        // device's entry.
        JobSupport.waitFor(this::linked);
        // Besides the link, starting stores a default gate serial and a bee app serial in the
        // shared preferences, both taken from the stub's data.
        JobSupport.waitFor(() -> "SG-0001-A7F3".equals(prefs().getString("defaultGateSerial", null)));
        assertEquals("BA-0001-5C21", prefs().getString("beeAppSerial", null));
        JsonObject device = StubApiServer.find(devices(), "client_id", new JsonPrimitive(ANDROID_ID));
        assertEquals("android", device.get("platform").getAsString());
        assertTrue(device.get("admin").getAsBoolean());
        // The start's own link sends no push token, yet the stored entry still carries the one
        // from the earlier call.
        assertEquals("fcm-token", device.get("device_push_address").getAsString());

        // Going to the background removes this device's entry from the server; the test waits for
        // it to disappear.
        controller.pause().stop();
        JobSupport.waitFor(() -> !linked());
        controller.start().resume();  // the next foreground links again
        JobSupport.waitFor(this::linked);
        // The entry is removed directly on the stub while holding the server's monitor, so that
        // the link awaited after the broadcast can only come from the reconnect, not from the
        // earlier foreground.
        synchronized (server) {
            StubApiServer.remove(StubApiServer.coll(server.userByEmail(ShellSupport.EMAIL), "devices"),
                    "client_id", new JsonPrimitive(ANDROID_ID));
        }

        // The system's connectivity broadcast reaches the screen through broadcast/Connection.
        new Connection().onReceive(JobSupport.context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JobSupport.waitFor(this::linked);
    }

    @Test
    public void aRevokedTokenEndsTheSession() throws Exception {
        server.reset();  // the server forgets every token
        Main_mybees main = start();
        // The first request made with the forgotten token ends the session: the stored user and
        // token are cleared from the shared preferences.
        JobSupport.waitFor(() -> !prefs().contains("user"));
        assertFalse(prefs().contains("token"));
        Account account = AccountHelper.findAccountByEmail(AccountManager.get(main), ShellSupport.EMAIL);
        // The account's cached bearer token is dropped as well, so no later request can pick it up
        // again.
        assertNull(AccountManager.get(main).peekAuthToken(account, "bearer"));
        assertFalse(linked());

        // Going to the background and back afterwards: unlink and link find no server to ask.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is kept and restored in finally, so collecting crashes here
        // does not carry over into later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown on a background thread reaches only the default handler, so this
        // collects them for the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            controller.pause().stop().start().resume();
            for (int i = 0; i < 4; i++) {  // the unlink, then the link it hands on to
                // Each pass gives the worker threads 300 ms and then runs what they posted to the
                // main looper; four passes leave room for the unlink, the link after it and their
                // callbacks.
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing against an empty list makes a failure print the collected exceptions.
        assertEquals(Collections.emptyList(), crashes);
    }
}
