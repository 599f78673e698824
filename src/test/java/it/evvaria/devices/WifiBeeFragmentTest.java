/*
 * Drives the Wi-Fi pairing screen under Robolectric. setUp signs in, switches the network location
 * provider on, builds Main_mybees and opens a drawer entry; each test then reaches WifiBeeFragment
 * through addMenu. The first test feeds fake scan results and checks that the bee's network alone
 * is offered, listed once, before the Wi-Fi network is requested. The second turns location off so
 * saving is disabled, then back on through an activity result. The third delivers a gate report
 * and follows its Snackbar back to SmartBeeListFragment2; only it sets gate, which tearDown
 * closes.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Pairing a Wi-Fi bee from the bee list's add menu. The bee's own access point is not reached: the
 * test stops at the request for the Wi-Fi network, before the fragment posts anything to the bee.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiBeeFragmentTest {

    /**
     * Built fresh by setUp for each test; every view lookup and menu click goes through it.
     */
    private Main_mybees main;
    /**
     * Stays null unless a test subscribes to gate reports, and tearDown reads null as nothing to
     * close.
     */
    private GateCommands gate;

    @Before
    public void setUp() throws Exception {
        JobSupport.signedIn();
        LocationManager location = (LocationManager) JobSupport.context().getSystemService(Context.LOCATION_SERVICE);
        // The save button's enabled state follows location being on (the first test expects it
        // enabled, the second disabled), so a provider is switched on before the activity is
        // built.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setup() runs create, start and resume; the 500 ms idle then runs the work posted or
        // delayed up to that time, before the drawer is read.
        main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks the drawer child at position 3, passing 3 as both position and id; the screen it
        // opens is the one whose add menu the tests use.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        // The click's effects are posted to the main looper, so it is run again before any test
        // looks up views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() {
        if (gate != null) gate.close();
    }

    /** Taps the toolbar's add action and, in the popup it opens, the entry with the given title. */
    private void addMenu(int title) throws Exception {
        // The add action opens a popup in its own window, outside the activity's view tree, so it
        // cannot be found with main.findViewById.
        shadowOf(main).clickMenuItem(R.id.add);
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's root view is reached only through WindowManagerGlobal's private mViews list,
        // read by reflection; getInstance is static, hence invoke(null).
        Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
        views.setAccessible(true);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        @SuppressWarnings("unchecked")
        List<View> roots = (List<View>) views.get(global);
        // The last root in the list is taken to be the window just opened; if it holds no
        // ListView, findList returns null and the loop below throws a NullPointerException.
        ListView popup = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // Entries are matched by the toString of their adapter item against the title
            // resource, so the item must print as its title.
            if (popup.getAdapter().getItem(i).toString().equals(main.getString(title))) {
                // getChildAt(i) uses the adapter position as a child index, so every entry must be
                // laid out as a child.
                popup.performItemClick(popup.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + main.getString(title));
    }

    /**
     * Depth-first search that returns the first ListView in v's subtree, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void findsTheBeeAccessPointsAndAsksForTheBeeNetwork() throws Exception {
        addMenu(R.string.menu_add_wifi);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WifiBeeFragment);
        View save = main.findViewById(R.id.saveNewBee);
        assertTrue("location is on", save.isEnabled());

        WifiManager wifi = (WifiManager) JobSupport.context().getSystemService(Context.WIFI_SERVICE);
        // One unrelated network plus the same SSID seen on two BSSIDs and channels; the dialog
        // below has to drop HomeNet and list Bee-7F21 once.
        List<ScanResult> found = Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Bee-7F21", "00:00:00:00:00:02", "", -50, 2412),
                ShadowScanResult.newInstance("Bee-7F21", "00:00:00:00:00:03", "", -60, 2437));
        shadowOf(wifi).setScanResults(found);
        // Saving starts a scan behind a progress dialog; the results are only read once the
        // broadcast below is sent by hand.
        save.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nuovo Dispositivo Trovato", shadowOf(choice).getTitle().toString());
        Spinner devices = findSpinner(choice.getWindow().getDecorView());
        // A count of 1 shows that HomeNet was filtered out and the two Bee-7F21 results were
        // merged.
        assertEquals(1, devices.getCount());
        assertEquals("Bee-7F21", devices.getItemAtPosition(0));
        // Confirming the choice makes the fragment request a Wi-Fi network, seen as exactly one
        // callback registered with ConnectivityManager.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) JobSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("the Wi-Fi network is requested; joining the bee's access point is left out",
                1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void locationSwitchedOnInTheSettingsDialogLetsTheBeeBeSaved() throws Exception {
        LocationManager location = (LocationManager) JobSupport.context().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the fragment sees location as disabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        addMenu(R.string.menu_add_wifi);
        View save = main.findViewById(R.id.saveNewBee);
        assertFalse(save.isEnabled());
        // The user switches location on in Play services' dialog, which answers the activity.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Stands in for the settings dialog answering the activity with RESULT_OK; the button is
        // enabled only after this result, not on the provider change alone.
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_OK, null);
        assertTrue(save.isEnabled());
    }

    @Test
    public void theGateReportingTheNewBeeLeadsBackToTheBeeList() throws Exception {
        addMenu(R.string.menu_add_wifi);
        // Kept in the field so that tearDown closes it even if an assertion fails.
        gate = GateCommands.open().subscribe();
        // A gate report naming a bee; the fragment answers with a Snackbar of the bee's name and
        // the connected text.
        gate.deliver("{\"message_type\":7,\"data\":[{\"id\":107,\"name\":\"Bee-7F21\"}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Bee-7F21 Connessa", text.getText().toString());
        // The Snackbar's action leads back to the bee list.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SmartBeeListFragment2);

        // The screen left, a later report no longer reaches it (its Snackbar would throw).
        gate.deliver("{\"message_type\":7,\"data\":[{\"id\":108,\"name\":\"Bee-7F22\"}]}");
        // Nothing is asserted after this: the test passes if idling throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Same depth-first search as findList, for the first Spinner in v's subtree.
     */
    private static Spinner findSpinner(View v) {
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
