/*
 * Drives the wizard's sign-in page under Robolectric against the stub API server that JobSupport
 * provides. The @Before step builds the wizard and clicks its login button, which must move the
 * pager to item 1. It then keeps the LoginFragment's view, and every test works through that one
 * view. A successful sign-in is checked in three places: the next started activity, the account
 * manager plus the EVVARIA preferences, and the user record held by the stub server. Failure paths
 * check that an error reaches the page and that nothing is stored. Outcomes are awaited with
 * JobSupport.waitFor rather than asserted straight after a click.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.Richiedi_Activity;
import it.evvaria.activity.Wizard_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubApiServer;

/** The wizard's sign-in page: e-mail and password, the password reset, the way to ask for authorization. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The rotation test swaps this server's login handler and restores the saved one in a finally
     * block, so later tests get the original handler.
     */
    private StubApiServer server;
    /**
     * Kept beside the activity so a test can call recreate() to simulate a configuration change
     * while a request is running.
     */
    private ActivityController<Wizard_Activity> controller;
    private Wizard_Activity wizard;
    /**
     * The LoginFragment's root view as found in setUp. After recreate() this stays pointed at the
     * old view, and the rotation test checks that old view.
     */
    private View page;

    @Before
    public void openTheSignInPage() {
        JobSupport.startProviders();
        server = JobSupport.server();
        controller = Robolectric.buildActivity(Wizard_Activity.class).setup();
        wizard = controller.get();
        // Clicking login must move the pager from item 0 to item 1. The assertion stops setUp
        // early if the wizard lands on another page.
        wizard.findViewById(R.id.login).performClick();
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem());
        // The fragment manager can hold the other wizard pages too, so only a LoginFragment's view
        // is kept. If several matched, the last one would win.
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (f instanceof LoginFragment) page = f.getView();
        assertNotNull(page);
    }

    /**
     * Fills both fields and presses sign-in. Each view is looked up through page, so after a
     * recreate this still targets the old view.
     */
    private void signIn(String email, String password) {
        ((EditText) page.findViewById(R.id.email)).setText(email);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void signsInAndOpensTheMainScreen() {
        signIn("mario.rossi@example.com", "secret");
        // peek leaves the intent in the queue, so the get on the next line still finds it.
        JobSupport.waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        assertEquals(Main_mybees.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // The token in these preferences must equal the bearer token stored on the account, so the
        // two stores agree.
        SharedPreferences prefs = wizard.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        AccountManager accounts = AccountManager.get(wizard);
        // Index 0 assumes sign-in created an account of this type; if none exists, the access
        // throws.
        Account account = accounts.getAccountsByType("it.evvaria.activity")[0];
        assertEquals("mario.rossi@example.com", account.name);
        assertEquals(accounts.peekAuthToken(account, "bearer"), prefs.getString("token", null));
        assertEquals("Mario", prefs.getString("firstname", null));
        assertEquals(true, prefs.getBoolean("configurazione_completata", false));
        JsonObject user = server.userByEmail("mario.rossi@example.com");
        // The expected serial is read from the server's user rather than written as a literal, so
        // the check follows the seed data.
        assertEquals(user.get("defaultGateSerial").getAsString(), prefs.getString("defaultGateSerial", null));
        // The owner's own phone is linked as an admin device.
        JsonArray devices = StubApiServer.coll(user, "devices");
        // The newest device on the user is taken to be the one this sign-in linked; devices added
        // earlier are ignored.
        JsonObject device = devices.get(devices.size() - 1).getAsJsonObject();
        assertEquals(true, device.get("admin").getAsBoolean());
    }

    @Test
    public void aWrongPasswordIsShownAndNothingIsStored() {
        signIn("mario.rossi@example.com", "wrong");
        TextInputLayout passwordLayout = page.findViewById(R.id.TextInputLayout_password);
        // The error is set on the TextInputLayout, not the EditText, so the layout is polled.
        JobSupport.waitFor(() -> passwordLayout.getError() != null);
        assertEquals("Wrong e-mail or password", passwordLayout.getError().toString());
        assertNull(shadowOf(wizard).getNextStartedActivity());
        assertEquals(0, AccountManager.get(wizard).getAccountsByType("it.evvaria.activity").length);
        assertNull(wizard.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void aLoginRefusedWithoutAMessageAfterTheScreenWasRebuiltSaysSoOnTheOldPage() {
        TextInputLayout passwordLayout = page.findViewById(R.id.TextInputLayout_password);
        // Holds the stubbed login reply until the activity has been recreated, so the answer
        // arrives after the rotation.
        CountDownLatch answer = new CountDownLatch(1);
        StubApiServer.Handler login = server.handler("login");
        // A refusal that carries a status and no message, so the page has to show the app's own
        // error_incorrect_password text.
        JsonObject refused = new JsonObject();
        refused.addProperty("status", 1);
        server.api("login", r -> {
            // The wait is capped at ten seconds so the handler cannot block for good if the latch
            // is never counted down.
            answer.await(10, TimeUnit.SECONDS);
            return StubApiServer.Reply.json(200, refused);
        });
        try {
            signIn("mario.rossi@example.com", "secret");
            // The order matters: recreate first, then countDown. Reversing them would let the
            // reply arrive before the rotation.
            controller.recreate();  // a rotation while the request runs
            answer.countDown();
            JobSupport.waitFor(() -> passwordLayout.getError() != null);
        } finally {
            server.api("login", login);
        }
        assertEquals(wizard.getString(R.string.error_incorrect_password), passwordLayout.getError().toString());
    }

    /**
     * Assumes the latest dialog is the one the resetpass click just opened. It types the address
     * and presses the positive button.
     */
    private void askForAReset(String email) {
        page.findViewById(R.id.resetpass).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetsThePassword() {
        askForAReset("mario.rossi@example.com");
        String sent = wizard.getString(R.string.msgafterresetpass);
        // Each step is null-checked because the confirmation dialog, or its message view, may not
        // exist yet while polling.
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && sent.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // Exactly one restore on the user shows the request reached the server once.
        assertEquals(1, StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "passwordRestores").size());
    }

    @Test
    public void aResetForAnUnknownEmailShowsTheError() {
        askForAReset("nobody@example.com");
        // An unknown address ends in a toast with the generic erroreoper text.
        JobSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wizard.getString(R.string.erroreoper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheAuthorizationRequest() {
        page.findViewById(R.id.richiedi).performClick();
        // No server call happens before this activity starts, so the intent is read at once
        // without waiting.
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Richiedi_Activity.class.getName(), next.getComponent().getClassName());
    }
}
