/*
 * Tests Google and Facebook sign-in from the point where the provider has answered. Each test
 * clicks the sign-in button and takes the intent the screen started for a result. It then feeds
 * back a prepared result through the shadow activity. After that, the screen must register or find
 * the user on the stub server and add an account of type it.evvaria.activity to AccountManager. It
 * must also store the session in the EVVARIA preferences.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.facebook.login.FacebookLoginResults;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubApiServer;

/** Google and Facebook sign-in, from the moment their SDK hands the token back to the app. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    private StubApiServer server;

    @Before
    public void setUp() {
        JobSupport.startProviders();
        // No session is started here: the user signs in through the provider result.
        server = JobSupport.server();
    }

    /** What Google's sign-in screen returns: the account with its ID token (a JWT naming the user). */
    private static Intent googleResult(String email, String givenName, String familyName) throws Exception {
        String claims = "{\"email\":\"" + email + "\",\"given_name\":\"" + givenName + "\",\"family_name\":\"" + familyName + "\"}";
        // The claims are Base64url-encoded without padding or line breaks and placed as the middle
        // of three dot-separated parts, the shape of a JWT, so the app can read the email and
        // names from it.
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(claims.getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        // The account is built from its JSON form, carrying the ID token and the email.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"serverAuthCode\":\"4/auth-code\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\"]}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void aNewGoogleUserIsRegisteredAndOpensSetup() throws Exception {
        Wizard_Activity wizard = Robolectric.buildActivity(Wizard_Activity.class).setup().get();
        wizard.findViewById(R.id.sign_in_button_g).performClick();
        ShadowActivity.IntentForResult google = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull(google);
        // Emptying the queue leaves only what the wizard starts after the result, so the next
        // check sees the setup screen.
        shadowOf(wizard).clearNextStartedActivities();
        shadowOf(wizard).receiveResult(google.intent, Activity.RESULT_OK, googleResult("giulia.neri@example.com", "Giulia", "Neri"));

        // Registration completes in the background, and the wizard starts its next screen only
        // afterwards.
        JobSupport.waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        assertEquals(Configuration_Activity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = server.userByEmail("giulia.neri@example.com");
        // The family name reached the server as lastName, so the new user was registered from the
        // token's claims.
        assertEquals("Neri", user.get("lastName").getAsString());
        AccountManager accounts = AccountManager.get(wizard);
        Account account = accounts.getAccountsByType("it.evvaria.activity")[0];
        assertEquals("giulia.neri@example.com", account.name);
        // The bearer token in AccountManager and the token in preferences must be the same
        // session.
        assertEquals(accounts.peekAuthToken(account, "bearer"),
                wizard.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(wizard.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("registrazione_done", false));
    }

    @Test
    public void facebookAddsTheLinkedAccountFromTheAddAccountScreen() {
        LoginActivity_BEE login = Robolectric.buildActivity(LoginActivity_BEE.class).setup().get();
        login.findViewById(R.id.authButton).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(facebook);
        // The Facebook result carries only an access token; the server must map it to an existing
        // user.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, FacebookLoginResults.success("fb-token-mario"));

        JobSupport.waitFor(login::isFinishing);
        // The screen reports the added account to its caller by finishing with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AccountManager accounts = AccountManager.get(login);
        Account account = accounts.getAccountsByType("it.evvaria.activity")[0];
        assertEquals("mario.rossi@example.com", account.name);
        // The preferences' user entry records the same name as the account.
        assertEquals(account.name, login.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("user", null));
    }
}
