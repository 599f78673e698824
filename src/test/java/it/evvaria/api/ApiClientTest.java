package it.evvaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import it.evvaria.model.LinkDevice;
import it.evvaria.model.Link_Error;
import it.evvaria.model.Login;
import it.evvaria.model.Signin;
import it.evvaria.model.SmartGate;
import it.evvaria.model.User;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubApiServer;

/** The REST jobs through ApiClient, against the stand-in server on dev.smarthome.example. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private Context context;

    @Before
    public void setUp() {
        // reset() restores the seed data, so an account registered by one test cannot make another
        // test's registration fail as a duplicate.
        StubApiServer.startShared().reset();
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is in place before the first ApiClient reads
        // it.
        context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("amb", true).commit();
    }

    private ApiClient signedIn() throws Exception {
        Login login = new ApiClient(context).login("mario.rossi@example.com", "secret");
        return new ApiClient(context, login.getData().getAccess_token());
    }

    @Test
    public void loginGivesTokenOrError() throws Exception {
        Login ok = new ApiClient(context).login("mario.rossi@example.com", "secret");
        // Status 0 means success; a wrong password gives a non-zero status and an error object
        // instead of an exception.
        assertEquals(0, ok.getStatus());
        assertNotNull(ok.getData().getAccess_token());
        assertEquals("mario.rossi@example.com", ok.getData().getUserData().getEmail());

        Login wrong = new ApiClient(context).login("mario.rossi@example.com", "nope");
        assertNotEquals(0, wrong.getStatus());
        assertNotNull(wrong.getError());
    }

    @Test
    public void registrationThenLoginWithTheNewAccount() throws Exception {
        User user = new User("pw123", "anna.bianchi@example.com", "Europe/Rome", "it", "Anna", "Bianchi");
        Signin signin = new ApiClient(context).registerAccount(user);
        assertEquals(0, signin.getStatus());
        assertNotNull(signin.getData().getData().getAccess_token());

        // Registering the same user a second time is refused with a non-zero status, while the
        // first registration's credentials still log in.
        assertNotEquals(0, new ApiClient(context).registerAccount(user).getStatus());
        assertEquals(0, new ApiClient(context).login("anna.bianchi@example.com", "pw123").getStatus());
    }

    @Test
    public void linkDeviceGivesSerialsAndPinsOrInvalidToken() throws Exception {
        // linkDevice returns Object, either a LinkDevice reply or a Link_Error, so callers must
        // check the type before casting.
        Object linked = signedIn().linkDevice("push-token", true);
        LinkDevice.Data data = ((LinkDevice) linked).getData();
        assertEquals("SG-0001-A7F3", data.getDefaultGateSerial());
        assertEquals("BA-0001-5C21", data.getBeeAppSerial());
        assertEquals("45.1", data.getPinData().get(0).getLat());

        // An unknown token yields a Link_Error carrying "invalid_token" rather than an exception.
        Object refused = new ApiClient(context, "expired").linkDevice(null, true);
        assertTrue(refused instanceof Link_Error);
        assertEquals("invalid_token", ((Link_Error) refused).getError());
    }

    @Test
    public void gatesAndBeesOfTheSignedInUser() throws Exception {
        SmartGate gates = signedIn().getSmartGateAndBees();
        assertEquals(1, gates.getData().length);
        assertEquals("SG-0001-A7F3", gates.getData()[0].getSerial());
        assertEquals(2, gates.getData()[0].getBees().size());
    }

    @Test
    public void withoutTheAmbFlagTheSandboxIsCalledOverPlainHttp() throws Exception {
        context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().remove("amb").commit();
        List<String> paths = new ArrayList<>();
        // Binds the fixed port 8080; if it is already in use, create throws and the test fails
        // before any request is made.
        HttpServer sandbox = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        sandbox.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // A minimal success body, status 0 with an empty data array, so getSmartGateAndBees
            // parses to zero gates.
            byte[] body = "{\"status\":0,\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sandbox.start();
        try {
            assertEquals(0, new ApiClient(context, "token").getSmartGateAndBees().getData().length);
            // Exactly one request reached the local server, at this path.
            assertEquals(Arrays.asList("/core/api/getsmartgateandbees"), paths);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            sandbox.stop(0);
        }
    }
}
