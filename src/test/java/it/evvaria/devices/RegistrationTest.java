/*
 * Tests the wizard's registration page against the stub server. Before each test the providers and
 * the server start, the wizard is built, and page is set to the RegistrationFragment's view found
 * among the support fragments. fill types all fields, puts the same password in both password
 * fields, and presses register. error reads the message shown by a TextInputLayout.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.activity.Configuration_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.Wizard_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubApiServer;

/** The wizard's first page: a new account is created on the server, stored on the phone, and setup opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private StubApiServer server;
    private ActivityController<Wizard_Activity> wizard;
    private View page;

    @Before
    public void openTheWizard() {
        JobSupport.startProviders();
        server = JobSupport.server();
        wizard = Robolectric.buildActivity(Wizard_Activity.class).setup();
        // The page is looked up by type among the wizard's fragments, and the assert fails setup
        // if no registration page is found.
        for (Fragment f : wizard.get().getSupportFragmentManager().getFragments())
            if (f instanceof RegistrationFragment) page = f.getView();
        assertNotNull(page);
    }

    private void fill(String name, String surname, String email, String password) {
        ((EditText) page.findViewById(R.id.editText2)).setText(name);
        ((EditText) page.findViewById(R.id.editText1)).setText(surname);
        ((EditText) page.findViewById(R.id.editText_mail)).setText(email);
        ((EditText) page.findViewById(R.id.editText_pass)).setText(password);
        ((EditText) page.findViewById(R.id.editText_cpass)).setText(password);
        page.findViewById(R.id.buttonreg).performClick();
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) page.findViewById(layout)).getError();
    }

    @Test
    public void registersAnAccountAndOpensSetup() {
        fill("Luca", "Verdi", "luca.verdi@example.com", "Abcdefg1");
        // One main-thread task at a time, so the wizard is gone before the device link's reply is handled.
        long end = System.currentTimeMillis() + 10000;
        // Runs queued main-thread tasks one at a time until the wizard starts another screen,
        // sleeping 5 ms whenever the looper is idle so background replies can arrive; after 10
        // seconds the loop gives up and the next assertion fails.
        while (shadowOf(wizard.get()).peekNextStartedActivity() == null && System.currentTimeMillis() < end)
            if (shadowOf(Looper.getMainLooper()).isIdle()) SystemClock.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Configuration_Activity.class.getName(),
                shadowOf(wizard.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.get().isFinishing());
        // The wizard is paused, stopped and destroyed, so the checks below run after it is gone.
        wizard.pause().stop().destroy();

        JsonObject user = server.userByEmail("luca.verdi@example.com");
        assertEquals("Verdi", user.get("lastName").getAsString());
        assertEquals("Abcdefg1", user.get("password").getAsString());
        SharedPreferences prefs = JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        // The serial is stored after the screen change, so the test waits for it.
        JobSupport.waitFor(() -> prefs.contains("beeAppSerial"));
        assertEquals(user.get("beeAppSerial").getAsString(), prefs.getString("beeAppSerial", null));
        assertEquals(user.get("defaultGateSerial").getAsString(), prefs.getString("defaultGateSerial", null));
        assertEquals("luca.verdi@example.com", prefs.getString("user", null));
        AccountManager accounts = AccountManager.get(JobSupport.context());
        // The token in preferences must equal the bearer token stored on the new account.
        assertEquals(prefs.getString("token", null),
                accounts.peekAuthToken(accounts.getAccountsByType("it.evvaria.activity")[0], "bearer"));
        // Exactly one device is registered for the new user.
        assertEquals(1, StubApiServer.coll(user, "devices").size());
    }

    @Test
    public void anEmailInUseIsRefusedOnTheEmailField() {
        fill("Mario", "Rossi", "mario.rossi@example.com", "Abcdefg1");
        // An email already stored on the server is flagged on the email field; no next screen
        // starts and no account is added to the phone.
        JobSupport.waitFor(() -> error(R.id.t_mail) != null);
        assertEquals(wizard.get().getString(R.string.utenzaesistente), error(R.id.t_mail));
        assertNull(shadowOf(wizard.get()).getNextStartedActivity());
        assertEquals(0, AccountManager.get(JobSupport.context()).getAccountsByType("it.evvaria.activity").length);
    }

    @Test
    public void theSurnameIsRequired() {
        fill("Luca", "", "luca.verdi@example.com", "Abcdefg1");
        JobSupport.waitFor(() -> true);
        // The empty surname is flagged on tl_name, no user reaches the server, and the wizard
        // stays open.
        assertEquals(wizard.get().getString(R.string.error_field_required), error(R.id.tl_name));
        assertNull(server.userByEmail("luca.verdi@example.com"));
        assertFalse(wizard.get().isFinishing());
    }
}
