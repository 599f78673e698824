package it.evvaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cynodex.auth.AccountHelper;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

import it.evvaria.api.ApiClient;
import it.evvaria.model.Login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubApiServer;

/** What the job tests share: the host's start-up, the stand-in server, a signed-in user, waiting for tasks. */
public final class JobSupport {

    private JobSupport() {
    }

    /** The system creates the manifest's providers before any screen; Robolectric leaves that to the test. */
    public static void startProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "it.evvaria.activity.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.evvaria.activity.firebaseinitprovider");
    }

    /** The stand-in REST host, back to its seed data, with the production host chosen as the wizard does. */
    public static StubApiServer server() {
        StubApiServer server = StubApiServer.startShared();
        server.reset();
        context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("amb", true).commit();
        return server;
    }

    /** Host start-up, the stand-in server back to its seed, and the seed user signed in: most tests' setup. */
    public static StubApiServer signedIn() throws Exception {
        startProviders();
        StubApiServer server = server();
        signIn();
        return server;
    }

    /** Signs in the seed user through ApiClient and stores the account as the sign-in screens do. */
    public static String signIn() throws Exception {
        Login login = new ApiClient(context()).login("mario.rossi@example.com", "secret");
        AccountManager accountManager = AccountManager.get(context());
        Account account = new Account(login.getData().getUserData().getEmail(), "it.evvaria.activity");
        accountManager.addAccountExplicitly(account, "", null);
        accountManager.setAuthToken(account, "bearer", login.getData().getAccess_token());
        AccountHelper.storeLoginData(accountManager, account, login);
        AccountHelper.storeActivityData(accountManager, account, Robolectric.buildActivity(Activity.class).get());
        return login.getData().getAccess_token();
    }

    /** Runs the main looper while background tasks work, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // Counted in real sleeps: Robolectric's clock moves only when a test moves it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The screen's own code may interrupt this (main) thread; the wait goes on.
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
