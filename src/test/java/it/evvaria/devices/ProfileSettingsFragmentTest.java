/*
 * Exercises the profile section of Main_mybees with the stub server and the app's preferences.
 * start keeps the controller so tearDown can destroy it. user returns a deep copy of the server's
 * stored user, taken under the server lock, so assertions compare a stable snapshot. The tests
 * cover loading from the server, saving edits and keeping them across a restart, a save the server
 * refuses, and how the tracking checkbox depends on permission and GPS.
 */
package it.evvaria.devices;

import static it.evvaria.ShellSupport.openSection;
import static it.evvaria.ShellSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.ShellSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.location.services.Service_Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubserver.StubApiServer;

/** The profile section of the main screen: names, language, time zone, units, position tracking. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest {

    StubApiServer server;
    ActivityController<Main_mybees> controller;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        server = JobSupport.server();
        ShellSupport.signInOwner();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    Main_mybees start() {
        controller = Robolectric.buildActivity(Main_mybees.class).setup();
        return controller.get();
    }

    JsonObject user() {
        synchronized (server) {
            return server.userByEmail(ShellSupport.EMAIL).deepCopy();
        }
    }

    /**
     * Selects every position whose item equals item, so the last match wins and no match leaves
     * the selection as it was; idling the looper lets posted selection callbacks run.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileLoadsEditsAndSaves() {
        synchronized (server) {
            // Set on the server before the screen opens, while the preferences still hold Mario,
            // so seeing Mario Luigi proves the profile is fetched from the server.
            server.userByEmail(ShellSupport.EMAIL).addProperty("firstName", "Mario Luigi");  // changed elsewhere
        }
        Main_mybees main = start();
        ProfileSettingsFragment profile = (ProfileSettingsFragment) openSection(main, 10);
        EditText firstName = profile.getView().findViewById(R.id.editText1);
        EditText lastName = profile.getView().findViewById(R.id.editText2);
        Spinner language = profile.getView().findViewById(R.id.spinner2);
        Spinner timeZone = profile.getView().findViewById(R.id.spinner1);
        JobSupport.waitFor(() -> firstName.getText().toString().equals("Mario Luigi"));
        assertEquals("Rossi", lastName.getText().toString());
        assertEquals(new Locale("it").getDisplayName(), language.getSelectedItem());
        assertEquals("Europe/Rome", timeZone.getSelectedItem());

        firstName.setText("Maria");
        lastName.setText("Bianchi");
        select(language, new Locale("en").getDisplayName());
        select(timeZone, "Europe/London");
        // Picks the second unit-of-measure entry; after saving, the preferences hold u, and after
        // a restart the spinner is back at position 1.
        select(profile.getView().findViewById(R.id.spinner8), main.getResources().getStringArray(R.array.pref_unit_mea)[1]);
        // The settings action saves; success shows as the content switching to HomeFragment, which
        // the test waits for before reading the server.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        JobSupport.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        JsonObject user = user();
        assertEquals("Maria", user.get("firstName").getAsString());
        assertEquals("Bianchi", user.get("lastName").getAsString());
        assertEquals("en", user.get("locale").getAsString());
        assertEquals("Europe/London", user.get("timezone").getAsString());
        assertEquals("u", prefs().getString("unitsmeasure", null));
        // nameText is static on Main_mybees, so it is read without an instance.
        assertEquals("Maria Bianchi", Main_mybees.nameText.getText().toString());

        // The next start of the app keeps the saved profile, and the profile shows it.
        controller.destroy();
        // A new activity after destroy: the values shown now come from stored data, not from the
        // old screen's views.
        Main_mybees next = start();
        assertEquals("Maria Bianchi", Main_mybees.nameText.getText().toString());
        assertEquals("en", prefs().getString("locale_id", null));
        assertEquals("Europe/London", prefs().getString("timezone_id", null));
        Spinner units = openSection(next, 10).getView().findViewById(R.id.spinner8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, units.getSelectedItemPosition());
        assertEquals("u", prefs().getString("unitsmeasure", null));
    }

    @Test
    public void aRefusedSaveKeepsTheProfile() {
        Main_mybees main = start();
        ProfileSettingsFragment profile = (ProfileSettingsFragment) openSection(main, 10);
        EditText firstName = profile.getView().findViewById(R.id.editText1);
        JobSupport.waitFor(() -> firstName.getText().length() > 0);
        firstName.setText("Maria");
        server.reset();  // the session has expired on the server

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The refusal shows the error toast and leaves the profile open; the preference and the
        // server both keep Mario, so nothing was stored locally before the server accepted.
        JobSupport.waitFor(() -> main.getString(R.string.erroreoper).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(profile, main.getFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("Mario", prefs().getString("firstname", null));
        assertEquals("Mario", user().get("firstName").getAsString());
    }

    @Test
    public void trackingSwitchFollowsPermissionAndLocation() {
        Main_mybees main = start();
        ProfileSettingsFragment profile = (ProfileSettingsFragment) openSection(main, 10);
        CheckBox tracking = profile.getView().findViewById(R.id.checkBox1);
        // No location permission: shown off, and stored off.
        assertFalse(tracking.isChecked());
        // Read with a default of true, so false proves the key was written as false.
        assertFalse(prefs().getBoolean("position_enabled", true));

        // Ticked: the permission is asked; refused, tracking stays off.
        shadowOf(main).clearNextStartedActivities();
        tracking.performClick();
        // A permission request shows up in Robolectric as a started activity with this action,
        // which is why started activities were cleared first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // The permission result is handed to the fragment directly, with both location permissions
        // denied.
        profile.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(tracking.isChecked());
        assertFalse(prefs().getBoolean("position_enabled", true));

        // Permission given and GPS on: ticking starts the position service, unticking stops it.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS on and network location off, so switching tracking on depends only on GPS.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tracking.performClick();
        assertEquals(Service_Position.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Read with a default of false, so true proves the key was written.
        assertTrue(prefs().getBoolean("position_enabled", false));
        tracking.performClick();
        assertEquals(Service_Position.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("position_enabled", true));

        // Back from the location settings with GPS on (network location off): tracking goes on.
        tracking.setChecked(true);
        // Cleared so the next started service can only have come from onActivityResult.
        shadowOf(main).clearStartedServices();
        profile.onActivityResult(999, 0, null);
        assertTrue(tracking.isChecked());
        assertTrue(prefs().getBoolean("position_enabled", false));
        assertEquals(Service_Position.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
