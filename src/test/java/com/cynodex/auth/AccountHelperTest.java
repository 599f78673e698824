/*
 * Robolectric tests of AccountHelper. The first builds a Login from a JSON response with Gson,
 * registers a matching account with its token, and checks the values that storeLoginData and
 * storeActivityData leave in the "EVVARIA" preferences. The second checks the look-up of an
 * account by its e-mail address.
 */
package com.cynodex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import it.evvaria.model.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The active account's preferences and the look-up by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    /**
     * Shaped like the Login model: a status, then data holding access_token and userData. The
     * userData values are the ones the first test expects back in the preferences.
     */
    private static final String LOGIN_JSON = "{\"status\":0,\"data\":{\"access_token\":\"tok-123\","
            + "\"userData\":{\"email\":\"mario.rossi@example.com\",\"firstName\":\"Mario\",\"lastName\":\"Rossi\","
            + "\"locale\":\"it\",\"timezone\":\"Europe/Rome\",\"isAuthorized\":true}},"
            + "\"additionalData\":{\"alreadyRegistered\":true}}";

    private Activity activity;
    private AccountManager accountManager;

    @Before
    public void setUp() {
        // A bare created Activity supplies the context for AccountManager and the preferences.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        accountManager = AccountManager.get(activity);
    }

    @Test
    public void signedInAccountBecomesTheActiveOneInThePreferences() {
        Login login = new Gson().fromJson(LOGIN_JSON, Login.class);
        Account account = new Account(login.getData().getUserData().getEmail(), "it.evvaria.activity");
        // The account is added with an empty password and no user data, then gets the response's
        // token under the "bearer" token type, so it exists with a token before the helper calls.
        accountManager.addAccountExplicitly(account, "", null);
        accountManager.setAuthToken(account, "bearer", login.getData().getAccess_token());

        AccountHelper.storeLoginData(accountManager, account, login);
        AccountHelper.storeActivityData(accountManager, account, activity);

        // The assertions read only the preferences, after both helper calls have run.
        SharedPreferences prefs = activity.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        assertEquals("tok-123", prefs.getString("token", null));
        assertEquals("mario.rossi@example.com", prefs.getString("user", null));
        assertEquals("Mario", prefs.getString("firstname", null));
        assertEquals("Rossi", prefs.getString("lastname", null));
        assertEquals("it", prefs.getString("locale_id", null));
        assertEquals("Europe/Rome", prefs.getString("timezone_id", null));
        assertTrue(prefs.getBoolean("isAuthorized", false));
    }

    @Test
    public void findsTheAccountByEmailOrNull() {
        Account anna = new Account("anna.bianchi@example.com", "it.evvaria.activity");
        accountManager.addAccountExplicitly(new Account("mario.rossi@example.com", "it.evvaria.activity"), "", null);
        accountManager.addAccountExplicitly(anna, "", null);
        // This account has the same name but another type; assertEquals on Account compares both
        // name and type, so the look-up must return the account of the app's type.
        accountManager.addAccountExplicitly(new Account("anna.bianchi@example.com", "com.other.type"), "", null);

        assertEquals(anna, AccountHelper.findAccountByEmail(accountManager, "anna.bianchi@example.com"));
        // An e-mail that matches no account gives null.
        assertNull(AccountHelper.findAccountByEmail(accountManager, "nobody@example.com"));
    }
}
