/*
 * Checks the launcher's routing through the EVVARIA preferences. The splash starts the wizard,
 * which shows its sign-in pager when no token is saved. With a saved token, the wizard goes on to
 * setup, or to the main screen once configuration is marked complete. A token the server rejects
 * is removed from both preferences and AccountManager, so the next start shows sign-in again.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import it.evvaria.JobSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The launcher's start: the splash hands on to the wizard, which shows sign-in or skips to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startProviders() {
        JobSupport.startProviders();
    }

    @Test
    public void splashOpensTheWizardThatShowsSignIn() {
        CynoDexSplashScreen splash = Robolectric.buildActivity(CynoDexSplashScreen.class).setup().get();
        // Advancing one second of virtual time lets the splash start the wizard and finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Wizard_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Wizard_Activity wizard = Robolectric.buildActivity(Wizard_Activity.class, next).setup().get();
        assertNotNull(wizard.findViewById(R.id.pager));
    }

    @Test
    public void aSavedTokenSkipsTheWizardToSetupOrMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Any saved token routes the wizard onward; no server is running, so none is checked here.
        context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        Wizard_Activity wizard = Robolectric.buildActivity(Wizard_Activity.class).setup().get();
        assertEquals(Configuration_Activity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // Once configuration is marked complete, the same token leads to the main screen instead.
        context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("configurazione_completata", true).commit();
        wizard = Robolectric.buildActivity(Wizard_Activity.class).setup().get();
        assertEquals(Main_mybees.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSendsTheNextStartToSignIn() throws Exception {
        JobSupport.server();
        // Signing in against a live server stores a real token in preferences and AccountManager.
        JobSupport.signIn();
        JobSupport.server();  // the server forgets its sessions
        Context context = RuntimeEnvironment.getApplication();
        // The main screen's first request is refused, which makes the app drop the token.
        Robolectric.buildActivity(Main_mybees.class).setup();
        JobSupport.waitFor(() -> !context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).contains("token"));
        AccountManager accounts = AccountManager.get(context);
        // The account remains, but its bearer token is cleared.
        assertNull(accounts.peekAuthToken(accounts.getAccountsByType("it.evvaria.activity")[0], "bearer"));

        Wizard_Activity wizard = Robolectric.buildActivity(Wizard_Activity.class).setup().get();
        // Without a token, the wizard stays open on its sign-in pager.
        assertFalse(wizard.isFinishing());
        assertNotNull(wizard.findViewById(R.id.pager));
    }
}
