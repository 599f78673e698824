/*
 * Exercises the drawer header's account switcher and logout on Main_mybees against the stub
 * server. Before each test the providers start, the store returns to its seed, a fixed ANDROID_ID
 * is stored and the seed user Mario signs in. The main screen is then set up, and the test waits
 * until it has saved a default gate serial. addLuisa goes through the switcher's add row and
 * LoginActivity_BEE, then hands that screen's result back to the main screen; the switch and
 * remove tests build on it.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cynodex.auth.AccountHelper;

import it.evvaria.JobSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.StubApiServer;

/** The accounts in the main screen's drawer header: add one, switch between them, remove one, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private StubApiServer server;
    private SharedPreferences prefs;
    private Main_mybees main;

    @Before
    public void openTheMainScreen() throws Exception {
        JobSupport.startProviders();
        server = JobSupport.server();
        // Set before sign-in and screen setup, so the device the screen registers on the server
        // has a known id.
        Settings.Secure.putString(JobSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        JobSupport.signIn();
        prefs = JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        // Setup starts background loading; waiting for the stored serial means that work has
        // finished before any tap.
        JobSupport.waitFor(() -> prefs.contains("defaultGateSerial"));
    }

    private View switcherRow(int position) {
        // Positions count from the first switcher row, past the list's headers. Row 0 is the add
        // row with one account and Mario's row once Luisa is added.
        ListAdapter rows = ((HeaderViewListAdapter) main.drawerList.getAdapter()).getWrappedAdapter();
        return rows.getView(position, null, main.drawerList);
    }

    private TextView header(int id) {
        return main.findViewById(id);
    }

    /** Adds Luisa through the switcher's "add" row and the add-account screen. */
    private void addLuisa() {
        main.findViewById(R.id.user_switcher).performClick();
        switcherRow(0).performClick();
        // Robolectric does not launch the started activity, so the test builds LoginActivity_BEE
        // itself from the same intent.
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity_BEE.class.getName(), add.intent.getComponent().getClassName());
        LoginActivity_BEE login = Robolectric.buildActivity(LoginActivity_BEE.class, add.intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("luisa.ferri@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.findViewById(R.id.sign_in_button).performClick();
        JobSupport.waitFor(login::isFinishing);
        // Returns the login screen's result code and intent to main, as the system would on its
        // finish.
        shadowOf(main).receiveResult(add.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void addsASecondAccountAndSwitchesBetweenThem() {
        addLuisa();
        assertEquals("luisa.ferri@example.com", prefs.getString("user", null));
        // Luisa's device is linked on the server in the background; the wait ends when exactly one
        // is linked.
        JobSupport.waitFor(() -> StubApiServer.coll(server.userByEmail("luisa.ferri@example.com"), "devices").size() == 1);
        assertEquals("luisa.ferri@example.com", header(R.id.textView_mail).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.user_photo_2).getVisibility());
        // The second photo shows the other account's initial: "M" while Luisa is current, then "L"
        // after switching back to Mario.
        assertEquals("M", header(R.id.user_photo_2).getText().toString());

        header(R.id.user_photo_2).performClick();
        // The switch's delayed work runs only when the main looper's clock is moved forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("mario.rossi@example.com", prefs.getString("user", null));
        AccountManager accounts = AccountManager.get(main);
        // The token in prefs must be Mario's own bearer token, as kept in AccountManager.
        assertEquals(accounts.peekAuthToken(AccountHelper.findAccountByEmail(accounts, "mario.rossi@example.com"), "bearer"),
                prefs.getString("token", null));
        assertEquals("mario.rossi@example.com", header(R.id.textView_mail).getText().toString());
        assertEquals("Mario Rossi", header(R.id.textView_name).getText().toString());
        assertEquals("L", header(R.id.user_photo_2).getText().toString());
    }

    @Test
    public void removesAnAccountFromTheSwitcher() {
        addLuisa();
        main.findViewById(R.id.user_switcher).performClick();
        View mario = switcherRow(0);
        assertEquals("mario.rossi@example.com", ((TextView) mario.findViewById(R.id.textView1)).getText().toString());
        // Deleting Mario leaves Luisa current; with no other account, the second photo becomes
        // INVISIBLE.
        mario.findViewById(R.id.imageButton_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        AccountManager accounts = AccountManager.get(main);
        assertEquals(1, accounts.getAccountsByType("it.evvaria.activity").length);
        assertEquals("luisa.ferri@example.com", accounts.getAccountsByType("it.evvaria.activity")[0].name);
        assertEquals("luisa.ferri@example.com", prefs.getString("user", null));
        assertEquals(View.INVISIBLE, header(R.id.user_photo_2).getVisibility());
    }

    @Test
    public void logOutForgetsTheAccountsAndReturnsToTheWizard() {
        // Counted before logout, because logout must unlink exactly one device on the server.
        int linked = StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "devices").size();
        main.findViewById(R.id.relativeLayout2).performClick();
        JobSupport.waitFor(main::isFinishing);

        assertEquals(Wizard_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AccountManager.get(main).getAccountsByType("it.evvaria.activity").length);
        // Logout clears every stored preference, not only the session's.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(linked - 1, StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "devices").size());
    }
}
