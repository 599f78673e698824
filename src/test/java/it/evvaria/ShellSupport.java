package it.evvaria;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.cynodex.auth.AccountHelper;
import com.google.gson.JsonArray;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import java.time.Duration;

import stubserver.StubApiServer;

/** What the main-shell tests share: the owner signed in on this device, drawer taps, the store's lists. */
public final class ShellSupport {

    public static final String EMAIL = "mario.rossi@example.com";
    public static final String ANDROID_ID = "c0ffee0123456789";

    private ShellSupport() {
    }

    /**
     * The seed user signed in on this device as its owner (not a session another device
     * authorized, for which the drawer is hidden), set up as the wizard leaves it.
     */
    public static void signInOwner() throws Exception {
        Settings.Secure.putString(JobSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        JobSupport.signIn();
        AccountManager accountManager = AccountManager.get(JobSupport.context());
        Account account = AccountHelper.findAccountByEmail(accountManager, EMAIL);
        accountManager.setUserData(account, "isAuthorized", "false");
        prefs().edit().putBoolean("isAuthorized", false).putBoolean("configurazione_completata", true).commit();
    }

    public static SharedPreferences prefs() {
        return JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
    }

    /** Taps drawer row `position` (0 is the header) and lets the 400 ms swap run; the section shown. */
    public static Fragment openSection(Main_mybees main, int position) {
        ListView list = main.drawerList;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A copy of the seed user's collection in the stand-in's store. */
    public static JsonArray stored(StubApiServer server, String name) {
        synchronized (server) {
            return StubApiServer.coll(server.userByEmail(EMAIL), name).deepCopy();
        }
    }
}
