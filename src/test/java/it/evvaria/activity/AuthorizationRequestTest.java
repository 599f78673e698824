/*
 * Runs the authorization-request screen with providers started and the stub server available, but
 * with no sign-in. ask fills the email field and presses the send button. A well-formed address
 * makes the screen send a request and finish, while an address without "@" is stopped by the
 * field's error before anything is sent.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** A phone that is not signed in asks the owner of an account to authorize it. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationRequestTest {

    private StubApiServer server;
    private Richiedi_Activity screen;

    @Before
    public void openTheRequestScreen() {
        JobSupport.startProviders();
        server = JobSupport.server();
        // No sign-in happens here, unlike the tests of the other screens.
        screen = Robolectric.buildActivity(Richiedi_Activity.class).setup().get();
    }

    private void ask(String email) {
        ((AutoCompleteTextView) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void asksTheOwnerToAuthorizeThisPhone() {
        ask("mario.rossi@example.com");
        JobSupport.waitFor(screen::isFinishing);
        // The request is stored under the account's own user, with the phone's model and the state
        // "pending".
        JsonArray requests = StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "authorizationRequests");
        assertEquals(1, requests.size());
        JsonObject request = requests.get(0).getAsJsonObject();
        assertEquals(Build.MODEL, request.get("device_model").getAsString());
        assertEquals("pending", request.get("state").getAsString());
        assertEquals("Request sent: mario.rossi@example.com can authorize this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownAccountIsReported() {
        ask("nobody@example.com");
        // The screen also finishes when the account is unknown, after it toasts the failure.
        JobSupport.waitFor(screen::isFinishing);
        assertEquals("No account for nobody@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmailWithoutAtIsRefusedBeforeSending() {
        ask("mario.rossi");
        AutoCompleteTextView email = screen.findViewById(R.id.email);
        // The email field shows its error and the screen stays open, and the account's request
        // list stays empty.
        assertEquals(screen.getString(R.string.error_invalid_email), email.getError().toString());
        assertFalse(screen.isFinishing());
        assertEquals(0, StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "authorizationRequests").size());
    }
}
